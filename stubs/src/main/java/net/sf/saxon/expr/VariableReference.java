// Stand-in for the engine's variable reference.
package net.sf.saxon.expr;

public class VariableReference {
}
