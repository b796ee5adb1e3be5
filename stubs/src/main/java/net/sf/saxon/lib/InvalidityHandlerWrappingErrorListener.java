// Stand-in for the engine's invalidity handler wrapping error listener.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.om.Sequence;

public class InvalidityHandlerWrappingErrorListener implements InvalidityHandler {

    private final ErrorListener errorListener;

    public InvalidityHandlerWrappingErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public void startReporting(String systemId) {
    }

    @Override
    public void reportInvalidity(Invalidity failure) throws net.sf.saxon.trans.XPathException {
        if (errorListener != null && failure instanceof net.sf.saxon.type.ValidationFailure) {
            try {
                errorListener.error(((net.sf.saxon.type.ValidationFailure) failure).makeException());
            } catch (javax.xml.transform.TransformerException e) {
                throw net.sf.saxon.trans.XPathException.makeXPathException(e);
            }
        }
    }


    @Override
    public Sequence endReporting() {
        return null;
    }
}

