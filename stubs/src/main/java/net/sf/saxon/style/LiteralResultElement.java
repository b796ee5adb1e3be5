// Stand-in for the engine's literal result element in a stylesheet.
package net.sf.saxon.style;

public class LiteralResultElement extends StyleElement {
}
