// Stand-in for the engine's processing incident that wraps an XPathException.
package net.sf.saxon.trans;

public class XmlProcessingException implements net.sf.saxon.s9api.XmlProcessingError {
    private final XPathException exception;

    public XmlProcessingException(XPathException exception) {
        this.exception = exception;
    }

    private String terminationMessage;

    @Override
    public Throwable getCause() {
        return exception;
    }

    @Override
    public void setTerminationMessage(String message) {
        this.terminationMessage = message;
    }

    @Override
    public String getTerminationMessage() {
        return terminationMessage;
    }

    public XPathException getXPathException() {
        return exception;
    }

    private boolean warning;

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public XmlProcessingException asWarning() {
        this.warning = true;
        return this;
    }


    @Override
    public boolean isWarning() {
        return warning;
    }

}
