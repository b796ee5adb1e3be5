// Stand-in for the engine's anchor pattern.
package net.sf.saxon.pattern;

public class AnchorPattern {
}
