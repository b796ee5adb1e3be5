// Stand-in for the engine's schema validator.
package net.sf.saxon.s9api;

import net.sf.saxon.lib.InvalidityHandler;

/**
 * Every method throws UnsupportedOperationException, including the setters the engine accepts.
 */
public class SchemaValidator implements Destination {

    public void setValidityReporting(Destination destination) throws SaxonApiException {
        throw new UnsupportedOperationException("SchemaValidator.setValidityReporting");
    }

    public InvalidityHandler getInvalidityHandler() {
        throw new UnsupportedOperationException("SchemaValidator.getInvalidityHandler");
    }

    public void setInvalidityHandler(InvalidityHandler handler) {
        throw new UnsupportedOperationException("SchemaValidator.setInvalidityHandler");
    }

    public void setParameter(QName name, XdmValue value) {
        throw new UnsupportedOperationException("SchemaValidator.setParameter");
    }
}

