// Stand-in for the engine's retained static context, as named from the expression package.
package net.sf.saxon.expr;

public class RetainedStaticContext extends net.sf.saxon.expr.parser.RetainedStaticContext {
}
