// Stand-in for the engine's root element of a stylesheet module.
package net.sf.saxon.style;

public abstract class XSLModuleRoot extends StyleElement {
}
