package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.MultiAccumulatorWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A CopyOfFeed implements xsl:copy-of (and the copying done for built-in template rules) in
 * streamed mode: each selected node is built as a new tree from the events of its subtree, and
 * the copy is written to the next feed once complete. Other items are copied at once.
 */
public class CopyOfFeed extends AbsorptionFeed {

    private final WatchManager watchManager;
    private boolean copyNamespaces = true;
    private boolean copyAccumulators = false;
    private int validationAction = -1;
    private SchemaType schemaType;

    /**
     * Make a trigger that deep-copies each node matched by a pattern to a feed
     *
     * @param result    the feed that receives the copies
     * @param selection the pattern selecting the nodes to be copied
     * @param wm        the watch manager
     * @param context   the dynamic context
     * @return the trigger, not yet registered
     */
    public static Trigger getWatch(ItemFeed result, Pattern selection, WatchManager wm, XPathContext context) {
        CopyOfFeed action = new CopyOfFeed(wm, result, context);
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    public CopyOfFeed(WatchManager watchManager, ItemFeed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
    }

    /**
     * Say whether the in-scope namespaces of copied elements are copied. If not, a copied element
     * keeps only the namespaces used in its own name and in the names of its attributes.
     *
     * @param copy true if all in-scope namespaces are copied
     */
    public void setCopyNamespaces(boolean copy) {
        this.copyNamespaces = copy;
    }

    /**
     * Say whether the accumulator values of the streamed nodes are copied with them
     *
     * @param copy true if accumulator values are copied
     */
    public void setCopyAccumulators(boolean copy) {
        this.copyAccumulators = copy;
    }

    /**
     * Set the validation to be applied to the copies
     *
     * @param validation the validation action, as on the copy-of instruction
     * @param type       the required type of the copied nodes, or null
     */
    public void setValidationOptions(int validation, SchemaType type) {
        this.validationAction = validation;
        this.schemaType = type;
    }

    /**
     * Make the receiver for the events of one copied tree, in front of the builder. Unless types
     * are preserved, a copied document or element passes through a validator for the validation
     * options.
     */
    private Receiver makeCopier(Receiver builder, NodeInfo node) throws XPathException {
        Receiver out = builder;
        if (!copyNamespaces) {
            out = new NamespaceTrimmer(out);
        }
        if (!isPreservingTypes() && (node.getNodeKind() == Type.DOCUMENT || node.getNodeKind() == Type.ELEMENT)) {
            Configuration config = getPipelineConfiguration().getConfiguration();
            ParseOptions options = new ParseOptions().withSchemaValidationMode(validationAction).withTopLevelType(schemaType);
            if (node.getNodeKind() == Type.DOCUMENT) {
                out = config.getDocumentValidator(out, node.getBaseURI(), options, Loc.NONE);
            } else {
                out = config.getElementValidator(
                        out, options.withTopLevelElement(NameOfNode.makeName(node).getStructuredQName()), Loc.NONE);
            }
        }
        return out;
    }

    private boolean isPreservingTypes() {
        return validationAction == -1 || validationAction == Validation.PRESERVE;
    }

    @Override
    protected PendingItem makePendingItem(int seqNr, FleetingParentNode node) throws XPathException {
        return new PendingCopy(seqNr, node);
    }

    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            ComplexContentOutputter out = new ComplexContentOutputter(makeCopier(builder, (NodeInfo) item));
            out.open();
            int options = (isPreservingTypes() ? CopyOptions.TYPE_ANNOTATIONS : 0) | (copyNamespaces ? CopyOptions.ALL_NAMESPACES : 0);
            ((NodeInfo) item).copy(out, options, Loc.NONE);
            out.close();
            return builder.getCurrentRoot();
        } else {
            return item;
        }
    }

    /**
     * A copy under construction: the events of the selected node go to a new tree builder
     */
    private class PendingCopy extends PendingItem {

        private final TinyBuilder builder;
        private final FleetingParentNode node;

        PendingCopy(int seqNr, FleetingParentNode node) {
            super(seqNr);
            builder = new TinyBuilder(getPipelineConfiguration());
            this.node = node;
        }

        @Override
        public Receiver getGatherer() throws XPathException {
            Receiver out = makeCopier(builder, node);
            if (copyAccumulators) {
                out = new AccumulatorCopier(watchManager, out, builder);
            }
            return new ComplexContentOutputter(out);
        }

        @Override
        public Sequence deliver() throws XPathException {
            return builder.getCurrentRoot();
        }

        @Override
        public void rollback() {
            builder.reset();
        }
    }

    /**
     * A filter that reduces the namespaces of each element to those needed by the names of the
     * element and its attributes
     */
    private static class NamespaceTrimmer extends ProxyReceiver {

        NamespaceTrimmer(Receiver next) {
            super(next);
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                                 Location location, int properties) throws XPathException {
            NamespaceMap used = NamespaceMap.emptyMap();
            if (!elemName.getNamespaceUri().isEmpty() || !elemName.getPrefix().isEmpty()) {
                used = used.put(elemName.getPrefix(), elemName.getNamespaceUri());
            }
            for (AttributeInfo att : attributes) {
                NodeName name = att.getNodeName();
                if (!name.getPrefix().isEmpty()) {
                    used = used.put(name.getPrefix(), name.getNamespaceUri());
                }
            }
            super.startElement(elemName, type, attributes, used, location, properties);
        }
    }

    /**
     * A filter placed in front of the builder of a copied or snapshot tree, which captures the
     * values of the streamed accumulators for each document and element node of the copy: the
     * value before descent when the node starts and the value after descent when it ends. When the
     * tree is complete, the captured values are attached to it as user data, one list per
     * accumulator, keyed "accumulator-before:NAME" and "accumulator-after:NAME", in the document
     * order of the copied nodes.
     */
    public static class AccumulatorCopier extends ProxyReceiver {

        private final WatchManager watchManager;
        private final TinyBuilder builder;
        private final Map<Accumulator, List<Sequence>> before = new HashMap<>();
        private final Map<Accumulator, Sequence[]> after = new HashMap<>();
        private final List<Integer> openNodes = new ArrayList<>();
        private int nodeCount = 0;

        public AccumulatorCopier(WatchManager watchManager, Receiver next, TinyBuilder builder) {
            super(next);
            this.watchManager = watchManager;
            this.builder = builder;
        }

        private MultiAccumulatorWatch getMultiWatch() {
            return watchManager == null ? null : watchManager.getMultiAccumulatorWatch();
        }

        private void startNode() throws XPathException {
            MultiAccumulatorWatch multi = getMultiWatch();
            if (multi != null) {
                for (AccumulatorWatch watch : multi.getAccumulatorWatches()) {
                    Sequence value = watch.getPreDescentValueAtDepth(watchManager.getDepth() - 1);
                    before.computeIfAbsent(watch.getAccumulator(), a -> new ArrayList<>()).add(value);
                }
            }
            openNodes.add(nodeCount++);
        }

        private void endNode() throws XPathException {
            int nodeNr = openNodes.remove(openNodes.size() - 1);
            MultiAccumulatorWatch multi = getMultiWatch();
            if (multi != null) {
                for (AccumulatorWatch watch : multi.getAccumulatorWatches()) {
                    Sequence[] values = after.get(watch.getAccumulator());
                    if (values == null || values.length <= nodeNr) {
                        Sequence[] grown = new Sequence[Math.max(nodeNr + 1, 2 * nodeCount)];
                        if (values != null) {
                            System.arraycopy(values, 0, grown, 0, values.length);
                        }
                        values = grown;
                        after.put(watch.getAccumulator(), values);
                    }
                    values[nodeNr] = watch.getPostDescentValue(null);
                }
            }
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            startNode();
            super.startDocument(properties);
        }

        @Override
        public void endDocument() throws XPathException {
            super.endDocument();
            endNode();
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                                 Location location, int properties) throws XPathException {
            startNode();
            super.startElement(elemName, type, attributes, namespaces, location, properties);
        }

        @Override
        public void endElement() throws XPathException {
            super.endElement();
            endNode();
        }

        @Override
        public void close() throws XPathException {
            super.close();
            NodeInfo root = builder.getCurrentRoot();
            if (root != null) {
                for (Map.Entry<Accumulator, List<Sequence>> entry : before.entrySet()) {
                    String name = entry.getKey().getAccumulatorName().getEQName();
                    root.getTreeInfo().setUserData("accumulator-before:" + name, entry.getValue());
                }
                for (Map.Entry<Accumulator, Sequence[]> entry : after.entrySet()) {
                    String name = entry.getKey().getAccumulatorName().getEQName();
                    root.getTreeInfo().setUserData("accumulator-after:" + name, entry.getValue());
                }
            }
        }
    }
}
