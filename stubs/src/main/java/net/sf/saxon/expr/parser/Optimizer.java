// Stand-in for the engine's optimizer.
package net.sf.saxon.expr.parser;

public class Optimizer {
}
