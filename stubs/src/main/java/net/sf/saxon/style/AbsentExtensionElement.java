// Stand-in for the engine's extension element that is not available.
package net.sf.saxon.style;

public class AbsentExtensionElement extends StyleElement {
}
