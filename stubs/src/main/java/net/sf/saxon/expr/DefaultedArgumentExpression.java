// Stand-in for the engine's placeholder for an omitted argument that takes its default.
package net.sf.saxon.expr;

public class DefaultedArgumentExpression extends Expression {
}
