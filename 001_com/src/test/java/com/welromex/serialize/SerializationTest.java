/*
 * Unit tests for the serializer helpers: the HTML character reference generators, the writer that
 * collapses escaped ampersands, the base64 and hex binary emitters, and the attribute sorter. Each
 * test drives one component through a local UnicodeWriter that gathers output in a StringBuilder,
 * or through a stub XMLEmitter, and compares what was gathered with an expected string or list.
 */
package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.UnescapeUnicodeWriter;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.str.UnicodeWriter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.junit.jupiter.api.Test;

class SerializationTest {

    /**
     * Gathers everything written into sb so a test can compare the whole output; flush and close
     * do nothing, so the buffer stays readable afterwards, and writeAscii turns bytes into text
     * with the default charset, which gives the same characters for the ASCII input used here.
     */
    private static class StringWriter implements UnicodeWriter {
        final StringBuilder sb = new StringBuilder();
        public void write(UnicodeString chars) { sb.append(chars); }
        public void writeAscii(byte[] content) { sb.append(new String(content)); }
        public void write(String chars) { sb.append(chars); }
        public void writeCodePoint(int codepoint) { sb.appendCodePoint(codepoint); }
        public void flush() { }
        public void close() { }
    }

    @Test
    void htmlEntityGeneratorWritesEntitiesOrDecimalOrHexReferences() throws IOException {
        StringWriter w = new StringWriter();
        // Each code point goes through DECIMAL and then HEX, so the expected text pairs the two
        // outputs: the first three code points get the same named entity from both, and only
        // 0x1F600 gets numeric references, decimal 128512 and hex 1F600.
        for (int c : new int[]{0xE9, 0x3C9, 0x20AC, 0x1F600}) {
            HTMLEntityReferenceGenerator.DECIMAL.outputCharacterReference(c, w);
            HTMLEntityReferenceGenerator.HEX.outputCharacterReference(c, w);
        }
        assertEquals("&eacute;&eacute;&omega;&omega;&euro;&euro;&#128512;&#x1F600;", w.sb.toString());
    }

    @Test
    void unescapeWriterCollapsesAmp() throws IOException {
        StringWriter w = new StringWriter();
        UnescapeUnicodeWriter u = new UnescapeUnicodeWriter(w);
        // Only a complete "&amp;" collapses to "&", and only once, so "&amp;lt;" becomes "&lt;",
        // while the incomplete "&am;" and the bare "&&" pass through unchanged.
        u.write("a &amp;lt; b &amp; c &am; &&amp;");
        u.writeCodePoint(0x1F600);
        u.writeAscii("&amp;".getBytes());
        assertEquals("a &lt; b & c &am; &&\uD83D\uDE00&", w.sb.toString());
    }

    @Test
    void unescapeWriterPassesCharactersBeyondTheBmpWhole() throws IOException {
        List<Integer> written = new ArrayList<>();
        // These overrides record code points rather than chars, so a surrogate pair that reached
        // the writer split in two would appear as two entries and fail the list comparison.
        StringWriter w = new StringWriter() {
            @Override
            public void write(String chars) { chars.codePoints().forEach(written::add); }
            @Override
            public void writeCodePoint(int codepoint) { written.add(codepoint); }
        };
        new UnescapeUnicodeWriter(w).write("\uD83D\uDE00&\uD83D\uDE00");
        assertEquals(List.of(0x1F600, (int) '&', 0x1F600), written);
    }

    @Test
    void binaryEmittersDecodeTextNodes() throws XPathException {
        // Both emitters write to the same stream, so the assertion sees their decoded bytes joined
        // in call order.
        PipelineConfiguration pipe = new PipelineConfiguration(new ProfessionalConfiguration());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEmitter b64 = new Base64BinaryEmitter(new StreamResult(out), pipe);
        // Whitespace, including the newline in the middle of the base64 text, is skipped before
        // decoding.
        b64.characters(StringView.of(" SGVs\n bG8= "), null, 0);
        BinaryEmitter hex = new HexBinaryEmitter(new StreamResult(out), pipe);
        hex.characters(StringView.of(" 2C21 "), null, 0);
        hex.close();
        assertEquals("Hello,!", out.toString());
        // The text "2 C" must be rejected with an XPathException; this call comes after hex has
        // been closed.
        assertThrows(XPathException.class, () -> hex.characters(StringView.of("2 C"), null, 0));
    }

    @Test
    void attributeSorterPutsListedNamesFirstAndTheRestAtTheStar() throws XPathException {
        List<String> seen = new ArrayList<>();
        AttributeSorter sorter = new AttributeSorter(new XMLEmitter() {
            @Override
            public void startElement(NodeName name, SchemaType type, AttributeMap atts, NamespaceMap ns, Location loc, int props) {
                atts.forEach(a -> seen.add(a.getNodeName().getLocalPart()));
            }
        });
        Properties props = new Properties();
        // The order lists "id" first, then "*" for every attribute not listed, then the namespaced
        // name Q{urn:x}last after them.
        props.setProperty(SaxonOutputKeys.ATTRIBUTE_ORDER, "id * Q{urn:x}last");
        sorter.setOutputProperties(props);
        List<AttributeInfo> atts = new ArrayList<>();
        // Input order by local name is last, b, a in urn:y, a, id.
        for (NodeName n : new NodeName[]{new FingerprintedQName("x", NamespaceUri.of("urn:x"), "last"),
                new NoNamespaceName("b"), new FingerprintedQName("y", NamespaceUri.of("urn:y"), "a"),
                new NoNamespaceName("a"), new NoNamespaceName("id")}) {
            atts.add(new AttributeInfo(n, null, "v", null, 0));
        }
        sorter.startElement(new NoNamespaceName("e"), null, AttributeMap.fromList(atts), null, null, 0);
        // id comes first and last comes at the end, while the three unlisted attributes come out
        // as a, b, a, which is not their input order b, a, a.
        assertEquals(List.of("id", "a", "b", "a", "last"), seen);
    }
}
