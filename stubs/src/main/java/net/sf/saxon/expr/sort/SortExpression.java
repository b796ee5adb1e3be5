// Stand-in for the engine's sort expression.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public class SortExpression extends Expression {}
