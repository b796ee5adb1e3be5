// Stand-in for the engine's XML serializer.
package net.sf.saxon.serialize;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Every event method and writeEscape throws UnsupportedOperationException naming the runtime
 * class, unlike Saxon, which serializes events as XML; only the reference generator and escape
 * flag are stored.
 */
public class XMLEmitter extends Emitter {

    protected CharacterReferenceGenerator characterReferenceGenerator = HexCharacterReferenceGenerator.THE_INSTANCE;
    protected boolean escapeNonAscii;

    public void setCharacterReferenceGenerator(CharacterReferenceGenerator generator) {
        this.characterReferenceGenerator = generator;
    }

    public void setEscapeNonAscii(Boolean escape) {
        this.escapeNonAscii = escape;
    }

    protected void writeEscape(UnicodeString chars, boolean inAttribute) throws XPathException {
        throw new UnsupportedOperationException("XMLEmitter.writeEscape");
    }

    private UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(getClass().getSimpleName() + "." + member);
    }

    @Override
    public void open() throws XPathException { throw unsupported("open"); }

    @Override
    public void startDocument(int properties) throws XPathException { throw unsupported("startDocument"); }

    @Override
    public void endDocument() throws XPathException { throw unsupported("endDocument"); }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException { throw unsupported("setUnparsedEntity"); }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException { throw unsupported("startElement"); }

    @Override
    public void endElement() throws XPathException { throw unsupported("endElement"); }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException { throw unsupported("characters"); }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException { throw unsupported("processingInstruction"); }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException { throw unsupported("comment"); }

    @Override
    public void close() throws XPathException { throw unsupported("close"); }
}
