// Stand-in for the engine's venn expression.
package net.sf.saxon.expr;

public class VennExpression {
}
