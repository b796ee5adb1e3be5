package com.welromex.ee.schema;

/**
 * This represents an IdentityConstraint component which is a key
 */

public class Key extends IdentityConstraint {

    @Override
    public String getConstraintCategory() {
        // This string is used as the element name when serialized.
        return "key";
    }

}
