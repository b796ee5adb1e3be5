// Stand-in for the engine's node test pattern.
package net.sf.saxon.pattern;

public class NodeTestPattern {
}
