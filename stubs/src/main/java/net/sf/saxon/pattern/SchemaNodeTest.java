// Stand-in for the engine's schema node test.
package net.sf.saxon.pattern;

public interface SchemaNodeTest {
}
