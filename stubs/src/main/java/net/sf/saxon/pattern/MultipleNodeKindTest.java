// Stand-in for the engine's multiple node kind test.
package net.sf.saxon.pattern;

public class MultipleNodeKindTest {
}
