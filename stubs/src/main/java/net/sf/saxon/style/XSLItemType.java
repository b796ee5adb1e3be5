// Stand-in for the engine's XSL item type.
package net.sf.saxon.style;

public class XSLItemType {
}
