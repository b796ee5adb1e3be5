// Stand-in for the engine's boolean evaluator.
package net.sf.saxon.expr.elab;

public class BooleanEvaluator {
}
