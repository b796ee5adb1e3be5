// Stand-in for the engine's early evaluation context.
package net.sf.saxon.expr;

public class EarlyEvaluationContext {
}
