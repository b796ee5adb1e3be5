/*
 * Implements archive functions over a ZIP image held in memory as xs:base64Binary. Each function
 * decodes the image into a list of Entry objects with read and works on that list. If anything
 * changes, write encodes a complete new image, keeping member order, instead of editing the input
 * bytes. Members are found with indexOf or remove, which rely on Entry equality. ZIP stream
 * failures become ARCH9999; naming and count errors become ARCH0001.
 */
package com.welromex.functions.extfn.EXPathArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The EXPath archive functions over ZIP archives held as xs:base64Binary values. The public static
 * methods are the functions, bound to the archive namespace as a Java extension class.
 */
public class Archive {

    public static final NamespaceUri NAMESPACE = NamespaceUri.of("http://expath.org/ns/archive");

    public enum CompressionType {STORED, DEFLATE}

    /**
     * addEntry returns a map with the entry added, so callers must keep the returned map.
     */
    public static HashTrieMap add(HashTrieMap map, String key, String value) {
        return map.addEntry(new StringValue(key), new StringValue(value));
    }

    public static HashTrieMap add(HashTrieMap map, String key, GroundedValue value) {
        return map.addEntry(new StringValue(key), value);
    }

    /**
     * arch:entries(): one map per member of the archive, holding its name.
     */
    public static Sequence entries(XPathContext context, Base64BinaryValue archive) throws XPathException {
        // One map per member, in archive order.
        List<Item> maps = new ArrayList<>();
        for (Entry e : read(archive)) {
            maps.add(new Entry(e).makeMap(context));
        }
        return SequenceExtent.makeSequenceExtent(maps);
    }

    /**
     * arch:create(): an archive holding one member per name; a content item that is a string is
     * stored UTF-8 encoded, any other is taken as binary.
     */
    public static Base64BinaryValue create(Sequence names, Sequence contents) throws XPathException {
        // Starting from an empty list makes every name a new member, while the pairing and count
        // check in update still apply.
        return write(update(new ArrayList<>(), names, contents));
    }

    /**
     * arch:update(): replaces the members with the given names, adding those not yet present.
     */
    public static Base64BinaryValue update(Base64BinaryValue archive, Sequence names, Sequence contents) throws XPathException {
        return write(update(read(archive), names, contents));
    }

    /**
     * arch:delete(): the archive without the members with the given names.
     */
    public static Base64BinaryValue delete(Base64BinaryValue archive, Sequence names) throws XPathException {
        List<Entry> entries = read(archive);
        for (String name : strings(names)) {
            // List.remove drops the first member equal to an Entry built from the name; a name
            // with no member leaves the list unchanged and raises no error.
            entries.remove(new Entry(name));
        }
        return write(entries);
    }

    /**
     * arch:extract-binary(): the content of each named member, in the order of the names.
     */
    public static Sequence extractBinary(Base64BinaryValue archive, Sequence names) throws XPathException {
        List<Item> result = new ArrayList<>();
        for (Entry e : select(archive, names)) {
            result.add(e.content);
        }
        return SequenceExtent.makeSequenceExtent(result);
    }

    /**
     * arch:extract-text(): the content of each named member, decoded with the given encoding.
     */
    public static Sequence extractText(Base64BinaryValue archive, Sequence names, String encoding) throws XPathException {
        // Charset.forName rejects an unknown encoding name with an unchecked exception before the
        // archive is read.
        Charset charset = Charset.forName(encoding);
        List<Item> result = new ArrayList<>();
        for (Entry e : select(archive, names)) {
            // This String constructor replaces bytes that are invalid in the charset instead of
            // reporting them.
            result.add(new StringValue(new String(e.content.getBinaryValue(), charset)));
        }
        return SequenceExtent.makeSequenceExtent(result);
    }

    private static List<Entry> select(Base64BinaryValue archive, Sequence names) throws XPathException {
        List<Entry> entries = read(archive);
        List<Entry> result = new ArrayList<>();
        for (String name : strings(names)) {
            // Names are looked up one at a time, so results follow the order of the names, and a
            // name given twice yields its member twice.
            int i = entries.indexOf(new Entry(name));
            if (i < 0) {
                throw new XPathException("No entry named '" + name + "' in the archive", "ARCH0001");
            }
            result.add(entries.get(i));
        }
        return result;
    }

    private static List<Entry> update(List<Entry> entries, Sequence names, Sequence contents) throws XPathException {
        List<String> nameList = strings(names);
        List<Item> contentList = new ArrayList<>();
        // Contents are collected fully so their count can be checked against the names before the
        // list changes: two names with one content raise ARCH0001.
        SequenceIterator iter = contents.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            contentList.add(item);
        }
        if (nameList.size() != contentList.size()) {
            throw new XPathException("Number of entries (" + nameList.size() +
                    ") differs from number of contents (" + contentList.size() + ")", "ARCH0001");
        }
        for (int i = 0; i < nameList.size(); i++) {
            Item c = contentList.get(i);
            // A base64 item is used as is; any other item is stored as the UTF-8 bytes of its
            // string value, so "é" becomes two bytes.
            Base64BinaryValue content = c instanceof Base64BinaryValue ? (Base64BinaryValue) c
                    : new Base64BinaryValue(c.getStringValue().getBytes(StandardCharsets.UTF_8));
            Entry e = new Entry(nameList.get(i), content);
            // An existing member keeps its position and gets the new content; a new name is
            // appended at the end.
            int at = entries.indexOf(e);
            if (at < 0) {
                entries.add(e);
            } else {
                entries.set(at, new Entry(entries.get(at), content));
            }
        }
        return entries;
    }

    private static List<String> strings(Sequence names) throws XPathException {
        List<String> result = new ArrayList<>();
        SequenceIterator iter = names.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item.getStringValue());
        }
        return result;
    }

    private static List<Entry> read(Base64BinaryValue archive) throws XPathException {
        List<Entry> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive.getBinaryValue()))) {
            for (ZipEntry ze; (ze = in.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current member, because ZipInputStream
                // reports end of stream there.
                Entry e = new Entry(ze.getName(), new Base64BinaryValue(in.readAllBytes()));
                // Any method other than STORED is recorded as DEFLATE, so write re-encodes such a
                // member with deflate.
                e.setCompression(ze.getMethod() == ZipEntry.STORED ? CompressionType.STORED : CompressionType.DEFLATE);
                entries.add(e);
            }
        } catch (IOException e) {
            throw new XPathException("Cannot read archive: " + e.getMessage(), "ARCH9999");
        }
        return entries;
    }

    private static Base64BinaryValue write(List<Entry> entries) throws XPathException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Entry e : entries) {
                ZipEntry ze = new ZipEntry(e.name);
                // Directories and members with no content are written with zero bytes.
                byte[] data = e.isDir() || e.content == null ? new byte[0] : e.content.getBinaryValue();
                // A STORED member must have its size and CRC-32 set before putNextEntry, or
                // ZipOutputStream throws; for deflated members the stream computes these itself.
                if (e.compression == CompressionType.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(data.length);
                    ze.setCrc(crc.getValue());
                }
                out.putNextEntry(ze);
                out.write(data);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new XPathException("Cannot write archive: " + e.getMessage(), "ARCH9999");
        }
        // The bytes are taken only after try-with-resources has closed the ZipOutputStream, which
        // writes the central directory; taking them inside the block would give an incomplete
        // archive.
        return new Base64BinaryValue(bytes.toByteArray());
    }
}
