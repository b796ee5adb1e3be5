// Stand-in for the engine's validation exception.
package net.sf.saxon.type;

public class ValidationException extends net.sf.saxon.trans.XPathException {

    public ValidationException(String message) {
        super(message);
    }
}
