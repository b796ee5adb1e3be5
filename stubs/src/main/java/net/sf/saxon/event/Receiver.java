// Stand-in for the engine's receiver of push events.
package net.sf.saxon.event;

import javax.xml.transform.Result;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public interface Receiver extends Result {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException;

    void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                      Location location, int properties) throws XPathException;

    void endElement() throws XPathException;

    void characters(UnicodeString chars, Location location, int properties) throws XPathException;

    void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException;

    void comment(UnicodeString content, Location location, int properties) throws XPathException;

    /**
     * Throws unless a class overrides it, while Saxon declares this method with no default body.
     */
    default void append(Item item, Location location, int properties) throws XPathException {
        throw new UnsupportedOperationException("Receiver.append");
    }

    void close() throws XPathException;

    default boolean usesTypeAnnotations() {
        return false;
    }


    default void append(Item item) throws XPathException {
        append(item, net.sf.saxon.expr.parser.Loc.NONE, 0);
    }
}
