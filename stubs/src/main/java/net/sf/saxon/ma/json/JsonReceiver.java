// Stand-in for the engine's json receiver.
package net.sf.saxon.ma.json;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UniStringConsumer;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class JsonReceiver implements Receiver {

    private PipelineConfiguration pipe;
    private final XPathContext context;
    private final UniStringConsumer output;
    private boolean indenting;
    private String systemId;

    public JsonReceiver(PipelineConfiguration pipe, XPathContext context, UniStringConsumer output) {
        this.pipe = pipe;
        this.context = context;
        this.output = output;
    }

    /**
     * This stub stores the flag but never reads it, so it does not indent.
     */
    public void setIndenting(boolean indenting) {
        this.indenting = indenting;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() throws XPathException {
        output.open();
    }

    /**
     * In this stub the document, element and text events throw UnsupportedOperationException; the
     * engine's receiver turns these events, given in the XML form of JSON, into JSON text.
     */
    @Override
    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException("JsonReceiver.startDocument");
    }

    @Override
    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException("JsonReceiver.endDocument");
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("JsonReceiver.startElement");
    }

    @Override
    public void endElement() throws XPathException {
        throw new UnsupportedOperationException("JsonReceiver.endElement");
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("JsonReceiver.characters");
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) {
    }

    @Override
    public void close() throws XPathException {
        output.close();
    }
}
