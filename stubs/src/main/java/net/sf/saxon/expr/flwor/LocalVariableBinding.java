// Stand-in for the engine's local variable binding.
package net.sf.saxon.expr.flwor;

public class LocalVariableBinding {
}
