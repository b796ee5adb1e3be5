// Stand-in for the engine's result wrapping a UnicodeWriter.
package net.sf.saxon.serialize;

import javax.xml.transform.Result;

import net.sf.saxon.str.UnicodeWriter;

public class UnicodeWriterResult implements Result {

    private final UnicodeWriter unicodeWriter;
    private String systemId;

    public UnicodeWriterResult(UnicodeWriter unicodeWriter, String systemId) {
        this.unicodeWriter = unicodeWriter;
        this.systemId = systemId;
    }

    public UnicodeWriter getUnicodeWriter() {
        return unicodeWriter;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}
