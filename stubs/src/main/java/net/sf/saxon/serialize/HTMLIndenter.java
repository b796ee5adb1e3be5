// Stand-in for the engine's HTML indenter.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * getIndentation and getLineLength throw here; Saxon's indenter returns numbers.
 */
public class HTMLIndenter extends ProxyReceiver {

    private final String method;
    private Properties outputProperties;

    public HTMLIndenter(Receiver next, String method) {
        super(next);
        this.method = method;
    }

    public void setOutputProperties(Properties props) {
        this.outputProperties = props;
    }

    protected int getIndentation() {
        throw new UnsupportedOperationException("HTMLIndenter.getIndentation");
    }

    protected int getLineLength() {
        throw new UnsupportedOperationException("HTMLIndenter.getLineLength");
    }
}
