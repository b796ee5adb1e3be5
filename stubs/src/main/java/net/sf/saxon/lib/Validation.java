// Stand-in for the engine's validation.
package net.sf.saxon.lib;

public class Validation {
    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;
    public static final int BY_TYPE = 8;

    public static String describe(int validation) {
        switch (validation) {
            case STRICT: return "strict";
            case LAX: return "lax";
            case PRESERVE: return "preserve";
            case STRIP: return "strip";
            case BY_TYPE: return "by type";
            default: return "invalid";
        }
    }
}

