// Stand-in for the engine's API exception.
package net.sf.saxon.s9api;

public class SaxonApiException extends Exception {

    public SaxonApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public SaxonApiException(String message) {
        super(message);
    }

    public SaxonApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

}
