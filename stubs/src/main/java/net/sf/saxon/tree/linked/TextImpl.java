// Stand-in for the engine's text impl.
package net.sf.saxon.tree.linked;

public class TextImpl {
}
