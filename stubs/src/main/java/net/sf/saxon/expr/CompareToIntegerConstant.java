// Stand-in for the engine's compare to integer constant.
package net.sf.saxon.expr;

public class CompareToIntegerConstant {
}
