// Stand-in for the engine's content type test.
package net.sf.saxon.pattern;

public class ContentTypeTest {
}
