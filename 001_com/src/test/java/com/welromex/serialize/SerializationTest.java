package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.serialize.UnescapeUnicodeWriter;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.str.UnicodeWriter;
import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;

class SerializationTest {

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
        u.write("a &amp;lt; b &amp; c &am; &&amp;");
        u.writeCodePoint(0x1F600);
        u.writeAscii("&amp;".getBytes());
        assertEquals("a &lt; b & c &am; &&\uD83D\uDE00&", w.sb.toString());
    }

    @Test
    void binaryEmittersDecodeTextNodes() throws XPathException {
        PipelineConfiguration pipe = new PipelineConfiguration(new ProfessionalConfiguration());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEmitter b64 = new Base64BinaryEmitter(new StreamResult(out), pipe);
        b64.characters(StringView.of(" SGVs\n bG8= "), null, 0);
        BinaryEmitter hex = new HexBinaryEmitter(new StreamResult(out), pipe);
        hex.characters(StringView.of(" 2C21 "), null, 0);
        hex.close();
        assertEquals("Hello,!", out.toString());
        assertThrows(XPathException.class, () -> hex.characters(StringView.of("2 C"), null, 0));
    }
}
