// Stand-in for the engine's xsl:switch element.
package net.sf.saxon.style;

public class XSLSwitch extends StyleElement {
}
