// Stand-in for the engine's UTF 8 writer.
package net.sf.saxon.serialize;

public class UTF8Writer extends java.io.OutputStreamWriter {
    public UTF8Writer(java.io.OutputStream out) {
        super(out, java.nio.charset.StandardCharsets.UTF_8);
    }
}
