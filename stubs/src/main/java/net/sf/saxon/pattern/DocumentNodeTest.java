// Stand-in for the engine's document node test.
package net.sf.saxon.pattern;

public class DocumentNodeTest {
}
