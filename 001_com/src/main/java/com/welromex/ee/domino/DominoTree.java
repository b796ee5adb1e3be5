package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.NodeListIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An index built over a DOM document, used when the Domino implementation is used. The nodes of
 * the DOM (other than attributes) are numbered in document order, and the tree structure is held
 * in arrays indexed by node number, in the same way as the tiny tree: the depth of each node,
 * the link to its next sibling (or, for the last child, back to its parent), its node kind, and
 * its name code. The DOM itself remains the source of names, values and attributes.
 */

public class DominoTree implements TreeInfo, NodeVectorTree {

    /**
     * Flags held in the name code alongside the fingerprint.
     */
    private static final int FINGERPRINT_MASK = 0xfffff;
    /**
     * These flags lie above the 20 fingerprint bits, so masking with FINGERPRINT_MASK removes
     * them.
     */
    private static final int HAS_ATTRIBUTES = 0x2000000;
    private static final int HAS_NAMESPACES = 0x4000000;
    private static final int MERGED_TEXT = 0x8000000;

    private final Configuration config;
    private final NamePool namePool;
    /**
     * Allocated from the configuration once, in the constructor.
     */
    private final long documentNumber;
    private String systemId;
    private final Node[] domNodes;
    private final int numberOfNodes;

    /**
     * The node kind of each node, using the constants in {@link Type}
     */
    final byte[] nodeKind;

    /**
     * The depth of each node: zero for the document node. The entry after the last node holds
     * zero, so that a node's successor can always be read.
     */
    final short[] depth;

    /**
     * The next sibling of each node; for the last child of a parent, the parent's number; for the
     * document node, -1.
     */
    final int[] next;

    /**
     * The name code of each node: the fingerprint of its name in the low-order bits, with flags
     * for the presence of attributes, of namespace declarations, and of merged text nodes.
     */
    final int[] nameCode;

    /**
     * The previous sibling of each node, or -1; built on first use by
     * {@link #ensurePriorIndex()}.
     */
    volatile int[] prior;

    private NamespaceMap[] namespaceMaps;
    /**
     * Keyed by fingerprint. Each list is unmodifiable once stored and is shared by later calls.
     */
    private Map<Integer, List<NodeInfo>> elementsByName;

    /**
     * Build the index over a DOM document
     *
     * @param document the DOM document
     * @param systemId the system ID of the document
     * @param config   the configuration, supplying the name pool and the document number
     */

    public DominoTree(Document document, String systemId, Configuration config) {
        this.config = config;
        this.namePool = config.getNamePool();
        this.documentNumber = config.getDocumentNumberAllocator().allocateDocumentNumber();
        this.systemId = systemId;
        Indexer indexer = new Indexer();
        // The document node is numbered 0, at depth 0, with the all-ones fingerprint that marks an
        // unnamed node. Its children start at depth 1.
        indexer.add(document, Type.DOCUMENT, 0, FINGERPRINT_MASK);
        indexer.indexChildren(document, 0, 1);
        // The document node has neither sibling nor parent, so its link is -1.
        indexer.next[0] = -1;
        numberOfNodes = indexer.count;
        // One extra entry at the end, of depth zero, marks the end of the tree.
        domNodes = new Node[numberOfNodes];
        System.arraycopy(indexer.domNodes, 0, domNodes, 0, numberOfNodes);
        nodeKind = new byte[numberOfNodes + 1];
        System.arraycopy(indexer.nodeKind, 0, nodeKind, 0, numberOfNodes);
        // Sentinel entries past the last node hold no node kind, no link and no name.
        nodeKind[numberOfNodes] = -1;
        depth = new short[numberOfNodes + 1];
        System.arraycopy(indexer.depth, 0, depth, 0, numberOfNodes);
        next = new int[numberOfNodes + 1];
        System.arraycopy(indexer.next, 0, next, 0, numberOfNodes);
        next[numberOfNodes] = -1;
        nameCode = new int[numberOfNodes + 1];
        System.arraycopy(indexer.nameCode, 0, nameCode, 0, numberOfNodes);
        nameCode[numberOfNodes] = FINGERPRINT_MASK;
    }

    /**
     * Walks the DOM in document order, allocating node numbers
     */

    private class Indexer {
        Node[] domNodes = new Node[256];
        byte[] nodeKind = new byte[256];
        short[] depth = new short[256];
        int[] next = new int[256];
        int[] nameCode = new int[256];
        int count = 0;

        /**
         * Returns the node's number. The arrays double when full, from 256 to 512 and so on. A new
         * node's link stays -1 until a sibling, or the end of its parent's children, sets it.
         */
        int add(Node node, int kind, int level, int code) {
            if (count == domNodes.length) {
                int size = count * 2;
                domNodes = java.util.Arrays.copyOf(domNodes, size);
                nodeKind = java.util.Arrays.copyOf(nodeKind, size);
                depth = java.util.Arrays.copyOf(depth, size);
                next = java.util.Arrays.copyOf(next, size);
                nameCode = java.util.Arrays.copyOf(nameCode, size);
            }
            domNodes[count] = node;
            nodeKind[count] = (byte) kind;
            depth[count] = (short) level;
            next[count] = -1;
            nameCode[count] = code;
            return count++;
        }

