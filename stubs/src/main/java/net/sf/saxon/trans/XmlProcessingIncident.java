// Stand-in for the engine's error or warning reported during processing.
package net.sf.saxon.trans;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

public class XmlProcessingIncident implements XmlProcessingError {

    private final String message;
    private final String errorCode;
    private final Location location;
    private boolean warning;

    public XmlProcessingIncident(String message) {
        this(message, null, null);
    }

    public XmlProcessingIncident(String message, String errorCode, Location location) {
        this.message = message;
        this.errorCode = errorCode;
        this.location = location;
    }

    public XmlProcessingIncident asWarning() {
        warning = true;
        return this;
    }

    @Override
    public Throwable getCause() {
        return null;
    }
}
