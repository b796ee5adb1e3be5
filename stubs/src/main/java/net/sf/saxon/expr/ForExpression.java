// Stand-in for the engine's for expression.
package net.sf.saxon.expr;

public class ForExpression extends Assignation {
}
