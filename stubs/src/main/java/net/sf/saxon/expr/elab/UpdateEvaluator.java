// Stand-in for the engine's update evaluator.
package net.sf.saxon.expr.elab;

public class UpdateEvaluator {
}
