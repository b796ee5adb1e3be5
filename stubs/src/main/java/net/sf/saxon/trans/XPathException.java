// Stand-in for the engine's dynamic or static XPath error.
package net.sf.saxon.trans;

public class XPathException extends javax.xml.transform.TransformerException {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }

    private net.sf.saxon.om.StructuredQName errorCode;
    private net.sf.saxon.expr.XPathContext xpathContext;

    public XPathException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    public XPathException(String message, String errorCode, net.sf.saxon.expr.XPathContext context) {
        this(message, errorCode);
        this.xpathContext = context;
    }

    public XPathException(String message, String errorCode, net.sf.saxon.s9api.Location loc) {
        this(message, errorCode);
        setLocator(loc);
    }

    public void setErrorCode(String code) {
        if (code != null) {
            errorCode = new net.sf.saxon.om.StructuredQName("err", net.sf.saxon.om.NamespaceUri.ERR, code);
        }
    }

    public void setErrorCodeQName(net.sf.saxon.om.StructuredQName code) {
        this.errorCode = code;
    }

    public String getErrorCodeLocalPart() {
        return errorCode == null ? null : errorCode.getLocalPart();
    }

    public XPathException withErrorCode(String code) {
        setErrorCode(code);
        return this;
    }

    public XPathException asTypeError() {
        isTypeError = true;
        return this;
    }

    public boolean isTypeError() {
        return isTypeError;
    }

    private boolean isTypeError;

    public XPathException withXPathContext(net.sf.saxon.expr.XPathContext context) {
        this.xpathContext = context;
        return this;
    }

    public static XPathException makeXPathException(Exception err) {
        if (err instanceof XPathException) {
            return (XPathException) err;
        }
        return new XPathException(err.getMessage(), err);
    }

    private net.sf.saxon.s9api.Location location;

    public XPathException withLocation(net.sf.saxon.s9api.Location location) {
        this.location = location;
        return this;
    }

    public XPathException maybeWithLocation(net.sf.saxon.s9api.Location location) {
        if (this.location == null) {
            this.location = location;
        }
        return this;
    }

    public XPathException maybeWithContext(net.sf.saxon.expr.XPathContext context) {
        if (xpathContext == null) {
            xpathContext = context;
        }
        return this;
    }

    public void setLocation(net.sf.saxon.s9api.Location location) {
        this.location = location;
    }

    private boolean isStaticError;

    public XPathException asStaticError() {
        isStaticError = true;
        return this;
    }

    public XPathException maybeWithErrorCode(String code) {
        if (errorCode == null) {
            setErrorCode(code);
        }
        return this;
    }

    public void maybeSetLocation(net.sf.saxon.s9api.Location location) {
        maybeWithLocation(location);
    }

    public void maybeSetContext(net.sf.saxon.expr.XPathContext context) {
        maybeWithContext(context);
    }

    private net.sf.saxon.om.StructuredQName errorCodeQName;

    /**
     * Returns a field that nothing here assigns, so it is always null, whereas Saxon returns the
     * code set through setErrorCode or setErrorCodeQName.
     */
    public net.sf.saxon.om.StructuredQName getErrorCodeQName() {
        return errorCodeQName;
    }

    private boolean typeErrorFlag;

    /**
     * Writes a flag that isTypeError does not read, so it has no effect on isTypeError, unlike in
     * Saxon.
     */
    public void setIsTypeError(boolean is) {
        this.typeErrorFlag = is;
    }

    public static XPathException fromXmlProcessingError(net.sf.saxon.s9api.XmlProcessingError error) {
        if (error instanceof XmlProcessingIncident) {
            return fromXmlProcessingError((XmlProcessingIncident) error);
        } else if (error instanceof XmlProcessingException) {
            return ((XmlProcessingException) error).getXPathException();
        }
        Throwable cause = error.getCause();
        return cause == null ? new XPathException("Processing error") : makeXPathException(
                cause instanceof Exception ? (Exception) cause : new Exception(cause));
    }

    public static XPathException fromXmlProcessingError(net.sf.saxon.trans.XmlProcessingIncident error) {

        XPathException e = new XPathException(error.getMessage(), error.getErrorCodeString(), error.getLocation());
        e.setIsStaticError(error.isStaticError());
        return e;
    }

    private boolean staticErrorFlag;

    /**
     * Stores a flag that nothing here reads, whereas in Saxon this sets the value that
     * isStaticError reports.
     */
    public void setIsStaticError(boolean is) {
        this.staticErrorFlag = is;
    }

    public XPathException replacingErrorCode(String oldCode, String newCode) {
        if (errorCode != null && errorCode.getLocalPart().equals(oldCode)) {
            setErrorCode(newCode);
        }
        return this;
    }

    private boolean hasBeenReported;

    public boolean hasBeenReported() {
        return hasBeenReported;
    }

    public void setHasBeenReported(boolean reported) {
        this.hasBeenReported = reported;
    }

    private boolean isGlobalError;

    public boolean isGlobalError() {
        return isGlobalError;
    }

    public void setIsGlobalError(boolean is) {
        this.isGlobalError = is;
    }
}
