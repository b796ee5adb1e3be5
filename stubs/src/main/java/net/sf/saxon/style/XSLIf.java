// Stand-in for the engine's XSL if.
package net.sf.saxon.style;

public class XSLIf {
}
