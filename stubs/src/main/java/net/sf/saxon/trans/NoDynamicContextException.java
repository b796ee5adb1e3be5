// Stand-in for the engine's no dynamic context exception.
package net.sf.saxon.trans;

public class NoDynamicContextException extends net.sf.saxon.trans.XPathException {

    public NoDynamicContextException(String message) {
        super(message);
    }
}
