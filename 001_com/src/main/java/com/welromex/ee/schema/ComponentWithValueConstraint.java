package com.welromex.ee.schema;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.EmptySequence;

/**
 * Any component that can carry a value constraint, that is, a fixed or default value.
 */
public interface ComponentWithValueConstraint {

    /**
     * A component holds at most one constraint, either fixed or default. So the fixed and default
     * accessors never both return non-null.
     */
    ValueConstraint getValueConstraint();

    void setValueConstraint(ValueConstraint vc);

    /**
     * Get the fixed value constraint (if any) associated with this component.
     *
     * @return a ValueConstraint object identifying the fixed value and its type
     */

    default ValueConstraint getFixedValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.FIXED) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * Get the default value constraint (if any) associated with this component.
     *
     * @return a ValueConstraint object identifying the default value and its type
     */

    default ValueConstraint getDefaultValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.DEFAULT) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * Get a function item representing the value constraint object. Used for reflexive access to the property.
     *
     * @param att the component whose value constraint is required
     * @return the function item
     */

    default Sequence getValueConstraintAsFunction(ComponentWithValueConstraint att) {
        // The constraint is taken from this component, not from the argument. The result is an
        // empty sequence when no constraint exists.
        if (getValueConstraint() != null) {
            return getValueConstraint().asFunction();
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Get the lexical form of the fixed value of this component, if any
     *
     * @return the lexical form of the fixed value, if there is one, or null otherwise.
     */

    default UnicodeString getFixedValueLexicalForm() {
        // This returns null both when there is no constraint and when the constraint is a default.
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the fixed value of this component (as an atomic sequence), if any
     *
     * @return the fixed value associated with this component, if there is one, or null otherwise.
     */

    default AtomicSequence getFixedValue() {
        // Typed values depend on the constraint having been typed during validation; the lexical
        // form is available earlier.
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the lexical form of the default value of this component, if any
     *
     * @return the lexical form of the default, if there is one, or null otherwise.
     */

    default UnicodeString getDefaultValueLexicalForm() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the default value of this component (as an atomic sequence), if any
     *
     * @return the default value associated with this component, if there is one, or null otherwise.
     */

    default AtomicSequence getDefaultValue() {
        // This returns null when the constraint is fixed rather than default.
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the namespace resolver for any QNames in the default value constraint
     *
     * @return the name space resolver, in the form of a function mapping a prefix to a namespace URI
     */

    NamespaceResolver getNamespaceResolver();

}
