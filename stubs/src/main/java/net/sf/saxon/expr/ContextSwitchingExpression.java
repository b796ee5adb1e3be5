// Stand-in for the engine's context switching expression.
package net.sf.saxon.expr;

public class ContextSwitchingExpression {
}
