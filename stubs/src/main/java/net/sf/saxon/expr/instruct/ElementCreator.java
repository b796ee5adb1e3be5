// Stand-in for the engine's element creator.
package net.sf.saxon.expr.instruct;

public abstract class ElementCreator extends ParentNodeConstructor {}
