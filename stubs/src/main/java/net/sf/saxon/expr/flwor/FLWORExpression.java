// Stand-in for the engine's FLWOR expression.
package net.sf.saxon.expr.flwor;

public class FLWORExpression {
}
