// Stand-in for the engine's quantified expression.
package net.sf.saxon.expr;

public class QuantifiedExpression extends Assignation {}
