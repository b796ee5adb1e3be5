// Stand-in for the engine's DOM node wrapper.
package net.sf.saxon.dom;

public class DOMNodeWrapper {
}
