package com.welromex.ee.schema.sdoc;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * This class represents a schema document.
 * <p>
 * A source schema document is a tree whose root element is xs:schema; a compiled
 * schema document is a tree whose root element is in the SCM namespace.
 * </p>
 */
public class SchemaDocument {
    /**
     * The tree holds either a source schema or a compiled schema; the two are told apart by the
     * first element child of the document node.
     */
    private final TreeInfo document; // Node representation

    /**
     * Create a SchemaDocument based on a document.
     * @param doc The document node of the schema document.
     */

    public SchemaDocument(TreeInfo doc) {
        document = doc;
    }

    /**
     * Return the document. This is an opportunity to get the raw document,
     * if needed.
     * @return the document.
     */
    public TreeInfo getDocument() {
        return document;
    }

    /**
     * Return <code>true</code> iff this is a source schema document.
     */
    public boolean isSourceSchemaDocument() {
        return getXSDSchema() != null;
    }

    /**
     * Return <code>true</code> iff this is a compiled schema document.
     */
    public boolean isCompiledSchemaDocument() {
        AxisIterator iter = document.getRootNode().iterateAxis(
                                        AxisInfo.CHILD,
                                        NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // Only the first element child is inspected.
        NodeInfo node = iter.next();
        // The compiled form is recognised by the SCM namespace alone.
        return node.getNamespaceUri().equals(NamespaceUri.SCM);
    }

    /**
     * Return the single xs:schema element, or <code>null</code>.
     * @return the xs:schema element, or <code>null</code> if this is not a source schema document.
     */
    public XSDSchema getXSDSchema() {
        AxisIterator iter = document.getRootNode().iterateAxis(
                                        AxisInfo.CHILD,
                                        NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        NodeInfo node = iter.next();
        // The element must have been built as an XSDSchema by the schema node factory. A tree
        // built otherwise gives null even if its root is named xs:schema.
        return node instanceof XSDSchema ? (XSDSchema)node : null;
    }

    /**
     * Return the target namespace URI or <code>null</code>.
     * @return the target namespace URI, or <code>null</code> if this is not a source schema document.
     */
    public NamespaceUri getTargetNamespace() {
        XSDSchema root = getXSDSchema();
        // A Java null here means there is no xs:schema element, which is not the same as
        // NamespaceUri.NULL.
        return root == null
                ? null
                : root.getTargetNamespace();
    }
}
