// Stand-in for the engine's reference to a global variable.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class GlobalVariableReference extends VariableReference {

    private SequenceType staticType;
    private GroundedValue constantValue;
    private int properties;

    public GlobalVariableReference(StructuredQName name) {
        super(name);
    }

    public GlobalVariableReference(GlobalVariable var) {
        super(var);
    }

    public void setStaticType(SequenceType type, GroundedValue value, int properties) {
        this.staticType = type;
        this.constantValue = value;
        this.properties = properties;
    }
}
