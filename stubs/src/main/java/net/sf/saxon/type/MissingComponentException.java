// Stand-in for the engine's missing component exception.
package net.sf.saxon.type;

public class MissingComponentException extends net.sf.saxon.trans.XPathException {

    public MissingComponentException(String message) {
        super(message);
    }
}
