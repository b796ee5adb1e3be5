// Stand-in for the engine's reference to a variable.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class VariableReference extends Expression {

    protected Binding binding;
    private StructuredQName variableName;

    public VariableReference(StructuredQName name) {
        this.variableName = name;
    }

    public VariableReference(Binding binding) {
        this.binding = binding;
        this.variableName = binding.getVariableQName();
    }

    public Binding getBinding() {
        return binding;
    }

    public void fixup(Binding newBinding) {
        this.binding = newBinding;
    }

    public String getEQName() {
        return variableName.getEQName();
    }

    public StructuredQName getVariableName() {
        return variableName;
    }

    public Sequence evaluateVariable(XPathContext c) throws XPathException {
        return binding.evaluateVariable(c);
    }

    public String getDisplayName() {
        StructuredQName name = getVariableName();
        return name == null ? "$" : name.getDisplayName();
    }
}
