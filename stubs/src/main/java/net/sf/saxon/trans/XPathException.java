// Stand-in for the engine's dynamic or static XPath error.
package net.sf.saxon.trans;

public class XPathException extends Exception {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
