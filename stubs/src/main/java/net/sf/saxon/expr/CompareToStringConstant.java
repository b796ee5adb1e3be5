// Stand-in for the engine's compare to string constant.
package net.sf.saxon.expr;

public class CompareToStringConstant {
}
