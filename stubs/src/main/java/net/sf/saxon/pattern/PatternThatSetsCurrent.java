// Stand-in for the engine's pattern that sets current.
package net.sf.saxon.pattern;

public class PatternThatSetsCurrent extends Pattern {}
