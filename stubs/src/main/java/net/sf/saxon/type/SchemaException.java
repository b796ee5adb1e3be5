// Stand-in for the engine's schema exception.
package net.sf.saxon.type;

public class SchemaException extends net.sf.saxon.trans.XPathException {

    public SchemaException(String message) {
        super(message);
    }
}
