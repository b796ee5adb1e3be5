// Stand-in for the engine's error reporter to listener.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.s9api.XmlProcessingError;

public class ErrorReporterToListener implements ErrorReporter {

    private final ErrorListener listener;

    public ErrorReporterToListener(ErrorListener listener) {
        this.listener = listener;
    }

    public ErrorListener getErrorListener() {
        return listener;
    }

    @Override
    public void report(XmlProcessingError error) {
        // This stub throws. Saxon passes each error on to the wrapped ErrorListener.
        throw new UnsupportedOperationException("ErrorReporterToListener.report");
    }
}

