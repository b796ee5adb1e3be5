// Stand-in for the engine's notation value.
package net.sf.saxon.value;

public class NotationValue {
}
