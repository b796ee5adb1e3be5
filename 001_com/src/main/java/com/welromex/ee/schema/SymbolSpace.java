/*
 * Integer codes for the XSD symbol spaces that component references are resolved in, plus a
 * readable name for each code.
 */
package com.welromex.ee.schema;

public abstract class SymbolSpace {
    public static final int ELEMENT = 0x321;
    public static final int ATTRIBUTE = 0x322;
    public static final int TYPE = 0x323;
    public static final int GROUP = 0x324;
    public static final int ATTRIBUTE_GROUP = 0x325;
    public static final int NOTATION = 0x326;
    public static final int IDENTITY_CONSTRAINT = 0x327;

    /**
     * The private constructor prevents instances, so only the static members are used.
     */
    private SymbolSpace() {}

    /**
     * Maps each code to its name, so GROUP gives "group"; any other int throws
     * IllegalArgumentException.
     */
    public static String getSymbolSpaceName(int space) {
        switch (space) {
            case ELEMENT:
                return "element";
            case ATTRIBUTE:
                return "attribute";
            case TYPE:
                return "type";
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attributeGroup";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identityConstraint";
            default:
                throw new IllegalArgumentException();
        }
    }
}
