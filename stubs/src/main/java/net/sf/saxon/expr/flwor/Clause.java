// Stand-in for the engine's clause.
package net.sf.saxon.expr.flwor;

public class Clause {
}
