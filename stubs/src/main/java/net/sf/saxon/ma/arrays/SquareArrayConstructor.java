// Stand-in for the engine's square array constructor.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.expr.Expression;

public class SquareArrayConstructor extends Expression {}
