// Stand-in for the engine's supplied parameter reference.
package net.sf.saxon.expr;

public class SuppliedParameterReference {
}
