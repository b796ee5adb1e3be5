// Stand-in for the engine's reference to a local variable.
package net.sf.saxon.expr;

public class LocalVariableReference extends VariableReference {

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }
}
