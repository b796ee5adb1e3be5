// Stand-in for the engine's local variable reference.
package net.sf.saxon.expr;

public class LocalVariableReference {
}
