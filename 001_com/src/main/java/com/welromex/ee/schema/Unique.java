package com.welromex.ee.schema;

/**
 * Represents an xs:unique element in a schema document.
 */
public class Unique extends IdentityConstraint {

    /**
     * Get the category of identity constraint (key, keyref, unique)
     *
     * @return the category
     */
    @Override
    public String getConstraintCategory() {
        // This category string is what distinguishes xs:unique from the key and keyref
        // constraints.
        return "unique";
    }

}
