// Stand-in for the engine's XSL template.
package net.sf.saxon.style;

public class XSLTemplate {
}
