// Stand-in for the engine's binding: the declaration of a variable that references point to.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Unless overridden, getVariableQName and evaluateVariable throw and addReference ignores its
 * arguments.
 */
public interface Binding {

    default SequenceType getRequiredType() {
        return SequenceType.ANY_SEQUENCE;
    }

    default StructuredQName getVariableQName() {
        throw new UnsupportedOperationException("Binding.getVariableQName");
    }

    default boolean isGlobal() {
        return false;
    }

    default boolean isAssignable() {
        return false;
    }

    default Sequence evaluateVariable(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Binding.evaluateVariable");
    }

    default void addReference(VariableReference ref, boolean isLoopingReference) {
    }
}
