// Stand-in for the engine's first item expression.
package net.sf.saxon.expr;

public class FirstItemExpression {
}
