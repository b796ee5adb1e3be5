// Stand-in for the engine's try catch.
package net.sf.saxon.expr;

public class TryCatch extends Expression {}
