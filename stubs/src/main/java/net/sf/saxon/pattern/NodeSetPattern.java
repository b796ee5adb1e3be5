// Stand-in for the engine's node set pattern.
package net.sf.saxon.pattern;

public class NodeSetPattern {
}
