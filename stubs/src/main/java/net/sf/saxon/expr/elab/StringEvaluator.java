// Stand-in for the engine's string evaluator.
package net.sf.saxon.expr.elab;

public class StringEvaluator {
}
