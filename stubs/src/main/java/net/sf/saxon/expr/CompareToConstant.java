// Stand-in for the engine's compare to constant.
package net.sf.saxon.expr;

public class CompareToConstant {
}
