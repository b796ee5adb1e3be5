package com.welromex.ee.trans;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.StringValue;

/**
 * This class doesn't do any real work: it simply delegates to a JSONEmitter serializer, which is
 * effectively a SAX2-like event interface, in a manner that allows it to be used as the receiver of
 * events from an XSLT compiler.
 */

public class ExpressionPresenterToJson extends ProxyReceiver {
    private final JSONEmitter out;

    /**
     * True from startElement until a child starts or the element ends. It tells a starting child
     * whether the parent's "C" array still needs opening.
     */
    private boolean pending = false;

    private int level = 0;

    /**
     * Create an ExpressionPresenterToJson
     *
     * @param out the serializer to which the output will be written
     * @param pipe the pipeline configuration
     */

    public ExpressionPresenterToJson(JSONEmitter out, PipelineConfiguration pipe) {
        // Events not overridden here reach a Sink, which discards them; all output goes to the
        // JSONEmitter.
        super(new Sink(pipe));
        this.out = out;
    }

    /**
     * Notify the start of an element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        // The first child opens the parent's "C" array; later siblings find pending false and
        // reuse it. For example, <a x="1"><b/></a> gives {"N":"a","x":"1","C":[{"N":"b"}]}.
        if (pending) {
            out.writeKey("C");
            out.startArray(false);
        }
        out.startMap(false);
        out.writeKey("N");
        out.writeAtomicValue(new StringValue(elemName.getLocalPart()));
        // Attributes become keys on the element's map, named by local name only.
        for (AttributeInfo att : attributes) {
            out.writeKey(att.getNodeName().getLocalPart());
            out.writeAtomicValue(new StringValue(att.getValue()));
        }
        pending = true;
        level++;
    }

    @Override
    public void endElement() throws XPathException {
        // pending false means at least one child ran, so a "C" array is open and must be closed
        // before the map.
        if (!pending) {
            out.endArray();
        }
        // level counts open elements. The outermost map is left open here and closed by
        // endDocument.
        if (--level > 0) {
            out.endMap();
        }
        pending = false;
    }


    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) throws XPathException {
        // Adds a key/value pair, named by the target, to whichever map is currently open.
        out.writeKey(target);
        out.writeAtomicValue(new StringValue(data.tidy()));
    }

    @Override
    public void endDocument() throws XPathException {
        out.endMap();
    }


    @Override
    public void close() throws XPathException {
        out.close();
    }
}
