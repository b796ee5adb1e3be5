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

    @Override
    public net.sf.saxon.s9api.Location getLocator() {
        javax.xml.transform.SourceLocator loc = super.getLocator();
        if (loc == null || loc instanceof net.sf.saxon.s9api.Location) {
            return (net.sf.saxon.s9api.Location) loc;
        }
        return new net.sf.saxon.expr.parser.Loc(loc.getSystemId(), loc.getLineNumber(), loc.getColumnNumber());
    }

    public ValidationFailure getValidationFailure() {

        if (failure == null) {
            failure = new ValidationFailure(getMessage());
        }
        return failure;
    }
}
