// Stand-in for the engine's intersect pattern.
package net.sf.saxon.pattern;

public class IntersectPattern {
}
