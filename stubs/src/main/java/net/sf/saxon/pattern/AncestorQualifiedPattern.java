// Stand-in for the engine's ancestor qualified pattern.
package net.sf.saxon.pattern;

public class AncestorQualifiedPattern {
}
