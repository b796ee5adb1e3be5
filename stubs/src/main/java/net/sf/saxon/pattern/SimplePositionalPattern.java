// Stand-in for the engine's simple positional pattern.
package net.sf.saxon.pattern;

public class SimplePositionalPattern extends Pattern {
}
