// Stand-in for the engine's JSON emitter.
package net.sf.saxon.serialize;

import java.io.Writer;
import java.util.Properties;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * The constructor only stores its arguments and every writing method throws
 * UnsupportedOperationException, unlike Saxon, where they write JSON to the writer.
 */
public class JSONEmitter {
    private final PipelineConfiguration pipe;
    private final Writer writer;
    private final Properties outputProperties;

    public JSONEmitter(PipelineConfiguration pipe, Writer writer, Properties outputProperties) {
        this.pipe = pipe;
        this.writer = writer;
        this.outputProperties = outputProperties;
    }

    public void writeKey(String key) throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.writeKey");
    }

    public void writeAtomicValue(AtomicValue value) throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.writeAtomicValue");
    }

    public void startArray(boolean oneLine) throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.startArray");
    }

    public void endArray() throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.endArray");
    }

    public void startMap(boolean oneLine) throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.startMap");
    }

    public void endMap() throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.endMap");
    }

    public void close() throws XPathException {
        throw new UnsupportedOperationException("JSONEmitter.close");
    }
}
