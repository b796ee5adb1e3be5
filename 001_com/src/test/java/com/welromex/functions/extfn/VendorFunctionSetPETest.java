/*
 * Covers the vendor extension functions, each looked up by name and arity and called with Saxon
 * values. Results are read as strings, items or map entries. Cases cover NCName escaping
 * round-trips, truncating decimal division, empty input to the source-location functions, grouping
 * by a start predicate, searching nested maps and walking back through their pedigree, taking URIs
 * apart, parsing EQNames, and splitting a string into characters.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class VendorFunctionSetPETest {

    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    private Sequence call(String name, Sequence... args) throws XPathException {
        return VendorFunctionSetPE.getInstance().makeFunction(name, args.length).call(context, args);
    }

    /**
     * Takes the string value of the first result item; an empty result would make head() return
     * null.
     */
    private String string(String name, Sequence... args) throws XPathException {
        return call(name, args).head().getStringValue();
    }

    /**
     * Builds the decimal from its string form, so the digits and the scale are exact.
     */
    private static BigDecimalValue dec(String s) {
        return new BigDecimalValue(new java.math.BigDecimal(s));
    }

    private static List<Item> items(Sequence seq) throws XPathException {
        List<Item> out = new ArrayList<>();
        SequenceIterator iter = seq.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            out.add(item);
        }
        return out;
    }

    /**
     * Looks up a string key in a map item and returns its string value, or null when the key is
     * absent.
     */
    private static String key(Item map, String key) throws XPathException {
        GroundedValue v = ((MapItem) map).get(new StringValue(key));
        return v == null ? null : v.getStringValue();
    }

    @Test
    void ncNamesAreEscapedAndUnescaped() throws XPathException {
        // The space becomes _20_, from its code point in hex, and the literal underscore is
        // doubled to __.
        assertEquals("a_20_b__c", string("escape-NCName", new StringValue("a b_c")));
        // A digit cannot start an NCName, so the leading 1 is escaped as _31_.
        assertEquals("_31_x", string("escape-NCName", new StringValue("1x")));
        // The empty string, which is not an NCName, is escaped to a single underscore.
        assertEquals("_", string("escape-NCName", new StringValue("")));
        // Whatever the escaping, unescape-NCName must restore each of these strings exactly,
        // including the non-ASCII one.
        for (String s : new String[]{"a b_c", "1x", "", "x\u00e9-\u4e2d"}) {
            assertEquals(s, string("unescape-NCName", call("escape-NCName", new StringValue(s))));
        }
        // "1a" cannot come from escape-NCName because it starts with a digit, so it is rejected
        // with FORG0001.
        assertEquals("FORG0001", assertThrows(XPathException.class,
                () -> call("unescape-NCName", new StringValue("1a"))).getErrorCodeLocalPart());
        // "zz" is not hexadecimal, so the escape cannot be decoded.
        assertThrows(XPathException.class, () -> call("unescape-NCName", new StringValue("a_zz_")));
    }

    @Test
    void decimalDivideTruncatesToThePrecision() throws XPathException {
        // 10/3 is 3.333…, cut to two places without rounding.
        assertEquals("3.33", string("decimal-divide", dec("10"), dec("3"), new Int64Value(2)));
        // -2/3 is -0.6666…; truncation toward zero gives -0.666, where rounding would give -0.667.
        assertEquals("-0.666", string("decimal-divide", dec("-2"), dec("3"), new Int64Value(3)));
        // 9/2 is 4.5, and precision 0 keeps only the integer part, 4.
        assertEquals("4", string("decimal-divide", dec("9"), dec("2"), new Int64Value(0)));
        assertNull(call("decimal-divide", SequenceExtent.makeSequenceExtent(List.of()), dec("3"), new Int64Value(2)).head());
        // A divisor written as 0.0 still counts as zero.
        assertEquals("FOAR0001", assertThrows(XPathException.class,
                () -> call("decimal-divide", dec("1"), dec("0.0"), new Int64Value(2))).getErrorCodeLocalPart());
    }

    @Test
    void anEmptyArgumentGivesAnEmptyResult() throws XPathException {
        for (String f : new String[]{"column-number", "line-number", "system-id", "query"}) {
            assertEquals(List.of(), items(call(f, EmptySequence.getInstance())), f);
        }
    }

    @Test
    void groupsStartWhereThePredicateHolds() throws XPathException {
        // The predicate holds for strings that begin with '#', and each such item opens a new
        // group.
        FunctionItem isHeading = (c, a) -> BooleanValue.get(a[0].head().getStringValue().startsWith("#"));
        Sequence input = new SequenceExtent.Of<>(List.of(new StringValue("#a"), new StringValue("x"),
                new StringValue("#b"), new StringValue("#c"), new StringValue("y")));
        List<String> groups = new ArrayList<>();
        // Each group comes back as an array, recorded here as its length and its first member.
        for (Item g : items(call("group-starting", input, isHeading))) {
            groups.add(((ArrayItem) g).arrayLength() + ":" + ((ArrayItem) g).get(0).getStringValue());
        }
        // #a takes x with it, #b stands alone because #c opens the next group, and #c takes y.
        assertEquals(List.of("2:#a", "1:#b", "2:#c"), groups);
    }

    @Test
    void mapSearchReportsWhereEachHitSits() throws XPathException {
        DictionaryMap inner = new DictionaryMap();
        inner.initialPut("id", new StringValue("x1"));
        DictionaryMap outer = new DictionaryMap();
        outer.initialPut("child", inner);
        outer.initialPut("id", new StringValue("x0"));
        // Both the outer "id" and the one inside "child" are found, giving two hits.
        List<Item> hits = items(call("map-search", outer, new StringValue("id")));
        assertEquals(2, hits.size());
        // Each hit is a map whose "map" entry holds the map in which the key was found; the second
        // hit is the inner map.
        Item innerHit = ((MapItem) hits.get(1)).get(new StringValue("map")).head();
        // The pedigree of the inner map names the key it sits under, "child", and the map that
        // contains it.
        Item pedigree = call("pedigree", innerHit).head();
        assertEquals("child", key(pedigree, "key"));
        Item container = ((MapItem) pedigree).get(new StringValue("container")).head();
        assertEquals("x0", key(container, "id"));
        // The outer map has no container, so its pedigree is an empty map.
        assertEquals(0, ((MapItem) call("pedigree", container).head()).size());
        // A value that is not a map comes back unchanged.
        assertEquals(new StringValue("s"), call("with-pedigree", new StringValue("s")));
    }

    @Test
    void urisAreTakenApart() throws XPathException {
        // The URI carries userinfo, a port, a percent-encoded path, a query with a valueless b,
        // and a fragment.
        Item parts = call("analyze-uri", new StringValue("http://u@h.example:8080/p%20q?a=1&b#f")).head();
        assertEquals("true", key(parts, "isValid"));
        assertEquals("8080", key(parts, "port"));
        // "path" holds the decoded form and "rawPath" the form as written.
        assertEquals("/p q", key(parts, "path"));
        assertEquals("/p%20q", key(parts, "rawPath"));
        assertEquals("1", ((MapItem) ((MapItem) parts).get(new StringValue("queryParams"))).get(new StringValue("a")).getStringValue());
        assertEquals("f", key(parts, "fragment"));
        // The space makes "a b" unparseable, so only isValid is reported and keys such as path are
        // absent.
        Item bad = call("analyze-uri", new StringValue("a b")).head();
        assertEquals("false", key(bad, "isValid"));
        assertNull(key(bad, "path"));
    }

    @Test
    void eqNamesAndCharactersAreSplit() throws XPathException {
        assertEquals("Q{urn:x}local", ((net.sf.saxon.value.QNameValue) call("EQName", new StringValue("Q{urn:x}local")))
                .getStructuredQName().getEQName());
        // A name without braces is taken as having no namespace.
        assertEquals("Q{}plain", ((net.sf.saxon.value.QNameValue) call("EQName", new StringValue("plain")))
                .getStructuredQName().getEQName());
        // A local part starting with a digit is not a valid NCName.
        assertThrows(XPathException.class, () -> call("EQName", new StringValue("Q{urn:x}1bad")));
        // Splitting works on code points, so a surrogate pair stays together as one item.
        assertEquals(List.of("a", "\uD83D\uDE00", "b"),
                items(call("characters", new StringValue("a\uD83D\uDE00b"))).stream().map(Item::getStringValue).toList());
    }
}
