// Stand-in for the engine's filter that decodes text written as binary.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * Passes events on unchanged and never reads the properties; the engine decodes the text.
 */
public class BinaryTextDecoder extends ProxyReceiver {

    private final Properties properties;

    public BinaryTextDecoder(Receiver next, Properties properties) {
        super(next);
        this.properties = properties;
    }
}
