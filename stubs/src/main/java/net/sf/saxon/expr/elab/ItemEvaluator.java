// Stand-in for the engine's item evaluator.
package net.sf.saxon.expr.elab;

public class ItemEvaluator {
}
