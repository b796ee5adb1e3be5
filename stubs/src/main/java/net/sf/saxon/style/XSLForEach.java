// Stand-in for the engine's XSL for each.
package net.sf.saxon.style;

public class XSLForEach {
}
