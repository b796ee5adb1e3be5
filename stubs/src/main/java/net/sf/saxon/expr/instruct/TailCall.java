// Stand-in for the engine's tail call.
package net.sf.saxon.expr.instruct;

public class TailCall {
}
