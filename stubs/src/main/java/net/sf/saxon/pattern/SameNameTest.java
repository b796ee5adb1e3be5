// Stand-in for the engine's same name test.
package net.sf.saxon.pattern;

public class SameNameTest {
}
