// Stand-in for the engine's XSL otherwise.
package net.sf.saxon.style;

public class XSLOtherwise {
}
