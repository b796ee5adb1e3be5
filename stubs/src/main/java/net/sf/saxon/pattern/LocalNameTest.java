// Stand-in for the engine's local name test.
package net.sf.saxon.pattern;

public class LocalNameTest {
}
