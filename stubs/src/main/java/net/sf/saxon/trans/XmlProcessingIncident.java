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

    private String terminationMessage;

    @Override
    public boolean isWarning() {
        return warning;
    }

    @Override
    public void setTerminationMessage(String message) {
        this.terminationMessage = message;
    }

    @Override
    public String getTerminationMessage() {
        return terminationMessage;
    }

    public XmlProcessingIncident asWarning() {
        warning = true;
        return this;
    }

    @Override
    public Throwable getCause() {
        // Always null here, whereas Saxon's incident returns any cause that has been attached to
        // it.
        return null;
    }

    private boolean staticError;

    public String getMessage() {
        return message;
    }

    public String getErrorCodeString() {
        return errorCode;
    }

    public Location getLocation() {
        return location;
    }

    public void setStaticError(boolean isStatic) {
        this.staticError = isStatic;
    }

    public boolean isStaticError() {
        return staticError;
    }

    public XmlProcessingIncident(String message, String errorCode) {
        this(message, errorCode, null);
    }
}
