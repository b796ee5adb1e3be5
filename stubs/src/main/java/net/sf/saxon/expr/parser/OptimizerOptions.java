// Stand-in for the engine's optimizer options.
package net.sf.saxon.expr.parser;

public class OptimizerOptions {
}
