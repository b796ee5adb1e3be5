// Stand-in for the engine's user function.
package net.sf.saxon.expr.instruct;

public class UserFunction {
}
