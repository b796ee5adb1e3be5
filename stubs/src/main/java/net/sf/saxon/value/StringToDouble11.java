// Stand-in for the engine's string to double11.
package net.sf.saxon.value;

public class StringToDouble11 {
}
