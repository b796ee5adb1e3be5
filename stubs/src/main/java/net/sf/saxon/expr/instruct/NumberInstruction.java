// Stand-in for the engine's number instruction.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class NumberInstruction extends Expression {}
