// Stand-in for the engine's writer of Unicode strings and code points.
package net.sf.saxon.str;

import java.io.IOException;

public interface UnicodeWriter {

    void write(UnicodeString chars) throws IOException;

    void writeAscii(byte[] content) throws IOException;

    void write(String chars) throws IOException;

    void writeCodePoint(int codepoint) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
