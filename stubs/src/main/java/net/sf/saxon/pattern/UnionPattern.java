// Stand-in for the engine's union pattern.
package net.sf.saxon.pattern;

public class UnionPattern {
}
