/*
 * Parses a namespace-aware DOM from a fixed string, wraps it with the Domino tree model, and walks
 * it along each XPath axis. Each visited node is turned into a short label for comparison. The
 * tests also cover document-order comparison and ancestor checks. Fields are initialised in
 * declaration order, so config must exist before wrap runs, and r, x and z are then found from
 * doc.
 */
package com.welromex.ee.domino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class DominoNodeTest {

    /**
     * The sample mixes a default and a prefixed namespace, puts a CDATA section between text, and
     * places comments both inside and between elements. Adjacent text and CDATA must show up as
     * one text node, abc.
     */
    private static final String XML = "<r xmlns='urn:d' xmlns:p='urn:p' a='1'>"
            + "<x>a<![CDATA[b]]>c<!--m--></x><!--k--><p:y id='7'><z/>t</p:y></r>";

    private final Configuration config = new Configuration();
    private final DominoNode doc = wrap(XML);
    private final DominoNode r = first(doc, AxisInfo.CHILD, Type.ELEMENT);
    private final DominoNode x = first(r, AxisInfo.CHILD, Type.ELEMENT);
    /**
     * z is in the default namespace urn:d, so the name test needs that URI, not the empty one.
     */
    private final DominoNode z = first(doc, AxisInfo.DESCENDANT,
            new NameTest(Type.ELEMENT, NamespaceUri.of("urn:d"), "z", config.getNamePool()));

    @Test
    void walksTheAxesOfTheIndexedDom() {
        // The child axis includes the comment but not attributes.
        assertEquals(List.of("x", "!k", "p:y"), axis(r, AxisInfo.CHILD, Type.NODE));
        assertEquals(List.of("r", "x", "p:y", "z"), axis(doc, AxisInfo.DESCENDANT, Type.ELEMENT));
        // Following leaves out x's own descendants and all attributes, and runs in document order.
        assertEquals(List.of("!k", "p:y", "z", "t"), axis(x, AxisInfo.FOLLOWING, Type.NODE));
        // Preceding leaves out z's ancestors r and p:y and runs in reverse document order: the
        // comment k, then x's comment, its text, and x itself.
        assertEquals(List.of("!k", "!m", "abc", "x"), axis(z, AxisInfo.PRECEDING, Type.NODE));
        // Ancestors come nearest first and end at the document node.
        assertEquals(List.of("p:y", "r", "/"), axis(z, AxisInfo.ANCESTOR, Type.NODE));
        assertEquals(List.of("!k", "x"), axis(z.getParent(), AxisInfo.PRECEDING_SIBLING, Type.NODE));
        assertEquals(List.of("!k", "p:y"), axis(x, AxisInfo.FOLLOWING_SIBLING, Type.NODE));
        // The text t after z has p:y as its parent.
        assertEquals(List.of("p:y"), axis(first(z, AxisInfo.FOLLOWING_SIBLING, Type.TEXT), AxisInfo.PARENT, Type.NODE));
        assertEquals(List.of("@a=1"), axis(r, AxisInfo.ATTRIBUTE, Type.NODE));
        // Unprefixed attributes are in no namespace, so the test uses the null URI.
        assertEquals(List.of("@id=7"), label(z.getParent().iterateAxis(AxisInfo.ATTRIBUTE,
                new NameTest(Type.ATTRIBUTE, NamespaceUri.NULL, "id", config.getNamePool()))));
        assertEquals("abc", first(x, AxisInfo.CHILD, Type.TEXT).getUnicodeStringValue().toString());
        // r's string value joins the descendant text abc and t, and skips comments and attributes.
        assertEquals("abct", r.getUnicodeStringValue().toString());
        assertEquals("urn:p", z.getParent().getNamespaceUri().toString());
        // z declares nothing itself but has the default namespace urn:d in scope.
        assertEquals("urn:d", z.getAllNamespaces().getNamespaceUri("").toString());
    }

    @Test
    void ordersAndContainsNodesByNumber() {
        // a is r's attribute a='1'.
        NodeInfo a = r.iterateAxis(AxisInfo.ATTRIBUTE, kind(Type.NODE)).next();
        assertTrue(r.isAncestorOrSelf(z));
        // An element counts as ancestor-or-self of its own attributes.
        assertTrue(r.isAncestorOrSelf(a));
        assertFalse(x.isAncestorOrSelf(z));
        assertFalse(z.isAncestorOrSelf(r));
        assertEquals(-1, x.compareOrder(z));
        assertEquals(1, z.compareOrder(x));
        // An attribute comes after its element but before that element's children, so a sorts
        // after r and before x.
        assertEquals(1, a.compareOrder(r));
        assertEquals(-1, a.compareOrder(x));
        assertEquals(1, x.compareOrder(a));
        assertEquals(a, r.iterateAxis(AxisInfo.ATTRIBUTE, kind(Type.NODE)).next());
        assertEquals(x, z.getParent().iterateAxis(AxisInfo.PRECEDING_SIBLING, kind(Type.ELEMENT)).next());
        // The document node has no parent, and nothing follows it.
        assertNull(doc.getParent());
        assertNull(doc.iterateAxis(AxisInfo.FOLLOWING, kind(Type.NODE)).next());
    }

    /**
     * Namespace awareness is needed so that prefixes and URIs reach the wrapper. Any parse failure
     * becomes an AssertionError, which fails the field initialiser and with it the test.
     */
    private DominoNode wrap(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return DominoTreeModel.getInstance().wrap(d, "urn:test", config);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static NodeTest kind(int kind) {
        // Matches nodes of one kind, or any node when given Type.NODE.
        return new NodeTest() {
            @Override
            public boolean test(NodeInfo node) {
                return kind == Type.NODE || node.getNodeKind() == kind;
            }
        };
    }

    private static DominoNode first(NodeInfo node, int axis, int kind) {
        return first(node, axis, kind(kind));
    }

    private static DominoNode first(NodeInfo node, int axis, NodeTest test) {
        return (DominoNode) node.iterateAxis(axis, test).next();
    }

    private static List<String> axis(NodeInfo node, int axis, int kind) {
        return label(node.iterateAxis(axis, kind(kind)));
    }

    private static List<String> label(AxisIterator it) {
        List<String> out = new ArrayList<>();
        for (NodeInfo n; (n = it.next()) != null; ) {
            switch (n.getNodeKind()) {
                case Type.DOCUMENT: out.add("/"); break;
                case Type.ELEMENT: out.add(n.getDisplayName()); break;
                case Type.ATTRIBUTE: out.add("@" + n.getDisplayName() + "=" + n.getUnicodeStringValue()); break;
                case Type.COMMENT: out.add("!" + n.getUnicodeStringValue()); break;
                default: out.add(n.getUnicodeStringValue().toString());
            }
        }
        return out;
    }
}
