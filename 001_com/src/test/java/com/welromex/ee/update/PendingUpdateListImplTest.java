/*
 * Tests the pending update list and its actions using dynamic-proxy nodes that log each mutating
 * call, plus a DOM tree wrapped through the Domino model for conflict checks. The logged calls
 * show the order in which the list applies its actions and which sibling position each insertion
 * uses. The conflict test shows which error code each clashing pair of actions raises, and that it
 * is raised when the second action is added, not when the list is applied.
 */
package com.welromex.ee.update;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.domino.DominoNode;
import com.welromex.ee.domino.DominoTreeModel;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class PendingUpdateListImplTest {

    private final Configuration config = new Configuration();
    /**
     * An empty anonymous expression serves as originator; every action receives it through from()
     * before it is added.
     */
    private final Expression originator = new Expression() {};

    @Test
    void appliesActionsPhaseByPhase() throws XPathException {
        List<String> log = new ArrayList<>();
        MutableNodeInfo root = node(Type.DOCUMENT, "root", log, null);
        PendingUpdateListImpl pul = new PendingUpdateListImpl();
        // Actions are added as delete, element replace-value, text replace-value, rename, yet the
        // expected log runs rename, text replace, element replace, delete, so apply works through
        // phases rather than insertion order.
        pul.add(from(new DeleteAction(node(Type.ELEMENT, "gone", log, root))));
        pul.add(from(new ReplaceValueAction(StringView.of("v"), node(Type.ELEMENT, "element", log, root))));
        pul.add(from(new ReplaceValueAction(StringView.of("v"), node(Type.TEXT, "text", log, root))));
        pul.add(from(new RenameAction(node(Type.PROCESSING_INSTRUCTION, "pi", log, root), name("", "", "q"), false)));
        pul.apply(null, Validation.STRIP);
        assertEquals(List.of("rename pi", "replaceStringValue text", "replaceStringValue element", "delete gone"), log);
        // Every proxy's getRoot returns the root proxy, so the affected set holds that one tree.
        assertEquals(Set.of(root), pul.getAffectedTrees());
    }

    @Test
    void insertsBeforeOrAfterTheTarget() throws XPathException {
        List<String> log = new ArrayList<>();
        MutableNodeInfo root = node(Type.DOCUMENT, "root", log, null);
        NodeInfo[] content = {node(Type.COMMENT, "c", log, root)};
        // The same comment node is inserted relative to x with one position code and relative to y
        // with the other; the logged second argument of insertSiblings gives before for x and
        // after for y.
        new InsertAction(content, node(Type.ELEMENT, "x", log, root), 133, false).apply(null, new HashSet<>());
        new InsertAction(content, node(Type.ELEMENT, "y", log, root), 134, false).apply(null, new HashSet<>());
        assertEquals(List.of("insertSiblings x before", "insertSiblings y after"), log);
    }

    @Test
    void renamesAnAttributeWithoutAParent() throws XPathException {
        List<String> log = new ArrayList<>();
        // The attribute proxy is its own root, and getParent falls to the default branch and
        // returns null, so this rename has to work on a node with no parent.
        MutableNodeInfo att = (MutableNodeInfo) Proxy.newProxyInstance(MutableNodeInfo.class.getClassLoader(),
                new Class<?>[]{MutableNodeInfo.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "getNodeKind": return (int) Type.ATTRIBUTE;
                        case "getRoot": return self;
                        case "hashCode": return System.identityHashCode(self);
                        case "equals": return self == args[0];
                        case "rename": log.add("rename"); return null;
                        default: return null;
                    }
                });
        PendingUpdateListImpl pul = new PendingUpdateListImpl();
        pul.add(from(new RenameAction(att, name("", "", "y"), false)));
        pul.apply(null, Validation.STRIP);
        assertEquals(List.of("rename"), log);
    }

    @Test
    void rejectsConflictingActionsWhenAdded() throws Exception {
        // In the parsed tree r binds p to urn:p and carries attribute a, and x is r's child; the
        // three nodes are then found by name on the descendant and attribute axes.
        DominoNode doc = parse("<r xmlns:p='urn:p' a='1'><x/></r>");
        NodeInfo r = doc.iterateAxis(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, NamespaceUri.NULL, "r", config.getNamePool())).next();
        NodeInfo x = doc.iterateAxis(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, NamespaceUri.NULL, "x", config.getNamePool())).next();
        NodeInfo a = r.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, NamespaceUri.NULL, "a", config.getNamePool())).next();

        PendingUpdateListImpl pul = new PendingUpdateListImpl();
        pul.add(from(new RenameAction(x, name("p", "urn:p", "y"), false)));
        // Renaming x a second time fails as soon as it is added, with XUDY0015 and a message
        // naming the element.
        XPathException e = assertThrows(XPathException.class, () -> pul.add(from(new RenameAction(x, name("", "", "z"), false))));
        assertEquals("XUDY0015", e.getErrorCodeLocalPart());
        assertEquals("Update conflict: two attempts to rename the same \"x\" element node", e.getMessage());
        // Even in an empty list, renaming x to p:y fails with XUDY0023, because the new name binds
        // p to a namespace other than the urn:p in scope on x.
        assertCode("XUDY0023", new PendingUpdateListImpl(), new RenameAction(x, name("p", "urn:other", "y"), false));

        PendingUpdateListImpl bindings = new PendingUpdateListImpl();
        // Renaming a to q in urn:1 and x to q in urn:2 are both accepted, but renaming r with q in
        // urn:2 then fails with XUDY0024, since a on r already uses q for urn:1.
        bindings.add(from(new RenameAction(a, name("q", "urn:1", "a"), false)));
        bindings.add(from(new RenameAction(x, name("q", "urn:2", "y"), false)));
        assertCode("XUDY0024", bindings, new RenameAction(r, name("q", "urn:2", "r"), false));

        PendingUpdateListImpl replaces = new PendingUpdateListImpl();
        // A second replacement of the same attribute a of r fails on add with XUDY0016.
        replaces.add(from(new ReplaceAttributeAction(r, a, EmptyAttributeMap.getInstance(), false)));
        assertCode("XUDY0016", replaces, new ReplaceAttributeAction(r, a, EmptyAttributeMap.getInstance(), false));

        PendingUpdateListImpl puts = new PendingUpdateListImpl();
        // A second put of the same document to the same URI string fails with XUDY0031.
        puts.addPutAction(doc, "out.xml", originator);
        e = assertThrows(XPathException.class, () -> puts.addPutAction(doc, "out.xml", originator));
        assertEquals("XUDY0031", e.getErrorCodeLocalPart());
    }

    /**
     * Adds the action with the shared originator and asserts that the add fails with the given
     * local part of the error code.
     */
    private void assertCode(String code, PendingUpdateListImpl pul, PendingUpdateAction action) {
        XPathException e = assertThrows(XPathException.class, () -> pul.add(from(action)));
        assertEquals(code, e.getErrorCodeLocalPart());
    }

    /**
     * Sets the shared originator and returns the same action, so an action can be built and added
     * in one expression.
     */
    private PendingUpdateAction from(PendingUpdateAction action) {
        action.setOriginator(originator);
        return action;
    }

    private static FingerprintedQName name(String prefix, String uri, String local) {
        return new FingerprintedQName(prefix, NamespaceUri.of(uri), local);
    }

    /**
     * Parses with namespace awareness on, so prefixes and xmlns declarations are kept, then wraps
     * the DOM document as a Saxon node tree.
     */
    private DominoNode parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return DominoTreeModel.getInstance().wrap(
                f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))), "urn:test", config);
    }

    /**
     * Builds a proxy node of the given kind. Calls to rename, replaceStringValue and delete append
     * "method label" to the log, and insertSiblings also appends before or after, taken from its
     * second argument. With root null the node is its own root and parent; otherwise both point to
     * root. It reports itself as not deleted and as part of a mutable tree, and any other method
     * returns null.
     */
    private static MutableNodeInfo node(int kind, String label, List<String> log, MutableNodeInfo root) {
        return (MutableNodeInfo) Proxy.newProxyInstance(MutableNodeInfo.class.getClassLoader(),
                new Class<?>[]{MutableNodeInfo.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "getNodeKind": return kind;
                        case "getRoot": case "getParent": return root == null ? self : root;
                        // Identity hashCode and equals let each proxy be a set element or hash key
                        // that matches only itself.
                        case "hashCode": return System.identityHashCode(self);
                        case "equals": return self == args[0];
                        case "isDeleted": return false;
                        case "getTreeInfo": return new TreeInfo() {
                            @Override
                            public boolean isMutable() {
                                return true;
                            }
                        };
                        case "insertSiblings":
                            log.add("insertSiblings " + label + (Boolean.TRUE.equals(args[1]) ? " before" : " after"));
                            return null;
                        case "rename": case "replaceStringValue": case "delete":
                            log.add(m.getName() + " " + label);
                            return null;
                        default: return null;
                    }
                });
    }
}
