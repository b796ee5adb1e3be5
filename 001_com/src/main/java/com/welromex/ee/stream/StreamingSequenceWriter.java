package com.welromex.ee.stream;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Sequence writer that appends each item written to it to an Outputter
 */
public class StreamingSequenceWriter extends SequenceWriter {
    private final Outputter out;

    /**
     * Create a SequenceWriter
     *
     * @param pipe the pipeline configuration
     * @param out the output target of the SequenceWriter
     */
    public StreamingSequenceWriter(PipelineConfiguration pipe, Outputter out) {
        // The item passed to write() goes straight to the outputter; this class keeps no items of
        // its own.
        super(pipe);
        this.out = out;
    }

    @Override
    public void write(Item item) throws XPathException {
        out.append(item);
    }

}
