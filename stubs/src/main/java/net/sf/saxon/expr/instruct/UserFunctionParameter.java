// Stand-in for the engine's user function parameter.
package net.sf.saxon.expr.instruct;

public class UserFunctionParameter {
}
