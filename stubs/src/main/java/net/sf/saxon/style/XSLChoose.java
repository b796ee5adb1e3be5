// Stand-in for the engine's XSL choose.
package net.sf.saxon.style;

public class XSLChoose {
}
