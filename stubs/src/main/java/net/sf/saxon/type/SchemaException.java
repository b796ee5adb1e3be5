// Stand-in for the engine's schema exception.
package net.sf.saxon.type;

public class SchemaException extends net.sf.saxon.trans.XPathException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, javax.xml.transform.SourceLocator locator) {
        super(message);
        setLocator(locator);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }

    public void setLocation(javax.xml.transform.SourceLocator locator) {
        setLocator(locator);
    }
}
