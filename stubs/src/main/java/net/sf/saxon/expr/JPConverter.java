// Stand-in for the engine's JP converter.
package net.sf.saxon.expr;

public class JPConverter {
}
