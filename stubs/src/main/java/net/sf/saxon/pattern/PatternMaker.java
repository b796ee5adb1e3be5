// Stand-in for the engine's pattern maker.
package net.sf.saxon.pattern;

public class PatternMaker {
}
