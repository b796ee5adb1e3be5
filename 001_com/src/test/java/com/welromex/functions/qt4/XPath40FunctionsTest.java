/*
 * Calls XPath and XSLT 4.0 functions through the XSLT 4.0 function registry, using small helpers
 * that build sequences, maps and single-argument function items. It also checks that the use-when
 * registry offers the 4.0 functions only at version 40. Most cases compare the string values of
 * the result items. A stub node type with a fixed document order serves the transitive-closure
 * test, and an anonymous node supplies in-scope namespaces. The build-uri checks include repeated
 * calls on one function instance to show that no option carries over between calls.
 */
package com.welromex.functions.qt4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.welromex.functions.registry.UseWhen40FunctionSet;
import com.welromex.functions.registry.XSLT40FunctionSet;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class XPath40FunctionsTest {

    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    private Sequence call(String name, Sequence... args) throws XPathException {
        return XSLT40FunctionSet.getInstance().makeFunction(name, args.length).call(context, args);
    }

    /**
     * An Item is kept as is, an Integer becomes an xs:integer, and anything else is cast to
     * String, so any other type throws ClassCastException.
     */
    private static GroundedValue seq(Object... values) {
        List<Item> items = new ArrayList<>();
        for (Object v : values) {
            items.add(v instanceof Item ? (Item) v : v instanceof Integer
                    ? new Int64Value((Integer) v) : new StringValue((String) v));
        }
        return new SequenceExtent.Of<>(items);
    }

    private static List<String> strings(Sequence s) throws XPathException {
        List<String> out = new ArrayList<>();
        for (Item it : s.materialize().asIterable()) {
            out.add(it.getStringValue());
        }
        return out;
    }

    /**
     * The function item passes only the first item of its first argument to the Java function and
     * ignores any other arguments.
     */
    private static FunctionItem fn(Function<Item, Sequence> body) {
        return (ctx, args) -> body.apply(args[0].head());
    }

    /**
     * Arguments alternate key and value, so an odd count throws. A GroundedValue value is kept and
     * any other value is taken as a string.
     */
    private static HashTrieMap map(Object... keysAndValues) {
        HashTrieMap map = new HashTrieMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            map.initialPut(new StringValue((String) keysAndValues[i]),
                    v instanceof GroundedValue ? (GroundedValue) v : new StringValue((String) v));
        }
        return map;
    }

    @Test
    void registryJoinsTheXPath40Functions() throws XPathException {
        assertNotNull(XSLT40FunctionSet.getInstance().makeFunction("items-at", 2));
        // The use-when registry is chosen by version number, and only version 40 offers
        // intersperse.
        assertNotNull(UseWhen40FunctionSet.getInstance(40).makeFunction("intersperse", 2));
        assertNull(UseWhen40FunctionSet.getInstance(31).makeFunction("intersperse", 2));
    }

    @Test
    void itemsAtSelectsByPositionInTheOrderGiven() throws XPathException {
        GroundedValue input = seq("a", "b", "c", "d");
        // Positions are used in the order given, duplicates repeat the item, and positions 9 and 0
        // fall outside the four items and are dropped.
        assertEquals(List.of("c", "a", "c"), strings(call("items-at", input, seq(3, 1, 3, 9, 0))));
        // An IntegerRange from 2 to 3 selects b and c.
        assertEquals(List.of("b", "c"), strings(call("items-at", input, new IntegerRange(2, 1, 3))));
        // The range starts at 0, and position 0 yields nothing.
        assertEquals(List.of("a", "b"), strings(call("items-at", input, new IntegerRange(0, 1, 2))));
        assertEquals(List.of(), strings(call("items-at", seq(), seq(1))));
    }

    @Test
    void indexWhereGivesPositionsOfMatches() throws XPathException {
        FunctionItem isB = fn(it -> BooleanValue.get(it.getStringValue().equals("b")));
        // Positions are 1-based: b is at 2 and at 4.
        assertEquals(List.of("2", "4"), strings(call("index-where", seq("a", "b", "c", "b"), isB)));
        // A predicate that returns the empty sequence counts as false.
        FunctionItem empty = fn(it -> seq());
        assertEquals(List.of(), strings(call("index-where", seq("a"), empty)));
    }

    @Test
    void intersperseInsertsTheSeparatorBetweenItems() throws XPathException {
        // The whole separator sequence goes between each adjacent pair, never before the first
        // item or after the last.
        assertEquals(List.of("a", "x", "y", "b", "x", "y", "c"),
                strings(call("intersperse", seq("a", "b", "c"), seq("x", "y"))));
        assertEquals(List.of("a"), strings(call("intersperse", seq("a"), seq("x"))));
        assertEquals(List.of(), strings(call("intersperse", seq(), seq("x"))));
    }

    @Test
    void allDifferentAllEqualAndDuplicateValuesCompareValues() throws XPathException {
        // The integer 1 and the string "1" are not equal as values.
        assertEquals(BooleanValue.TRUE, call("all-different", seq(1, "1", 2)));
        // The integer 1 and the double 1.0 compare equal, so the values are not all different.
        assertEquals(BooleanValue.FALSE, call("all-different", seq(1, 2, new DoubleValue(1.0))));
        assertEquals(BooleanValue.TRUE, call("all-different", seq()));
        assertEquals(BooleanValue.TRUE, call("all-equal", seq("a", "a")));
        assertEquals(BooleanValue.TRUE, call("all-equal", seq()));
        // Codepoint comparison is case-sensitive, so "a" and "A" differ.
        assertEquals(BooleanValue.FALSE, call("all-equal", seq("a", "A")));
        // 1 occurs three times but is reported once, and the duplicates come out in the order of
        // their first repetition: 1, then b.
        assertEquals(List.of("1", "b"), strings(call("duplicate-values", seq(1, "b", 1, 1, "c", "b"))));
    }

    @Test
    void charResolvesNamesNumbersAndEscapes() throws XPathException {
        // #x41 is hexadecimal 0x41, which is 65, the same code point as the decimal form on the
        // next line.
        assertEquals("A", call("char", seq("#x41")).head().getStringValue());
        assertEquals("A", call("char", seq("#65")).head().getStringValue());
        assertEquals("\t", call("char", seq("\\t")).head().getStringValue());
        assertEquals("&", call("char", seq("amp")).head().getStringValue());
        assertEquals("\n", call("char", seq("NewLine")).head().getStringValue());
        // Every failure uses FOCH0005: an unknown backslash escape, a surrogate code point, bad
        // hex digits, an empty name and an unknown entity name.
        for (String bad : Arrays.asList("\\q", "#xD800", "#xZZ", "", "no-such-entity")) {
            XPathException e = assertThrows(XPathException.class, () -> call("char", seq(bad)), bad);
            assertEquals("FOCH0005", e.getErrorCodeLocalPart());
        }
    }

    @Test
    void buildUriAssemblesAndEncodesTheParts() throws XPathException {
        // The empty first segment gives the leading slash. q has two values and so repeats, and k
        // has no values and so appears without '='.
        HashTrieMap parts = map("scheme", "https", "host", "example.com", "port", "443",
                "path-segments", seq("", "a b", "c/d"),
                "query-parameters", map("q", seq("1", "2"), "k", seq()), "fragment", "f g");
        // Port 443 is dropped as the https default, and the slash inside "c/d" and the spaces are
        // percent-encoded.
        assertEquals("https://example.com/a%20b/c%2Fd?q=1&q=2&k#f%20g",
                call("build-uri", parts, map("omit-default-ports", BooleanValue.TRUE)).head().getStringValue());
        // The userinfo is left out because deprecated features are not allowed, while the
        // non-default port 8080 stays.
        assertEquals("http://host:8080/x?a=b",
                call("build-uri", map("scheme", "http", "userinfo", "u:pw", "host", "host", "port", "8080",
                        "path", "/x", "query", "a=b")).head().getStringValue());
        // Allowing deprecated features puts the userinfo back as "u:pw@".
        assertEquals("http://u:pw@h",
                call("build-uri", map("scheme", "http", "userinfo", "u:pw", "host", "h"),
                        map("allow-deprecated-features", BooleanValue.TRUE)).head().getStringValue());
        // The mailto scheme gets no "//" after the colon.
        assertEquals("mailto:a@b.c", call("build-uri", map("scheme", "mailto", "path", "a@b.c")).head().getStringValue());
        // A path separator of "//" is rejected with FOXX0000.
        XPathException e = assertThrows(XPathException.class,
                () -> call("build-uri", map("path", "x"), map("path-separator", "//")));
        assertEquals("FOXX0000", e.getErrorCodeLocalPart());
    }

    @Test
    void buildUriKeepsNothingFromAnEarlierCall() throws XPathException {
        // One function instance is reused so that any state left over from an earlier call would
        // show up.
        SystemFunction buildUri = XSLT40FunctionSet.getInstance().makeFunction("build-uri", 2);
        HashTrieMap segments = map("path-segments", seq("a", "b"));
        assertEquals("a;b", buildUri.call(context, new Sequence[]{segments, map("path-separator", ";")})
                .head().getStringValue());
        // After a call with ";", an empty options map gives the default "/" again.
        assertEquals("a/b", buildUri.call(context, new Sequence[]{segments, map()}).head().getStringValue());
        buildUri.call(context, new Sequence[]{map("scheme", "mailto", "path", "a@b.c"), map()});
        // The mailto call just before must not suppress the "//" for http.
        assertEquals("http://h", buildUri.call(context, new Sequence[]{map("scheme", "http", "host", "h"), map()})
                .head().getStringValue());
    }

    @Test
    void decodeFromUriDecodesEscapesAndReplacesBadOnes() throws XPathException {
        // "+" decodes to a space and %C3%A9 as UTF-8 to é. An invalid escape, %00, an invalid
        // UTF-8 octet and a truncated escape each become U+FFFD.
        Map<String, String> cases = Map.of(
                "a+b%20c%C3%A9", "a b c\u00e9",
                "%zz!", "\uFFFD!",
                "%00", "\uFFFD",
                "%FF", "\uFFFD",
                "a%4", "a\uFFFD",
                "", "");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            assertEquals(c.getValue(), call("decode-from-uri", seq(c.getKey())).head().getStringValue(), c.getKey());
        }
        // An empty sequence argument gives a zero-length string, not an empty result.
        assertEquals("", call("decode-from-uri", seq()).head().getStringValue());
    }

    /**
     * Document order comes only from the order field through compareOrder, and next lists the
     * nodes one step reaches.
     */
    private static final class Node implements NodeInfo {
        final int order;
        final List<Node> next = new ArrayList<>();

        Node(int order) {
            this.order = order;
        }

        @Override
        public int compareOrder(NodeInfo other) {
            return Integer.compare(order, ((Node) other).order);
        }
    }

    @Test
    void transitiveClosureFindsAllReachableNodesInDocumentOrder() throws XPathException {
        Node n1 = new Node(1);
        Node n2 = new Node(2);
        Node n3 = new Node(3);
        Node n4 = new Node(4);
        // The edges are 1→3, 3→2, 3→1 and 4→2, so 1 and 3 form a cycle.
        n1.next.add(n3);
        n3.next.add(n2);
        n3.next.add(n1);
        n4.next.add(n2);
        FunctionItem step = fn(it -> new SequenceExtent.Of<>(((Node) it).next));
        // Starting from n1, the closure reaches 3, then 2 and, through the cycle, n1 itself, and
        // returns them in order 1, 2, 3.
        assertEquals(List.of(n1, n2, n3), call("transitive-closure", n1, step).materialize().asList());
        // n4 reaches only n2; the start node is included only when a step leads back to it.
        assertEquals(List.of(n2), call("transitive-closure", n4, step).materialize().asList());
        assertEquals(List.of(), call("transitive-closure", n2, step).materialize().asList());
        assertEquals(List.of(), call("transitive-closure", seq(), step).materialize().asList());
    }

    private static long num(Item it) {
        return ((Int64Value) it).longValue();
    }

    @Test
    void itemsBeforeUntilFromAfterSplitAtTheFirstMatch() throws XPathException {
        // The first item equal to 2 is at position 2, and the later 2 plays no part in the split.
        GroundedValue in = seq(1, 2, 3, 2, 1);
        FunctionItem isTwo = fn(it -> BooleanValue.get(num(it) == 2));
        assertEquals(List.of("1"), strings(call("items-before", in, isTwo)));
        // items-until keeps the matching item, where items-before stops just before it.
        assertEquals(List.of("1", "2"), strings(call("items-until", in, isTwo)));
        assertEquals(List.of("2", "3", "2", "1"), strings(call("items-from", in, isTwo)));
        assertEquals(List.of("3", "2", "1"), strings(call("items-after", in, isTwo)));
        FunctionItem never = fn(it -> BooleanValue.FALSE);
        // With no match, items-from is empty and items-before returns all five items.
        assertEquals(List.of(), strings(call("items-from", in, never)));
        assertEquals(5, strings(call("items-before", in, never)).size());
    }

    @Test
    void footTrunkAndVoid() throws XPathException {
        assertEquals(List.of("c"), strings(call("foot", seq("a", "b", "c"))));
        assertEquals(List.of(), strings(call("foot", seq())));
        assertEquals(List.of("a", "b"), strings(call("trunk", seq("a", "b", "c"))));
        // With a single item, trunk drops it and returns nothing.
        assertEquals(List.of(), strings(call("trunk", seq("a"))));
        assertEquals(List.of(), strings(call("void", seq("a"))));
    }

    @Test
    void everySomeAndIterateWhileApplyTheirFunctions() throws XPathException {
        FunctionItem positive = fn(it -> BooleanValue.get(num(it) > 0));
        assertEquals(BooleanValue.TRUE, call("every", seq(1, 2), positive));
        assertEquals(BooleanValue.FALSE, call("every", seq(1, -2, 3), positive));
        // every is true for an empty input, and some is false for one.
        assertEquals(BooleanValue.TRUE, call("every", seq(), positive));
        assertEquals(BooleanValue.TRUE, call("some", seq(-1, 2), positive));
        assertEquals(BooleanValue.FALSE, call("some", seq(), positive));
        FunctionItem below100 = fn(it -> BooleanValue.get(num(it) < 100));
        FunctionItem twice = fn(it -> new Int64Value(2 * num(it)));
        // Starting at 1 the value doubles while it is below 100: 1, 2, 4, …, 64, 128, and 128 is
        // returned as the first value that fails.
        assertEquals(List.of("128"), strings(call("iterate-while", seq(1), below100, twice)));
        // 500 already fails the test, so it is returned unchanged.
        assertEquals(List.of("500"), strings(call("iterate-while", seq(500), below100, twice)));
    }

    @Test
    void highestAndLowestKeepEveryItemWithTheExtremeKey() throws XPathException {
        StringValue cp = new StringValue(NamespaceConstant.CODEPOINT_COLLATION_URI);
        FunctionItem length = fn(it -> new Int64Value(it.getStringValue().length()));
        // The key lengths are 2, 1, 2, 3 and 1.
        GroundedValue words = seq("bb", "a", "cc", "ddd", "e");
        assertEquals(List.of("ddd"), strings(call("highest", words, cp, length)));
        // Both items with the lowest key of 1 are kept, in input order.
        assertEquals(List.of("a", "e"), strings(call("lowest", words, cp, length)));
        FunctionItem untyped = fn(it -> new StringValue(it.getStringValue(), BuiltInAtomicType.UNTYPED_ATOMIC));
        // Untyped keys are compared as numbers, so 10 beats 9, and the NaN key does not win.
        assertEquals(List.of("10"), strings(call("highest", seq("9", "10", "NaN"), cp, untyped)));
        assertEquals("FORG0001", assertThrows(XPathException.class,
                () -> call("highest", seq("x"), cp, untyped)).getErrorCodeLocalPart());
        FunctionItem qname = fn(it -> new QNameValue(new StructuredQName("", "", "q")));
        // QName keys have no ordering, which gives FORG0006.
        assertEquals("FORG0006", assertThrows(XPathException.class,
                () -> call("lowest", seq("x"), cp, qname)).getErrorCodeLocalPart());
        assertEquals("FOCH0002", assertThrows(XPathException.class,
                () -> call("highest", words, new StringValue("urn:none"), length)).getErrorCodeLocalPart());
    }

    @Test
    void inScopeNamespacesAddsTheXmlPrefixAndTypesThePrefixes() throws XPathException {
        // The stub node declares a default namespace and the prefix p.
        NodeInfo element = new NodeInfo() {
            @Override
            public NamespaceMap getAllNamespaces() {
                return new NamespaceMap(List.of(new NamespaceBinding("", NamespaceUri.of("urn:d")),
                        new NamespaceBinding("p", NamespaceUri.of("urn:p"))));
            }
        };
        MapItem result = (MapItem) call("in-scope-namespaces", element);
        // The xml prefix is added to the two declared bindings, giving three entries.
        assertEquals(3, result.size());
        assertEquals(NamespaceConstant.XML, result.get(new StringValue("xml")).getStringValue());
        assertEquals("urn:d", result.get(new StringValue("")).getStringValue());
        for (KeyValuePair pair : result.keyValuePairs()) {
            // The empty default prefix is typed xs:string and every other prefix xs:NCName.
            assertEquals(pair.key.getStringValue().isEmpty() ? BuiltInAtomicType.STRING : BuiltInAtomicType.NCNAME,
                    pair.key.getItemType());
        }
        // A node that overrides nothing gives a result of length zero, with no xml entry added.
        assertEquals(0, call("in-scope-namespaces", new NodeInfo() {
        }).materialize().getLength());
    }
}
