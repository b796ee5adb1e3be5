// Stand-in for the engine's standard error reporter.
package net.sf.saxon.lib;

import net.sf.saxon.s9api.XmlProcessingError;

public class StandardErrorReporter implements ErrorReporter {

    private boolean outputErrorCodes = true;

    public void setOutputErrorCodes(boolean include) {
        this.outputErrorCodes = include;
    }

    @Override
    public void report(XmlProcessingError error) {
        // This stub throws. Saxon writes the error to its logger.
        throw new UnsupportedOperationException("StandardErrorReporter.report");
    }
}

