// Stand-in for the engine's document validator.
package net.sf.saxon.event;

/**
 * Passes all events on unchecked here; the engine's validator checks the document's content.
 */
public class DocumentValidator extends ProxyReceiver {

    private final String errorCode;

    public DocumentValidator(Receiver next, String errorCode) {
        super(next);
        this.errorCode = errorCode;
    }
}

