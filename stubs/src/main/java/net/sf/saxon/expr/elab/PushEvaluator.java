// Stand-in for the engine's push evaluator.
package net.sf.saxon.expr.elab;

public interface PushEvaluator {
}
