// Stand-in for the engine's folding function.
package net.sf.saxon.functions;

public class FoldingFunction {
}
