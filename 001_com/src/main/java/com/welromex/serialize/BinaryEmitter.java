/*
 * Serializes a result as raw bytes: the constructor picks the destination stream, characters
 * passes each text chunk to the subclass's textNodeToBinary and writes the returned bytes, and
 * close ends the output. All other events are accepted and dropped, so only text content reaches
 * the stream.
 */
package com.welromex.serialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * An emitter that decodes the text nodes of the result into bytes and writes them to the output
 * stream. Element tags, comments and processing instructions produce no output.
 */
public abstract class BinaryEmitter extends Emitter {

    private final OutputStream out;
    /**
     * True when the constructor opened the file itself; close uses it to decide between closing
     * the stream and only flushing one supplied by the caller.
     */
    private final boolean ownStream;

    public BinaryEmitter(StreamResult result, PipelineConfiguration pipe) throws XPathException {
        setPipelineConfiguration(pipe);
        OutputStream os = result.getOutputStream();
        ownStream = os == null;
        // With no stream supplied, the system ID names the destination: a "file:" value is read as
        // a URI, anything else as a plain path.
        if (os == null) {
            String systemId = result.getSystemId();
            if (systemId == null) {
                throw new XPathException("Binary output needs an output stream or a file name");
            }
            try {
                os = new FileOutputStream(systemId.startsWith("file:") ? new File(new URI(systemId)) : new File(systemId));
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                throw new XPathException("Cannot open binary output file " + systemId, e);
            }
        }
        out = os;
    }

    /**
     * Decode the content of a text node into the bytes to be written
     */
    protected abstract byte[] textNodeToBinary(UnicodeString chars) throws XPathException;

    @Override
    public void open() {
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
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        // Each call decodes only the chunk it is given, with nothing carried over between calls.
        try {
            out.write(textNodeToBinary(chars));
        } catch (IOException e) {
            throw new XPathException("Failed to write binary output", e);
        }
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) {
    }

    @Override
    public void close() throws XPathException {
        try {
            // A stream supplied by the caller is left open for them and only flushed.
            if (ownStream) {
                out.close();
            } else {
                out.flush();
            }
        } catch (IOException e) {
            throw new XPathException("Failed to write binary output", e);
        }
    }
}
