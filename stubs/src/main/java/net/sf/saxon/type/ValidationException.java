// Stand-in for the engine's validation exception.
package net.sf.saxon.type;

public class ValidationException extends net.sf.saxon.trans.XPathException {

    private ValidationFailure failure;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Exception cause) {
        super(cause);
    }

    public ValidationException(ValidationFailure failure) {
        super(failure.getMessage());
        this.failure = failure;
        if (failure.getErrorCode() != null) {
            setErrorCode(failure.getErrorCode());
        }
    }

    public ValidationFailure getValidationFailure() {
        if (failure == null) {
            failure = new ValidationFailure(getMessage());
        }
        return failure;
    }
}
