// Stand-in for the engine's destination.
package net.sf.saxon.s9api;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;

public interface Destination {

    default Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException {
        throw new UnsupportedOperationException("Destination.getReceiver");
    }

    default void close() throws SaxonApiException {
    }
}

