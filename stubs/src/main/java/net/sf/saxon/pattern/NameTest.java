// Stand-in for the engine's name test.
package net.sf.saxon.pattern;

public class NameTest {
}
