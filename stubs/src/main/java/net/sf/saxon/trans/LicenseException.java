// Stand-in for the engine's refusal of an unlicensed feature.
package net.sf.saxon.trans;

public class LicenseException extends RuntimeException {
    public static final int NOT_FOUND = 3;
    public static final int WRONG_FEATURES = 4;

    private final int reason;

    public LicenseException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
