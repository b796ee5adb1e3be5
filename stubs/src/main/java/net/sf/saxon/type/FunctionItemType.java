// Stand-in for the engine's function item type.
package net.sf.saxon.type;

public interface FunctionItemType extends ItemType {

    default net.sf.saxon.value.SequenceType[] getArgumentTypes() {
        return null;
    }

    default net.sf.saxon.value.SequenceType getResultType() {
        return net.sf.saxon.value.SequenceType.ANY_SEQUENCE;
    }
}
