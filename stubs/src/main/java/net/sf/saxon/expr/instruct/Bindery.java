// Stand-in for the engine's store of global variable values during a transformation.
package net.sf.saxon.expr.instruct;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;

public class Bindery {
    private final Map<StructuredQName, GroundedValue> values = new HashMap<>();

    public void assignGlobalVariable(StructuredQName name, GroundedValue value) {
        values.put(name, value);
    }

    public void setGlobalVariable(GlobalVariable binding, GroundedValue value) {
        values.put(binding.getVariableQName(), value);
    }
}