        /**
         * Numbers the children of parent in document order, each before its own descendants, and
         * links each to the next numbered sibling. The last child's link is set to parentNr, which
         * is lower than any child's number.
         */
        void indexChildren(Node parent, int parentNr, int level) {
            int previous = -1;
            Node child = parent.getFirstChild();
            while (child != null) {
                int nr = -1;
                Node following = child.getNextSibling();
                switch (child.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        nr = add(child, Type.ELEMENT, level, elementNameCode(child));
                        break;
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE: {
                        // Adjacent DOM text nodes form one text node, numbered at the first of them.
                        boolean merged = false;
                        boolean empty = isEmpty(child.getNodeValue());
                        // following moves past the merged run, so the later DOM text nodes in the
                        // run get no number of their own.
                        while (following != null && isText(following)) {
                            merged = true;
                            empty &= isEmpty(following.getNodeValue());
                            following = following.getNextSibling();
                        }
                        // A run of text that is empty throughout is not a node of the tree and
                        // leaves the sibling chain as it was.
                        if (!empty) {
                            nr = add(child, Type.TEXT, level, FINGERPRINT_MASK | (merged ? MERGED_TEXT : 0));
                        }
                        break;
                    }
                    case Node.COMMENT_NODE:
                        nr = add(child, Type.COMMENT, level, FINGERPRINT_MASK);
                        break;
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        nr = add(child, Type.PROCESSING_INSTRUCTION, level,
                                 namePool.allocateFingerprint(NamespaceUri.NULL, child.getNodeName()));
                        break;
                    default:
                        // Document types, entity references and the like are not nodes of the tree.
                        break;
                }
                if (nr >= 0) {
                    if (previous >= 0) {
                        next[previous] = nr;
                    }
                    previous = nr;
                    // The sibling link is set before descending, and the descendants take the
                    // numbers after the element's.
                    if (nodeKind[nr] == Type.ELEMENT) {
                        indexChildren(child, nr, level + 1);
                    }
                }
                child = following;
            }
            if (previous >= 0) {
                next[previous] = parentNr;
            }
        }

        /**
         * Returns the fingerprint, with HAS_NAMESPACES set if any attribute is an xmlns
         * declaration and HAS_ATTRIBUTES set if any other attribute is present.
         */
        private int elementNameCode(Node element) {
            int code = namePool.allocateFingerprint(NamespaceUri.of(element.getNamespaceURI()), localName(element));
            NamedNodeMap atts = element.getAttributes();
            if (atts != null) {
                for (int i = 0; i < atts.getLength(); i++) {
                    if (isNamespaceDeclaration(atts.item(i).getNodeName())) {
                        code |= HAS_NAMESPACES;
                    } else {
                        code |= HAS_ATTRIBUTES;
                    }
                }
            }
            return code;
        }
    }

    private static boolean isText(Node node) {
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isNamespaceDeclaration(String name) {
        // Matches "xmlns" and "xmlns:p" but not a name such as "xmlnsx".
        return name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':');
    }

    private static String localName(Node node) {
        String local = node.getLocalName();
        // A node with no DOM local name takes the part of its node name after the first colon.
        // "p:x" gives "x", and "x" stays "x".
        if (local == null) {
            String name = node.getNodeName();
            return name.substring(name.indexOf(':') + 1);
        }
        return local;
    }

    /**
     * Get the configuration used to build this tree
     *
     * @return the configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the name pool holding the names of the nodes
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Get the unique number identifying this document
     *
     * @return the document number
     */

    public long getDocumentNumber() {
        return documentNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Get the number of nodes in the tree, excluding attributes and namespaces
     *
     * @return the number of nodes
     */

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Get the DOM node with a given number
     *
     * @param nodeNr the node number
     * @return the DOM node; for a text node made of several adjacent DOM text nodes, the first
     */

    public Node getDomNode(int nodeNr) {
        return domNodes[nodeNr];
    }

    /**
     * Make a node wrapper for the node with a given number
     *
     * @param nodeNr the node number
     * @return a new wrapper for the node
     */

    @Override
    public DominoNode getNode(int nodeNr) {
        return new DominoNode(this, nodeNr);
    }

    /**
     * Get the root (document) node of the tree
     *
     * @return the node numbered zero
     */

    public DominoNode getRootNode() {
        return getNode(0);
    }

    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }

    /**
     * Get the fingerprint of the name of a node
     *
     * @param nodeNr the node number
     * @return the fingerprint, or -1 for an unnamed node
     */

