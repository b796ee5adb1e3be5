// Stand-in for the engine's namespace test.
package net.sf.saxon.pattern;

public class NamespaceTest {
}
