package net.sf.saxon.serialize;

import java.io.IOException;

import net.sf.saxon.serialize.charcode.UTF16CharacterSet;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.str.UnicodeWriter;

/**
 * Wraps another writer and collapses each "&amp;" passing through into a single "&", so "&amp;lt;"
 * comes out as "&lt;". All other characters pass through unchanged.
 */
public class UnescapeUnicodeWriter implements UnicodeWriter {

    private UnicodeWriter unicodeWriter;

    public UnescapeUnicodeWriter(UnicodeWriter unicodeWriter) {
        this.unicodeWriter = unicodeWriter;
    }

    /**
     * The number of characters of "&amp;" still to be matched. Zero means no match is in progress.
     */
    private int ignore;
    private static final char[] AMP = "&amp;".toCharArray();
    private StringBuilder buf = new StringBuilder();
    private char pendingHighSurrogate;

    /**
     * The '&' is written at once. The characters after it are held in buf until they either
     * complete "&amp;", in which case they are dropped, or diverge from it, in which case they are
     * released.
     */
    public void write(int c) throws IOException {
        if (c == '&') {
            unicodeWriter.writeCodePoint(c);
            ignore = 5;
            buf.setLength(0);
        }
        if (ignore != 0) {
            buf.append((char)c);
            // The index 5 - ignore selects the next expected character: 0 is '&' and 4 is ';'.
            if (c == AMP[5 - ignore]) {
                --ignore;
            } else {
                ignore = 0;
                buf.setLength(buf.length() - 1);
                unicodeWriter.write(buf.toString().substring(1)); // buffered chars except the leading `&`, already written
                write(c);
            }
        } else if (Character.isHighSurrogate((char) c)) {
            pendingHighSurrogate = (char) c;
        } else if (pendingHighSurrogate != 0 && Character.isLowSurrogate((char) c)) {
            unicodeWriter.writeCodePoint(Character.toCodePoint(pendingHighSurrogate, (char) c));
            pendingHighSurrogate = 0;
        } else {
            unicodeWriter.writeCodePoint(c);
        }
    }

    @Override
    public void write(UnicodeString chars) throws IOException {
        write(chars.toString());
    }

    @Override
    public void writeAscii(byte[] content) throws IOException {
        char[] chars = new char[content.length];
        StringTool.copy8to16(content, 0, chars, 0, content.length);
        for (int i = 0; i < chars.length; ++i) {
            write(chars[i]);
        }
    }

    @Override
    public void write(String chars) throws IOException {
        char[] charArray = chars.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            write(charArray[i]);
        }
    }

    @Override
    public void writeCodePoint(int codepoint) throws IOException {
        // Code points above the BMP are split into a surrogate pair so that matching always works
        // on UTF-16 chars.
        if (codepoint > 65535) {
            write(UTF16CharacterSet.highSurrogate(codepoint));
            write(UTF16CharacterSet.lowSurrogate(codepoint));
        } else {
            write((char)codepoint);
        }
    }

    @Override
    public void close() throws IOException {
        unicodeWriter.close();
    }

    @Override
    public void flush() throws IOException {
        unicodeWriter.flush();
    }

}
