// Stand-in for the engine's standard invalidity handler.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class StandardInvalidityHandler implements InvalidityHandler {

    private final Configuration configuration;

    public StandardInvalidityHandler(Configuration config) {
        this.configuration = config;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void startReporting(String systemId) throws XPathException {
    }

    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        // This stub throws. Saxon logs each invalidity it receives.
        throw new UnsupportedOperationException("StandardInvalidityHandler.reportInvalidity");
    }

    @Override
    public Sequence endReporting() throws XPathException {
        return null;
    }
}

