// Stand-in for the engine's XSL function.
package net.sf.saxon.style;

public class XSLFunction {
}
