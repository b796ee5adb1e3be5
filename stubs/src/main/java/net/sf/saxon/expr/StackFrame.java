// Stand-in for the engine's stack frame.
package net.sf.saxon.expr;

public class StackFrame {
}