    public int getFingerprint(int nodeNr) {
        int fp = nameCode[nodeNr] & FINGERPRINT_MASK;
        // The all-ones value marks a node without a name.
        return fp == FINGERPRINT_MASK ? -1 : fp;
    }

    /**
     * Get the number of the parent of a node, by following the sibling links to the last child,
     * whose link leads back to the parent
     *
     * @param nodeNr the node number
     * @return the parent's number, or -1 for the document node
     */

    public int getParentNodeNr(int nodeNr) {
        // Only the document node has depth zero.
        if (depth[nodeNr] == 0) {
            return -1;
        }
        int n = nodeNr;
        // Sibling links point forward to higher numbers, and the last child's link points back to
        // a lower one. If element 1 has children 2 and 3, next[2] is 3 and next[3] is 1, so the
        // parent of 2 is 1.
        while (next[n] > n) {
            n = next[n];
        }
        return next[n];
    }

    /**
     * Build the index of previous siblings, if it does not already exist
     */

    public synchronized void ensurePriorIndex() {
        // Only forward links are sibling links; a link to a lower number leads to a parent and is
        // skipped. The array is filled before it is published, so readers of the volatile field
        // never see it half built.
        if (prior == null) {
            int[] p = new int[numberOfNodes + 1];
            java.util.Arrays.fill(p, -1);
            for (int i = 0; i < numberOfNodes; i++) {
                int n = next[i];
                if (n > i) {
                    p[n] = i;
                }
            }
            prior = p;
        }
    }

    /**
     * Get the in-scope namespaces of an element, read from the namespace declarations on it and
     * its ancestors in the DOM
     *
     * @param nodeNr the number of the element
     * @return the in-scope namespace bindings (excluding the XML namespace)
     */

    public synchronized NamespaceMap getNamespaceMap(int nodeNr) {
        // Maps are cached per node number. The method is synchronized because the cache is filled
        // on first use.
        if (namespaceMaps == null) {
            namespaceMaps = new NamespaceMap[numberOfNodes];
        }
        NamespaceMap map = namespaceMaps[nodeNr];
        if (map == null) {
            Map<String, String> bindings = new LinkedHashMap<>();
            int n = nodeNr;
            // Walks from the element up through its ancestors and stops at the document node.
            // Because of putIfAbsent, the nearest declaration of each prefix wins.
            while (n >= 0 && nodeKind[n] == Type.ELEMENT) {
                Node element = domNodes[n];
                NamedNodeMap atts = element.getAttributes();
                for (int i = 0; atts != null && i < atts.getLength(); i++) {
                    Attr att = (Attr) atts.item(i);
                    String name = att.getNodeName();
                    if (isNamespaceDeclaration(name)) {
                        // "xmlns" binds the default namespace, and "xmlns:p" binds "p".
                        bindings.putIfAbsent(name.length() == 5 ? "" : name.substring(6), att.getValue());
                    }
                }
                // A name in a namespace implies its binding, even where the DOM holds no declaration.
                String prefix = element.getPrefix() == null ? "" : element.getPrefix();
                String uri = element.getNamespaceURI();
                if (uri != null) {
                    bindings.putIfAbsent(prefix, uri);
                } else if (prefix.isEmpty()) {
                    bindings.putIfAbsent("", "");
                }
                n = getParentNodeNr(n);
            }
            List<NamespaceBinding> list = new ArrayList<>();
            for (Map.Entry<String, String> e : bindings.entrySet()) {
                // An undeclaration of the default namespace leaves no binding.
                if (!e.getValue().isEmpty() && !e.getKey().equals("xml")) {
                    list.add(new NamespaceBinding(e.getKey(), NamespaceUri.of(e.getValue())));
                }
            }
            map = new NamespaceMap(list);
            namespaceMaps[nodeNr] = map;
        }
        return map;
    }

    /**
     * Get an iterator over all the elements of the document with a given name, in document order.
     * The lists are built on first use and kept.
     *
     * @param fingerprint the fingerprint of the element name
     * @return an iterator over the matching elements
     */

    public AxisIterator getAllElements(int fingerprint) {
        List<NodeInfo> list;
        synchronized (this) {
            if (elementsByName == null) {
                elementsByName = new HashMap<>();
            }
            list = elementsByName.get(fingerprint);
            if (list == null) {
                list = new ArrayList<>();
                // Starts at 1 because node 0 is the document node, which is never an element.
                for (int i = 1; i < numberOfNodes; i++) {
                    if (nodeKind[i] == Type.ELEMENT && (nameCode[i] & FINGERPRINT_MASK) == fingerprint) {
                        list.add(getNode(i));
                    }
                }
                list = Collections.unmodifiableList(list);
                elementsByName.put(fingerprint, list);
            }
        }
        // The iterator is made outside the lock, which works because the stored list cannot
        // change.
        return new NodeListIterator(list);
    }
}
