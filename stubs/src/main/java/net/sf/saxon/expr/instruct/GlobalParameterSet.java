// Stand-in for the engine's set of global stylesheet parameters.
package net.sf.saxon.expr.instruct;

public class GlobalParameterSet {
}
