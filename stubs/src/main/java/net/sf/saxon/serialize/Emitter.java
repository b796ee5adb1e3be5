// Stand-in for the engine's base class of serializers writing to a UnicodeWriter.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.str.UnicodeWriter;

/**
 * Setters only store values; nothing here reads mustClose or writes output.
 */
public abstract class Emitter extends SequenceReceiver {

    protected UnicodeWriter writer;
    protected Properties outputProperties;
    private boolean mustClose;

    public Emitter() {
        super(null);
    }

    public void setOutputProperties(Properties details) {
        this.outputProperties = details;
    }

    public void setUnicodeWriter(UnicodeWriter writer) {
        this.writer = writer;
    }

    public void setMustClose(boolean mustClose) {
        this.mustClose = mustClose;
    }
}
