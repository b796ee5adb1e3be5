// Stand-in for the engine's combined node test.
package net.sf.saxon.pattern;

public class CombinedNodeTest {
}
