package com.welromex.ee.stream;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.IndexedStack;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Document projection filter: removes all nodes that are not required, based
 * on path analysis. The filter can be wrapped around a document being streamed
 * in from a file, or it can be used as a filter applied to an in-memory document,
 * in which case it is useful only when it is known in advance that only quite a
 * small proportion of the document will be required.
 */

public class Projector extends ProxyReceiver {

    /**
     * One entry per open element, plus the root entry pushed in the constructor. Each entry holds
     * the path-map nodes reachable at that depth.
     */
    private final Stack<PathMap.PathMapNodeSet> pathPositionStack;
    /**
     * One flag per open element, recording whether its startElement was forwarded, so that
     * endElement forwards only the matching end events.
     */
    private final IndexedStack<Boolean> isCopiedStack;

    /**
     * The number of open elements; it is 0 at document level.
     */
    private int level = 0;

    /**
     * copyAllLevel denotes the level in the document hierarchy (defined as the
     * number of startElement events not matched by corresponding endElement
     * events) at which all nodes are copied
     */

    private int copyAllLevel = Integer.MAX_VALUE;
    private int inputNodes = 0;             // number of nodes received as input
    private int outputNodes = 0;            // number of nodes written as output
    private boolean displayStatistics = false;

    /**
     * Create a document projector
     * @param pathMap the PathMap, describing the paths that are designated
     * @param next the Receiver to which the output of the document projector is written
     */

    public Projector(PathMap.PathMapRoot pathMap, Receiver next) {
        super(next);
        pathPositionStack = new Stack<>();
        isCopiedStack = new IndexedStack<>();
        // The root node set is what top-level elements are matched against. Every push in
        // startElement is paired with a pop in endElement, so this entry stays at the bottom.
        pathPositionStack.push(new PathMap.PathMapNodeSet(pathMap));
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Statistics are reported only when timing is enabled in the configuration.
        displayStatistics = pipe.getConfiguration().isTiming();
    }

    /**
     * Notify the start of an element
     *
     * @param elemName the name of the element.
     * @param type     the type annotation of the element.
     * @param location provides information such as line number and system ID.
     * @param attributes the attributes of the element
     * @param namespaces the in-scope namespaces of the element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
            throws XPathException {

        level++;
        // Elements, text nodes, comments and processing instructions are counted; attributes are
        // not.
        inputNodes++;
        boolean elementCopied = false;
        // Inside a copy-all region every element is forwarded without matching. The empty node set
        // only keeps the stack balanced; it is never peeked, because peeks happen only when level
        // is below copyAllLevel.
        if (level > copyAllLevel) {
            // each descendant of the node needs to be copied
            super.startElement(elemName, type, attributes, namespaces, location, properties);
            elementCopied = true;
            pathPositionStack.push(DUMMY_PATHMAP_NODESET);
        } else {
            PathMap.PathMapNodeSet state = pathPositionStack.peek();
            PathMap.PathMapNodeSet newState = new PathMap.PathMapNodeSet();
            boolean foundMatch = false;
            // Each arc of each current path-map node whose test matches this element adds its
            // target to the state for the children.
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.ELEMENT, elemName, type)) {
                        foundMatch = true;
                        PathMap.PathMapNode target = arc.getTarget();
                        newState.add(target);
                        // An atomized or returnable target needs the whole subtree. Descendant
                        // elements then take the branch above (level > copyAllLevel), and text,
                        // comments and PIs at this level and below are copied (level >=
                        // copyAllLevel).
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    // A descendant arc carries its source node forward whether or not this element
                    // matched, so the path can still match at deeper levels.
                    if (arc.getAxis() == AxisInfo.DESCENDANT) {
                        newState.add(aState);
                    }
                }
            }

            pathPositionStack.push(newState);
            // A non-matching element is dropped, but its children are still examined against
            // newState. If newState is empty, nothing below it is output.
            if (foundMatch) {
                super.startElement(elemName, type, attributes, namespaces, location, properties);
                elementCopied = true;
            }
        }

        if (elementCopied) {
            outputNodes++;
            int pendingNamespaces = 0;
            for (int i = level - 2; i >= 0 && !isCopiedStack.get(i); i--) {
                pendingNamespaces += i < nsCountStack.length ? nsCountStack[i] : 0;
            }
            for (int i = nsStackTop - pendingNamespaces; i < nsStackTop; i++) {
                boolean duplicate = false;
                for (int j = i + 1; j < nsStackTop; j++) {
                    if (nsStack[j].getPrefix().equals(nsStack[i].getPrefix())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    throw new UnsupportedOperationException("to be re-implemented");
                }
            }
        }
        // This is pushed for every startElement, copied or not, to pair with the pop in
        // endElement.
        isCopiedStack.push(elementCopied);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties)
    throws XPathException {
        inputNodes++;
        // This covers text directly inside the element that started the copy-all region, as well
        // as deeper text.
        if (level >= copyAllLevel) {
            // We are copying this particular element, because we have output an ancestor
            // node and we are copying all nodes beneath that. So copy the text node.
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            // See whether the path map indicates that this text node should be output
            PathMap.PathMapNodeSet state = pathPositionStack.peek();
            // The first arc whose test matches text causes output. The return prevents the same
            // node from being written twice.
            for (PathMap.PathMapNode pathNode : state) {
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.TEXT, null, null)) {
                        // this will only match returnable nodes, so it should match the tail of the arc
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties)
    throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            // comment is a descendant of an atomized or copied node
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = pathPositionStack.peek();
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.COMMENT, null, null)) {
                        // this will only match returnable nodes, so it should match the tail of the arc
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            // pi is a descendant of an atomized or copied node
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = pathPositionStack.peek();
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    // The PI is tested by its target, treated as a name in no namespace.
                    if (test.matches(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(target), null)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Pops mirror the pushes in startElement. The end event is forwarded only if the start
        // event was.
        boolean wasCopied = isCopiedStack.pop();
        if (wasCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Leaving the element that set copyAllLevel ends the region; MAX_VALUE means there is no
        // region. Inside a region no matching is done, so copyAllLevel cannot change, and one int
        // is enough.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }

        if (level < nsCountStack.length) {
            nsStackTop -= nsCountStack[level];
            nsCountStack[level] = 0;
        }
    }

    @Override
    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(getConfiguration().getLogger());
        }
        super.endDocument();
    }

    private final NamespaceBinding[] nsStack = new NamespaceBinding[20];
    private int nsStackTop = 0;
    private final int[] nsCountStack = new int[20];
    /**
     * Shared and empty; the shown code only pushes and pops it and never adds to it.
     */
    private static final PathMap.PathMapNodeSet DUMMY_PATHMAP_NODESET = new PathMap.PathMapNodeSet();

    /**
     * The percentage uses integer arithmetic: 1000 in and 333 out gives 100*333/1000 = 33, so the
     * reduction is 67%.
     */
    public void outputStatistics(Logger out) {
        out.info("Document projection for " + getSystemId());
        out.info("-- Input nodes " + inputNodes + "; output nodes " + outputNodes
                + "; reduction = " + (100 - 100*outputNodes/inputNodes) + "%");
    }


}
