/*
 * Exercises the file functions against a fresh JUnit temporary directory. Each call passes an
 * absolute path string built under that directory. Results are read back either through other file
 * functions or directly with java.nio, so each write is checked independently of the module's own
 * readers. Cases cover writing, appending and reading text, writing binary at an offset, listing
 * with a recursive glob filter, moving, and deleting with and without recursion.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

class EXPathFileFunctionSetTest {

    /**
     * JUnit supplies a new directory for each test method, so files from one test never reach
     * another.
     */
    @TempDir
    Path dir;

    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    private Sequence call(String name, Sequence... args) throws XPathException {
        return EXPathFileFunctionSet.getInstance().makeFunction(name, args.length).call(context, args);
    }

    private StringValue path(String relative) {
        return new StringValue(dir.resolve(relative).toString());
    }

    /**
     * Drains the iterator until next() returns null and keeps each item's string value.
     */
    private static List<String> strings(Sequence seq) throws XPathException {
        List<String> out = new ArrayList<>();
        SequenceIterator iter = seq.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            out.add(item.getStringValue());
        }
        return out;
    }

    private static String errorCode(EXPathBinaryFunctionSetTest.Executable e) {
        return assertThrows(XPathException.class, e::run).getErrorCodeLocalPart();
    }

    @Test
    void textIsWrittenAppendedAndReadBack() throws XPathException {
        call("write-text", path("a.txt"), new StringValue("one\n"));
        // The appended text is plain ASCII, so ISO-8859-1 writes the same bytes the default
        // encoding would.
        call("append-text", path("a.txt"), new StringValue("zwei\n"), new StringValue("ISO-8859-1"));
        // Lines are split at the newlines, and the trailing newline does not produce an empty last
        // line.
        assertEquals(List.of("one", "zwei"), strings(call("read-text-lines", path("a.txt"), new StringValue("ISO-8859-1"))));
        assertEquals("one\nzwei\n", call("read-text", path("a.txt")).head().getStringValue());
        // "one\n" is 4 bytes and "zwei\n" is 5, so the size is 9.
        assertEquals(9, Long.parseLong(call("size", path("a.txt")).head().getStringValue()));
        assertEquals(BooleanValue.TRUE, call("exists", path("a.txt")));
        assertEquals("not-found", errorCode(() -> call("read-text", path("missing.txt"))));
        assertEquals("unknown-encoding", errorCode(() -> call("write-text", path("b.txt"), new StringValue("x"), new StringValue("no-such"))));
    }

    @Test
    void binaryWrittenAtOffsetZeroOverwritesOnlyItsOwnBytes() throws Exception {
        Files.write(dir.resolve("b.bin"), new byte[]{1, 2, 3, 4, 5});
        // Writing at offset 0 patches the existing file instead of replacing it.
        call("write-binary", path("b.bin"), new Base64BinaryValue(new byte[]{9, 9}), new Int64Value(0));
        // The bytes after the two written ones survive, so the write does not truncate the file.
        assertArrayEquals(new byte[]{9, 9, 3, 4, 5}, Files.readAllBytes(dir.resolve("b.bin")));
        Files.write(dir.resolve("e.bin"), new byte[0]);
        // In an empty file, offset 0 is also the end, and the write extends the file to one byte.
        call("write-binary", path("e.bin"), new Base64BinaryValue(new byte[]{7}), new Int64Value(0));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(dir.resolve("e.bin")));
    }

    @Test
    void directoriesAreListedFilteredMovedAndDeleted() throws Exception {
        // Both sub and sub/deeper are created in one call.
        call("create-dir", path("sub/deeper"));
        Files.writeString(dir.resolve("sub/x.xml"), "<x/>");
        Files.writeString(dir.resolve("sub/deeper/y.xml"), "<y/>");
        Files.writeString(dir.resolve("sub/z.txt"), "z");
        // With recursion and the *.xml pattern, z.txt is left out and the nested file is reported
        // relative to sub, joined with the platform separator.
        List<String> all = strings(call("list", path("sub"), BooleanValue.TRUE, new StringValue("*.xml")));
        // The order of the listing is not relied on, so it is sorted before comparing.
        all.sort(null);
        assertEquals(List.of("deeper" + File.separator + "y.xml", "x.xml"), all);
        // Without recursion the entries are x.xml, z.txt and the directory deeper.
        assertEquals(3, strings(call("list", path("sub"))).size());

        // The target is an existing directory, so the file ends up inside it under its own name.
        call("move", path("sub/z.txt"), path("sub/deeper"));
        assertTrue(Files.exists(dir.resolve("sub/deeper/z.txt")));
        // Without the recursive flag, deleting a non-empty directory fails with is-dir.
        assertEquals("is-dir", errorCode(() -> call("delete", path("sub"))));
        call("delete", path("sub"), BooleanValue.TRUE);
        assertFalse(Files.exists(dir.resolve("sub")));
    }
}
