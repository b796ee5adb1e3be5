// Stand-in for the engine's pseudo expression.
package net.sf.saxon.expr;

public abstract class PseudoExpression extends Expression {
}
