package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * This represents the component of an identity constraint known as a field
 */
public class IdentityField extends FieldOrSelector {

    /**
     * If the field is known to select nodes of a simple type or simple content, then this field is set to the
     * built-in base type of the atomic values.
     */
    private BuiltInAtomicType builtInBaseType;
    /**
     * Set together with the base type so both always describe the same type analysis.
     */
    private boolean listValued;
    /**
     * Defaults to false until set, so an unset field reads as descending.
     */
    private boolean ascending;

    public IdentityField(String xpath) {
        setXPath(xpath);
    }

    /**
     * Ask whether the field is known to contain nodes of a simple type (or simple content), and if so, what
     * is the built-in base type of atomic values found in that field.
     * @return the best-known type of the values in the field, or null if the compiler doesn't know which
     * kind of atomic values the field contains.
     */

    public BuiltInAtomicType getBuiltInBaseType() {
        return builtInBaseType;
    }

    /**
     * Ask whether the field is list-valued
     * @return true if the field is list-valued
     */

    public boolean isListValued() {
        return listValued;
    }

    /**
     * Set the field to be known to contain nodes of a simple type (or simple content), and if so, set the built-in base type of atomic values found in that field.
     * @param builtInBaseType the best-known type of the values in the field, or null
     * @param listValued true if the field is list-valued
     */

    public void setBuiltInBaseType(BuiltInAtomicType builtInBaseType, boolean listValued) {
        this.builtInBaseType = builtInBaseType;
        this.listValued = listValued;
    }

    /**
     * Set whether the field is in ascending order
     * @param upwards true if the order is ascending
     */

    public void setAscending(boolean upwards) {
        ascending = upwards;
    }

    /**
     * Ask whether the field is in ascending order
     * @return true if the order is ascending
     */

    public boolean isAscending() {
        return ascending;
    }

    public int getCardinality(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Replaces the stored expression with its simplified, type-checked and optimized form, so
        // calling this has a lasting side effect on the field.
        selectExpression = selectExpression.simplify().typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
        return selectExpression.getCardinality();
    }

}
