/*
 * Holds one archive entry's name, encoding, binary content and compression setting, and turns it
 * into an XPath map. Several constructors build a new entry from an existing one, carrying over
 * its encoding and compression while taking a new name or new content. Setters change single
 * fields after construction. Equality depends on the name alone.
 */
package com.welromex.functions.extfn.EXPathArchive;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

public class Entry {

    public String name;
    public String encoding;
    public Base64BinaryValue content;
    /**
     * Starts as DEFLATE. Constructors that copy from another entry overwrite it with that entry's
     * setting.
     */
    public Archive.CompressionType compression = Archive.CompressionType.DEFLATE;

    public Entry() {

    }

    public Entry(String name, Base64BinaryValue content) {
        this.name = name;
        this.content = content;
    }

    public Entry(Base64BinaryValue content) {
        this.content = content;
    }

    public Entry(String name) {
        this.name = name;
    }

    /**
     * Copies name, encoding and compression but leaves content null, so content must be supplied
     * afterwards, for example through setEntry.
     */
    public Entry(Entry e) {
        this.name = e.name;
        this.encoding = e.encoding;
        this.compression = e.compression;
    }

    public Entry(Entry e, Base64BinaryValue content) {
        this.name = e.name;
        this.encoding = e.encoding;
        this.compression = e.compression;
        this.content = content;
    }

    /**
     * e may be null. In that case only the name is set, encoding stays null and compression keeps
     * the DEFLATE default.
     */
    public Entry(Entry e, String name) {
        this.name = name;
        if (e != null) {
            this.encoding = e.encoding;
            this.compression = e.compression;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two entries are equal when their names match; encoding, compression and content are not
        // compared.
        Entry e = (Entry) o;
        return (e != null && name.equals(e.name));
    }

    public void setEntry(Base64BinaryValue content) {
        this.content = content;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setCompression(Archive.CompressionType compression) {
        this.compression = compression;
    }

    /**
     * A name such as "docs/" counts as a directory, while "docs" does not.
     */
    public boolean isDir() {
        // Must be non-null and must end in '/'
        return (name != null && name.endsWith("/"));
    }

    /**
     * The map always has a "name" key and has a "content" key only when content is set. Encoding
     * and compression are never included.
     */
    public HashTrieMap makeMap(XPathContext context) throws XPathException {
        HashTrieMap map = new HashTrieMap();
        map = Archive.add(map, "name", name);
        if (content != null) {
            map = Archive.add(map, "content", content);
        }
        return map;
    }
}
