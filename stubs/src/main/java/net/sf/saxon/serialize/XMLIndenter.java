// Stand-in for the engine's XML indenter.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;

public class XMLIndenter extends ProxyReceiver {

    private Properties outputProperties;

    public XMLIndenter(XMLEmitter next) {
        super(next);
    }

    public void setOutputProperties(Properties props) {
        this.outputProperties = props;
    }

    public Properties getOutputProperties() {
        return outputProperties;
    }

    protected int getIndentation() {
        return 3;
    }

    protected int getLineLength() {
        return 80;
    }
}
