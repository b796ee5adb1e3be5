// Stand-in for the engine's quit parsing exception.
package net.sf.saxon.trans;

public class QuitParsingException extends net.sf.saxon.trans.XPathException {

    public QuitParsingException(String message) {
        super(message);
    }

    private boolean notifiedByConsumer;

    public QuitParsingException(boolean notifiedByConsumer) {
        super("Parsing quit");
        this.notifiedByConsumer = notifiedByConsumer;
    }

    public boolean isNotifiedByConsumer() {
        return notifiedByConsumer;
    }
}
