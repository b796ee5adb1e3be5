// Stand-in for the engine's receiving content handler.
package net.sf.saxon.event;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Every SAX callback here throws UnsupportedOperationException. Saxon's class instead turns each
 * SAX event into calls on the receiver given to setReceiver. A parser wired to this stub therefore
 * fails on its first callback.
 */
public class ReceivingContentHandler implements ContentHandler, LexicalHandler, DTDHandler {

    private PipelineConfiguration pipe;
    private Receiver receiver;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        throw new UnsupportedOperationException("ReceivingContentHandler.setDocumentLocator");
    }

    @Override
    public void startDocument() throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startDocument");
    }

    @Override
    public void endDocument() throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endDocument");
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startPrefixMapping");
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endPrefixMapping");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startElement");
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endElement");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.characters");
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.ignorableWhitespace");
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.processingInstruction");
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.skippedEntity");
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startDTD");
    }

    @Override
    public void endDTD() throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endDTD");
    }

    @Override
    public void startEntity(String name) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startEntity");
    }

    @Override
    public void endEntity(String name) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endEntity");
    }

    @Override
    public void startCDATA() throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.startCDATA");
    }

    @Override
    public void endCDATA() throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.endCDATA");
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.comment");
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.notationDecl");
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        throw new UnsupportedOperationException("ReceivingContentHandler.unparsedEntityDecl");
    }
}
