// Stand-in for the engine's tail expression.
package net.sf.saxon.expr;

public class TailExpression {
}
