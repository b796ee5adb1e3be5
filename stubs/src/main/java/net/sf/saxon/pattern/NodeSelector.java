// Stand-in for the engine's node selector.
package net.sf.saxon.pattern;

public class NodeSelector {
}
