// Stand-in for the engine's sink.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.SchemaType;

/**
 * Discards every event it receives. Each receiver callback has an empty body, so whatever is
 * written here is dropped, as Saxon's own sink does.
 */
public class Sink extends SequenceReceiver {

    public Sink(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) {
    }

    @Override
    public void endElement() {
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) {
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) {
    }

    @Override
    public void append(Item item, Location location, int properties) {
    }

    @Override
    public void close() {
    }
}
