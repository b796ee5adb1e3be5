// Stand-in for the engine's failed conversion or validation.
package net.sf.saxon.type;

public class ValidationFailure implements ConversionResult {

    private final String message;

    public ValidationFailure(String message) {
        this.message = message;
    }
}
