/*
 * Calls the arch: extension functions (create, update, delete, entries, extract-text,
 * extract-binary) on in-memory ZIP archives held as xs:base64Binary. Each function is looked up by
 * name and arity through the configuration's "java" extension binder and called with a shared
 * context. The tests check that entries round-trip, that rewriting keeps existing entries in place
 * and appends new ones, and that errors are raised for missing or mismatched input. The last test
 * builds a ZIP directly with java.util.zip to check that entry compression methods survive an
 * update.
 */
package com.welromex.functions.extfn.EXPathArchive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class ArchiveTest {

    private final ProfessionalConfiguration config = new ProfessionalConfiguration();
    private final XPathContext context = new Controller(config).newXPathContext();

    /**
     * The arity is the number of arguments, so each call must pass exactly the parameters of the
     * wanted overload.
     */
    private Sequence call(String name, Sequence... args) throws XPathException {
        SymbolicName.F fn = new SymbolicName.F(new StructuredQName("arch", Archive.NAMESPACE, name), args.length);
        return config.getExtensionBinder("java").getFunctionItem(fn, null).call(context, args);
    }

    /**
     * Casts the result of functions that return a new archive.
     */
    private Base64BinaryValue zip(String name, Sequence... args) throws XPathException {
        return (Base64BinaryValue) call(name, args);
    }

    private static Sequence seq(Item... items) {
        return new SequenceExtent.Of<>(items);
    }

    private static List<String> strings(Sequence seq) throws XPathException {
        List<String> out = new ArrayList<>();
        SequenceIterator iter = seq.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            out.add(item.getStringValue());
        }
        return out;
    }

    /**
     * entries returns one map per entry, and the "name" key of each map is read here.
     */
    private List<String> names(Base64BinaryValue archive) throws XPathException {
        List<String> out = new ArrayList<>();
        SequenceIterator iter = call("entries", archive).iterate();
        for (Item map; (map = iter.next()) != null; ) {
            out.add(((MapItem) map).get(new StringValue("name")).getStringValue());
        }
        return out;
    }

    @Test
    void entriesAreWrittenAndReadBack() throws XPathException {
        // Names and contents are paired by position: a non-ASCII string and three raw bytes.
        Base64BinaryValue zip = zip("create", seq(new StringValue("a.txt"), new StringValue("dir/b.bin")),
                seq(new StringValue("Grüße"), new Base64BinaryValue(new byte[]{1, 2, 3})));
        assertEquals(List.of("a.txt", "dir/b.bin"), names(zip));
        // Extracting with UTF-8 gives back the original string, umlauts and sharp s included.
        assertEquals(List.of("Grüße"), strings(call("extract-text", zip, seq(new StringValue("a.txt")), new StringValue("UTF-8"))));
        assertEquals(new Base64BinaryValue(new byte[]{1, 2, 3}),
                call("extract-binary", zip, seq(new StringValue("dir/b.bin"))).head());

        // a.txt is replaced and c.txt is added.
        Base64BinaryValue updated = zip("update", zip, seq(new StringValue("a.txt"), new StringValue("c.txt")),
                seq(new StringValue("new"), new StringValue("added")));
        // The replaced entry keeps its position and the new one is appended.
        assertEquals(List.of("a.txt", "dir/b.bin", "c.txt"), names(updated));
        // Texts come back in the order the names were requested, c.txt first, not in archive
        // order.
        assertEquals(List.of("added", "new"),
                strings(call("extract-text", updated, seq(new StringValue("c.txt"), new StringValue("a.txt")), new StringValue("UTF-8"))));
        // Deleting two entries leaves only the binary one.
        assertEquals(List.of("dir/b.bin"), names(zip("delete", updated, seq(new StringValue("a.txt"), new StringValue("c.txt")))));
    }

    @Test
    void missingEntriesAndUnevenArgumentsAreRejected() throws XPathException {
        Base64BinaryValue zip = zip("create", seq(new StringValue("a.txt")), seq(new StringValue("x")));
        // Asking for a name that is not in the archive raises ARCH0001.
        assertEquals("ARCH0001", assertThrows(XPathException.class,
                () -> call("extract-binary", zip, seq(new StringValue("b.txt")))).getErrorCodeLocalPart());
        // Two names paired with one content are rejected.
        assertThrows(XPathException.class, () -> call("create", seq(new StringValue("a"), new StringValue("b")), seq(new StringValue("x"))));
    }

    @Test
    void storedEntriesKeepTheirMethodWhenTheArchiveIsRewritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = "stored".getBytes(StandardCharsets.UTF_8);
        // Writes a one-entry ZIP by hand. A STORED entry needs its size and CRC set before
        // putNextEntry, because ZipOutputStream does not compute them for uncompressed entries.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry ze = new ZipEntry("s.txt");
            CRC32 crc = new CRC32();
            crc.update(data);
            ze.setMethod(ZipEntry.STORED);
            ze.setSize(data.length);
            ze.setCrc(crc.getValue());
            out.putNextEntry(ze);
            out.write(data);
        }
        // Rewrites the archive through update, adding d.txt.
        Base64BinaryValue rewritten = zip("update", new Base64BinaryValue(bytes.toByteArray()),
                seq(new StringValue("d.txt")), seq(new StringValue("deflated")));
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(rewritten.getBinaryValue()))) {
            // The original entry is still STORED with unchanged data, and the added entry is
            // DEFLATED.
            assertEquals(ZipEntry.STORED, in.getNextEntry().getMethod());
            assertEquals("stored", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(ZipEntry.DEFLATED, in.getNextEntry().getMethod());
        }
    }
}
