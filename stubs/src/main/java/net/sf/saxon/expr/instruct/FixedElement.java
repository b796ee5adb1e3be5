// Stand-in for the engine's fixed element.
package net.sf.saxon.expr.instruct;

public class FixedElement extends ElementCreator {}
