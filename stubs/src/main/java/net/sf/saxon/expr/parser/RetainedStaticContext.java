// Stand-in for the engine's retained static context.
package net.sf.saxon.expr.parser;

public class RetainedStaticContext {
}
