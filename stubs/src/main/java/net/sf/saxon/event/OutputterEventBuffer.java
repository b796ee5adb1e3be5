// Stand-in for the engine's outputter that records its events in a list for later replay.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class OutputterEventBuffer extends Outputter {

    private List<OutputterEvent> buffer = new ArrayList<>();

    public void setBuffer(List<OutputterEvent> buffer) {
        this.buffer = buffer;
    }

    public void replay(Outputter out) throws XPathException {
        for (OutputterEvent event : buffer) {
            event.replay(out);
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        buffer.add(new OutputterEvent.StartDocument(properties));
    }

    @Override
    public void endDocument() throws XPathException {
        buffer.add(new OutputterEvent.EndDocument());
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.StartElement(elemName, type, null, null, location, properties));
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.StartElement(elemName, type, attributes, namespaces, location, properties));
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Namespace(prefix, namespaceUri, properties));
    }

    @Override
    public void namespaces(NamespaceMap bindings, int properties) throws XPathException {
        for (net.sf.saxon.om.NamespaceBinding binding : bindings) {
            buffer.add(new OutputterEvent.Namespace(binding.getPrefix(), binding.getNamespaceUri(), properties));
        }
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Attribute(attName, typeCode, value, location, properties));
    }

    @Override
    public void startContent() throws XPathException {
        buffer.add(new OutputterEvent.StartContent());
    }

    @Override
    public void endElement() throws XPathException {
        buffer.add(new OutputterEvent.EndElement());
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Text(chars, location, properties));
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.ProcessingInstruction(name, data, location, properties));
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Comment(content, location, properties));
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        buffer.add(new OutputterEvent.Append(item, location, properties));
    }

    @Override
    public void append(Item item) throws XPathException {
        buffer.add(new OutputterEvent.Append(item, net.sf.saxon.expr.parser.Loc.NONE, 0));
    }
}
