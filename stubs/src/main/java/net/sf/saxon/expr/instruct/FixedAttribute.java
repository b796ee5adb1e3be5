// Stand-in for the engine's fixed attribute.
package net.sf.saxon.expr.instruct;

public class FixedAttribute extends SimpleNodeConstructor {}
