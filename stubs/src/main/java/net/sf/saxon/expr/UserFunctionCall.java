// Stand-in for the engine's user function call.
package net.sf.saxon.expr;

public class UserFunctionCall {
}
