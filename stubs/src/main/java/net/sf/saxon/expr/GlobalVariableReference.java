// Stand-in for the engine's global variable reference.
package net.sf.saxon.expr;

public class GlobalVariableReference {
}
