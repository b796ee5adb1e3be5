// Stand-in for the engine's unchecked processor-API exception.
package net.sf.saxon.s9api;

public class SaxonApiUncheckedException extends RuntimeException {

    public SaxonApiUncheckedException(String message) {
        super(message);
    }

    public SaxonApiUncheckedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

}
