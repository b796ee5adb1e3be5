// Stand-in for the engine's with param.
package net.sf.saxon.expr.instruct;

public class WithParam {
}
