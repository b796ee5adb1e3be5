// Stand-in for the engine's variable declared in a free-standing XPath static context.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.StructuredQName;

public final class XPathVariable {
    private final StructuredQName name;

    private XPathVariable(StructuredQName name) {
        this.name = name;
    }

    public static XPathVariable make(StructuredQName name) {
        return new XPathVariable(name);
    }

    private net.sf.saxon.om.GroundedValue defaultValue;

    public void setDefaultValue(net.sf.saxon.om.GroundedValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public net.sf.saxon.om.GroundedValue getDefaultValue() {
        return defaultValue;
    }

    private net.sf.saxon.value.SequenceType requiredType = net.sf.saxon.value.SequenceType.ANY_SEQUENCE;
    private int slotNumber;

    public void setRequiredType(net.sf.saxon.value.SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    public net.sf.saxon.value.SequenceType getRequiredType() {
        return requiredType;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public StructuredQName getVariableQName() {
        return name;
    }
}
