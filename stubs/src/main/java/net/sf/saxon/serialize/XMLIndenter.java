// Stand-in for the engine's XML indenter.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;

/**
 * getIndentation and getLineLength throw here; Saxon's indenter returns numbers.
 */
public class XMLIndenter extends ProxyReceiver {

    private Properties outputProperties;

    public XMLIndenter(XMLEmitter next) {
        super(next);
    }

    public void setOutputProperties(Properties props) {
        this.outputProperties = props;
    }

    protected int getIndentation() {
        throw new UnsupportedOperationException("XMLIndenter.getIndentation");
    }

    protected int getLineLength() {
        throw new UnsupportedOperationException("XMLIndenter.getLineLength");
    }
}
