// Stand-in for the engine's user function reference.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Expression;

public class UserFunctionReference extends Expression {}
