// Stand-in for the engine's string length 1.
package net.sf.saxon.functions;

public class StringLength_1 {
}
