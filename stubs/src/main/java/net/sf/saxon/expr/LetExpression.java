// Stand-in for the engine's let expression.
package net.sf.saxon.expr;

public class LetExpression {
}
