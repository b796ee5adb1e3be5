package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;

/**
 * This class is responsible for finding nodes in a streamed document that match registered watches,
 * and firing off the actions that depend on these nodes.
 * <p/>
 * Events received are matched against the active watches; matching watches are notified, and events
 * are forwarded to any receivers that the watches supply for the content of a selected node.
 */
public class WatchManager extends SequenceReceiver implements NamespaceResolver {

    private static final boolean TRACING = false;
    private boolean startDocumentPending;
    private int startDocumentProperties;
    private final FleetingDocumentNode documentNode;
    private FleetingParentNode[] elementStack = new FleetingParentNode[20];
    private int[] receiverCountStack = new int[20];
    protected int elementStackTop = 0;
    private Stack<NamespaceMap> namespaceStack = new Stack<>();
    protected List<Watch> watchList = new ArrayList<>(10);
    protected Stack<List<ClosedownAction>> activeWatchStack = new Stack<>();
    private final Stack<Receiver> activeReceiverStack = new Stack<>();
    private Location lastLocationId = Loc.NONE;
    private XPathContext context;
    private Outputter outputter;
    private MultiAccumulatorWatch multiAccumulatorWatch;

    public static class GroupingScope {
        public boolean isActive = true;
        public List<Watch> watches = new ArrayList<>();
        public void addWatch(Watch watch) {
            if (isActive) {
                watches.add(watch);
            }
        }
    }

    private final List<GroupingScope> capturingScopes = new ArrayList<>();

    private long eventNumber = 0;

    private void trace(String message) {
    }

    /**
     * Create a WatchManager
     *
     * @param pipe the pipeline configuration information
     */

    public WatchManager(PipelineConfiguration pipe) {
        super(pipe);
        Configuration config = pipe.getConfiguration();
        this.context = config.getConversionContext();
        long docNr = config.getDocumentNumberAllocator().allocateStreamedDocumentNumber();
        documentNode = new FleetingDocumentNode(docNr);
        documentNode.setConfiguration(config);
        // save a reference in the pipeline so that other components can find this watch manager
        pipe.setComponent("com.welromex.ee.stream.watch.WatchManager", this);
    }


    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Set the outputter into which the output of this watch manager is written
     *
     * @param outputter the writer to be used as the outputter
     */

    public void setOutputter(Outputter outputter) {
        outputter.setPipelineConfiguration(getPipelineConfiguration());
        this.outputter = outputter;
    }

    /**
     * Get the outputter for the output of this watch manager
     *
     * @return the writer being used as the outputter
     */

    public Outputter getOutputter() {
        return outputter;
    }

    /**
     * Append an arbitrary item (node or atomic value) to the output
     *
     * @param item       the item to be appended
     * @param locationId the location of the calling instruction, for diagnostics
     * @param copyNamespaces if the item is an element node, this indicates whether its namespaces
     *                       need to be copied. Values are {@link ReceiverOption#ALL_NAMESPACES}
     */
    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Callers must send individual events. Whole items are rejected.
        throw new UnsupportedOperationException("WatchManager does not implement append()");
    }

    /**
     * End of event stream
     */

    @Override
    public void close() throws XPathException {
        // Do nothing
    }

    /**
     * Start of a document node
     */

    @Override
    public void startDocument(int properties) throws XPathException {
        // Only the outermost startDocument is deferred. When elementStackTop is nonzero, the call
        // only bumps the event number and does not push a frame.
        if (elementStackTop == 0) {
            // Defer processing of the document start until the first element arrives;
            // comments and PIs seen before then are captured by the document node.
            startDocumentPending = true;
            startDocumentProperties = properties;
            namespaceStack = new Stack<>();
        }
        eventNumber++;
    }

    /**
     * This pushes the document node as frame 0, activates the watches that match it and opens
     * their receivers. The counted receivers are closed again by endDocument. It must run before
     * the first element is pushed, so that element sits at depth 1.
     */
    private void deferredStartDocument() throws XPathException {
        documentNode.setSystemId(getSystemId());
        documentNode.setMultiAccumulatorWatch(multiAccumulatorWatch);
        elementStack[elementStackTop] = documentNode;
        receiverCountStack[elementStackTop] = 0;
        elementStackTop++;

        // Make a list of the watches activated by the document node, so they can be deactivated later

        List<ClosedownAction> activeWatchList = new ArrayList<>(4);
        activeWatchStack.push(activeWatchList);

        // Fetch any watches that apply to this document node

        for (int i=0; i< watchList.size(); i++) {
            Watch watch = watchList.get(i);

            boolean matches = watch.matchesNode(documentNode, context);

            if (matches) {
                ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                activeWatchList.add(action);
                Receiver out = watch.startSelectedParentNode(documentNode, Loc.NONE);
                if (out != null) {
                    out.open();
                    activeReceiverStack.push(out);
                    receiverCountStack[elementStackTop - 1]++;
                }
            }
        }

        // Notify the newly active receivers that the document has started

        for (Receiver out : activeReceiverStack) {
            copyUnparsedEntities(out);
            out.startDocument(startDocumentProperties);
        }

        // Copy any comments and PIs that were read before the first element of the document
        documentNode.copyInitialCommentsAndProcessingInstructions(this);
    }

    /**
     * Copy any unparsed entities registered so far
     *
     * @param out the receiver of the unparsed entity information
     * @throws XPathException if copying fails
     */

    private void copyUnparsedEntities(Receiver out) throws XPathException {
        if (documentNode != null) {
            Iterator<String> names = documentNode.getUnparsedEntityNames();
            while (names.hasNext()) {
                String name = names.next();
                String[] entity = documentNode.getUnparsedEntity(name);
                out.setUnparsedEntity(name, entity[0], entity[1]);
            }
        }
    }


    /**
     * Start of an element node. Any watches that match the element are activated, and the event
     * is forwarded to all active receivers.
     *
     * @param elementName     the name of the element.
     * @param typeCode        the type annotation of the element.
     * @param attributes      Details of the attributes
     * @param namespaces      in-scope namespaces
     * @param location        the location of the node in the source, or null if unavailable
     * @param properties      bit-significant properties of the element node. If there are no revalidations
     *                        or conditional blocks, this can be set to zero.
     */
    @Override
    public void startElement(NodeName elementName, SchemaType typeCode, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        trace("startElement " + elementName);

        List<ClosedownAction> activeWatchList;
        try {
            // Document start is processed lazily on the first element, so leading comments and PIs
            // can be captured first.
            if (startDocumentPending) {
                startDocumentPending = false;
                deferredStartDocument();
            }

            ValidationException ve = null;
            ensureStackSpace();

            FleetingElementNode element = new FleetingElementNode(elementName, typeCode);
            // Once the document frame is pushed, elementStackTop is always above zero, so the
            // parent is the top of the stack.
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            element.setParent(parent);
            element.setNamespaceMap(namespaces);
            element.setAttributes(attributes);
            // 262144: property bit indicating that the element has children
            element.setHasChildren(ReceiverOption.contains(properties, 262144));
            elementStack[elementStackTop] = element;
            receiverCountStack[elementStackTop] = 0;
            // The namespace stack grows in step with elements only. The query methods below peek
            // it, so they expect at least one open element.
            namespaceStack.push(namespaces);

            elementStackTop++;

            // Initialize an empty list of watches that match this element

            activeWatchList = new ArrayList<>(4);
            activeWatchStack.push(activeWatchList);

            // give subclasses the chance to add watches for the current element

            addPrearrangedWatches();

            for (int i = 0; i < watchList.size(); i++) {
                Watch watch = watchList.get(i);

                boolean matches = watch.matchesNode(element, context);

                if (matches) {
                    ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                    activeWatchList.add(action);
                    Receiver out = watch.startSelectedParentNode(element, location);
                    if (out != null) {
                        out.open();
                        activeReceiverStack.push(out);
                        receiverCountStack[elementStackTop - 1]++;
                    }
                }
            }

            // Notify the newly active receivers that the element has started

            for (Receiver out : activeReceiverStack) {
                // A ValidationException from one receiver is deferred, so every receiver still
                // gets the start tag. Only the last one caught is thrown.
                try {
                    out.startElement(elementName, typeCode, attributes, namespaces, location, properties);
                } catch (ValidationException err) {
                    ve = err;
                }
            }
            if (ve != null) {
                throw ve;
            }

            lastLocationId = location.saveLocation();
        } catch (QuitParsingException quit) {

            // if accumulators are being watched, parsing must continue so that
            // the accumulators see all the events

            if (multiAccumulatorWatch == null) {
                // Parsing stops only when no accumulators are watched. Every open element is ended
                // so watches finish cleanly, and then the exception is rethrown. If accumulators
                // are watched, the exception is swallowed and processing goes on with the
                // attributes.
                while (!namespaceStack.isEmpty()) {
                    endElement();  // ensure that pending watches are terminated
                }
                endDocument();
                warning(quit);
                throw quit;
            }

        }

        // Pass the attributes to any watches that match attribute nodes

        processAttributes(attributes);

        eventNumber++;
    }

    /**
     * This re-matches the current element against a single watch, as if the element had just
     * started. Any receiver it opens is counted against the current element and closed when that
     * element ends.
     */
    public void restartElement(Watch watch) throws XPathException {

        try {
            if (startDocumentPending) {
                startDocumentPending = false;
                deferredStartDocument();
            }

            ValidationException ve = null;
            ensureStackSpace();

            FleetingElementNode element = (FleetingElementNode) elementStack[elementStackTop-1];

            List<ClosedownAction> activeWatchList = activeWatchStack.peek();

            boolean matches = watch.matchesNode(element, context);

            if (matches) {

                // Treat the current element as if it had just started, for this watch

                ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                activeWatchList.add(action);
                // The element itself is passed as its own location.
                Receiver out = watch.startSelectedParentNode(element, element);

                if (out != null) {
                    out.open();

                    // Forward the opening tag of the element to the restarted watch's receiver

                    try {
                        out.startElement(element.getNodeName(), element.getSchemaType(), element.getAttributes(),
                                element.getAllNamespaces(), lastLocationId, 0);
                    } catch (ValidationException err) {
                        ve = err;
                    }
                    activeReceiverStack.push(out);
                    receiverCountStack[elementStackTop - 1]++;
                }

            }

            if (ve != null) {
                throw ve;
            }

        }  catch (QuitParsingException quit) {
            // like the same in startElement()
            while (!namespaceStack.isEmpty()) {
                endElement();  // ensure that pending watches are terminated
            }
            endDocument();
            warning(quit);
            throw quit;
        }

    }

    /**
     * At most one attribute node is built per attribute, and only when some watch accepts
     * attribute nodes. Attributes are offered to matching watches but are never forwarded to the
     * receivers.
     */
    private void processAttributes(AttributeMap attributes) throws XPathException {
        for (AttributeInfo attribute : attributes) {
            try {
                FleetingNode att = null;
                NodeName nameCode = attribute.getNodeName();
                for (Watch watch : watchList) {
                    if (watch.matchesNodesOfKind(UType.ATTRIBUTE)) {
                        if (att == null) {
                            att = new FleetingNode();
                            att.setNodeKind(Type.ATTRIBUTE);
                            att.setNodeName(nameCode);
                            att.setTypeAnnotation(attribute.getType());
                            // The parent is the element just pushed by startElement.
                            att.setParent(elementStack[elementStackTop - 1]);
                            att.setStringValue(StringView.tidy(attribute.getValue()));
                        }

                        boolean matches = watch.matchesNode(att, context);

                        if (matches) {
                            watch.processItem(att);
                        }
                    }
                }
                lastLocationId = attribute.getLocation();

            }  catch (QuitParsingException quit) {
                // like the same in startElement()
                while (!namespaceStack.isEmpty()) {
                    endElement();  // ensure that pending watches are terminated
                }
                endDocument();
                warning(quit);
                throw quit;
            }
        }
    }

    /**
     * Get the current depth of the stack of open document and element nodes.
     * @return the number of nodes currently on the stack.
     */
    public int getDepth() {
        return elementStackTop;
    }

    /**
     * The arrays double when full, for example from 20 to 40. The caller's startDocument has
     * already pushed the document frame, so elementStackTop is at least 1 whenever growth is
     * needed and the new size is never zero.
     */
    private void ensureStackSpace() {
        if (elementStackTop + 1 > elementStack.length) {
            elementStack = Arrays.copyOf(elementStack, elementStackTop * 2);
            receiverCountStack = Arrays.copyOf(receiverCountStack, elementStackTop * 2);
        }
    }

    public FleetingParentNode getCurrentNode() {
        return elementStack[elementStackTop - 1];
    }

    public long getCurrentEventNumber() {
        return eventNumber;
    }

    // hook for subclasses: add watches for the current element before the watches are matched
    protected void addPrearrangedWatches() throws XPathException {
    }


    /**
     * Handle a text node.
     * @param chars       The characters
     * @param locationId  provides information such as line number and system ID.
     * @param properties  Bit significant: {@link ReceiverOption#DISABLE_ESCAPING},
     *                    {@link ReceiverOption#NO_SPECIAL_CHARS},
     *                    {@link ReceiverOption#USE_CDATA}.
     */
    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        try {
            ensureStackSpace();
            FleetingNode node = null;
            // Text nodes are built lazily and shared across watches, in the same way as attribute
            // nodes.
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            for (Watch watch : watchList) {
                if (watch.matchesNodesOfKind(UType.TEXT)) {
                    if (node == null) {
                        node = new FleetingNode();
                        node.setNodeKind(Type.TEXT);
                        node.setParent(parent);
                        node.setStringValue(chars.tidy());
                        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
                    }

                    boolean matches = watch.matchesNode(node, context);

                    if (matches) {
                        watch.processItem(node);
                    }
                }
            }


            for (Receiver out : activeReceiverStack) {
                out.characters(chars, locationId, properties);
            }

            lastLocationId = locationId;
        } catch (QuitParsingException quit) {
            // The quit handling matches startElement, except that accumulator watching does not
            // suppress it here.
            while (!namespaceStack.isEmpty()) {
                endElement();  // ensure that pending watches are terminated
            }

            endDocument();
            warning(quit);
            throw quit;
        }
        eventNumber++;
    }

    private void warning(QuitParsingException exception) {

        // The early exit is reported as a warning, located at the last event seen, rather than as
        // an error.
        XmlProcessingException err = new XmlProcessingException(exception.maybeWithLocation(lastLocationId));
        err.setWarning(true);
        getPipelineConfiguration().getErrorReporter().report(err);

    }

    /**
     * Handle the end of an element.
     */
    @Override
    public void endElement() throws XPathException {
        trace("endElement " + elementStack[elementStackTop - 1].getDisplayName());

        // Forward the end tag to all active receivers

        for (Receiver out : activeReceiverStack) {
            // The end tag goes to all active receivers, including those opened for this element,
            // before they are closed. Each such receiver therefore sees a balanced start and end.
            out.endElement();
        }
        elementStackTop--;

        if (!namespaceStack.isEmpty()) {
            namespaceStack.pop();
        }

        // Deactivate receivers that are monitoring for nodes within the body of the element that has now ended

        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;

        for (int i=0; i<drop; i++) {
            Receiver out = activeReceiverStack.pop();
            out.close();
        }

        // Deactivate or close the watches that were registered against this element

        List<ClosedownAction> activeWatchList = activeWatchStack.pop();
        QuitParsingException quit = null;

        // the order in which the watches are deactivated/closed:
        //   1) watches feeding a SnapshotFeed first
        //   2) MultiAccumulatorWatches second
        //   3) all other watches last

        int[] doItWhen = new int[activeWatchList.size()];
        for (int i=0; i<activeWatchList.size(); i++) {
            ClosedownAction action = activeWatchList.get(i);
            if (action.watch instanceof Trigger &&
                    ((Trigger)action.watch).getAction() instanceof SnapshotFeed) {
                doItWhen[i] = 0;
            } else if (action.watch instanceof MultiAccumulatorWatch) {
                doItWhen[i] = 1;
            } else {
                doItWhen[i] = 2;
            }
        }


        for (int phase = 0; phase <=2; phase++) {
            // Within each pass the list is walked from the end, so watches are ended in the
            // reverse of the order they were activated or added.
            for (int i = activeWatchList.size()-1; i >= 0; i--) {
                ClosedownAction action = activeWatchList.get(i);
                if (doItWhen[i] == phase) {
                    if (action.action == ClosedownAction.DEACTIVATE) {
                        try {
                            action.watch.endSelectedParentNode(lastLocationId);
                        } catch (QuitParsingException q) {
                            // A QuitParsingException from one watch is held back, so the remaining
                            // watches in every pass still get their end or close call. Only the
                            // last one caught is kept.
                            quit = q;
                        }
                    } else {
                        try {
                            action.watch.close();
                        } catch (QuitParsingException q) {
                            quit = q;
                        }
                        // A CLOSE action applies to a watch added with autoClose while this
                        // element was current. The watch is closed and dropped from the manager
                        // along with its anchor element.
                        watchList.remove(action.watch);
                    }
                }
            }
        }

        if (quit != null) {
            // Every open element is unwound so pending watches end before the document is ended
            // and the exception is rethrown. The element that just ended has already popped its
            // namespace entry, so it is not ended twice.
            while (!namespaceStack.isEmpty()) {
                endElement();  // ensure that pending watches are terminated
            }
            endDocument();
            warning(quit);
            throw quit;
        }
        eventNumber++;
    }

    @Override
    public void endDocument() throws XPathException {
        // This pops the document frame pushed by deferredStartDocument. A startDocument with no
        // element after it never pushes a frame, so the decrement then goes below zero and nothing
        // is closed.
        elementStackTop--;
        // The document receivers and watches are ended only when the outermost document frame is
        // removed.
        if (elementStackTop == 0) {
            for (Receiver out : activeReceiverStack) {
                out.endDocument();
            }

            int drop = receiverCountStack[elementStackTop];
            receiverCountStack[elementStackTop] = 0;

            for (int i=0; i<drop; i++) {
                Receiver out = activeReceiverStack.pop();
                out.close();
            }

            // Close watches associated with this document node as the outermost element

            List<ClosedownAction> activeWatchList = activeWatchStack.pop();
            // Unlike endElement, there is no phase ordering here, and a QuitParsingException
            // propagates immediately.
            for (int i = activeWatchList.size()-1; i >= 0; i--) {
                ClosedownAction action = activeWatchList.get(i);
                if (action.action == ClosedownAction.DEACTIVATE) {
                    action.watch.endSelectedParentNode(lastLocationId);
                } else {
                    action.watch.close();
                    watchList.remove(action.watch);
                }
            }
        }
        eventNumber++;
    }



    @Override
    public void comment(UnicodeString chars, Location locationId, int properties) throws XPathException {
        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.COMMENT);
        node.setParent(parent);
        node.setStringValue(chars.tidy());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);

        // Before the first element, the comment is only captured. Watches and receivers do not see
        // it until it is replayed after document start.
        if (startDocumentPending) {
            // we're before the first element of the document; capture the comment for later
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {
            for (Watch watch : watchList) {

                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.comment(chars, locationId, properties);
            }

            lastLocationId = locationId;
        }
        eventNumber++;
    }


    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) throws XPathException {
        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.PROCESSING_INSTRUCTION);
        node.setParent(parent);
        NoNamespaceName nodeName = new NoNamespaceName(target);
        node.setNodeName(nodeName);
        node.setStringValue(data.tidy());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);

        // A PI before the first element is captured for replay, in the same way as comments.
        if (startDocumentPending) {
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {
            for (Watch watch : watchList) {

                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.processingInstruction(target, data, locationId, properties);
            }

            lastLocationId = locationId;
        }
        eventNumber++;
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        // Unparsed entities are only recorded here. They are copied to each receiver opened at
        // document start.
        if (documentNode != null) {
            documentNode.setUnparsedEntity(name, systemID, publicID);
        }
    }


    /**
     * With autoClose, the watch is opened with a terminating receiver. It is then closed when the
     * current element ends, unless an active grouping scope captures it, in which case the scope
     * closes it.
     */
    public void addWatch(Watch watch, boolean autoClose) throws XPathException {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);

        // if the current watch manager is capturing group watches,
        // then make sure this one is captured as well;
        // in this case no closedown action is registered here
        boolean foundGroupCapture = false;
        if (!capturingScopes.isEmpty()) {
            for (GroupingScope scope: capturingScopes) {
                if (scope.isActive) {
                    scope.addWatch(watch);
                    // Capture assumes a node is open, since it anchors to the top of the stack
                    // without checking the depth.
                    watch.setAnchorNode(elementStack[elementStackTop - 1]);
                    foundGroupCapture = true;
                }
            }
        }
        // A watch added before any node is pushed gets no anchor and no closedown action, so the
        // only way it ends is an explicit removal.
        if (!foundGroupCapture && elementStackTop > 0) {
            // anchor the watch to the current element
            watch.setAnchorNode(elementStack[elementStackTop - 1]);

            if (autoClose) {
                activeWatchStack.peek().add(new ClosedownAction(watch, ClosedownAction.CLOSE));
            }
        }

        if (autoClose) {
            watch.open(Terminator.getInstance());
        }
    }

    public void removeWatch(Watch watch) {
        watchList.remove(watch);
    }

    /**
     * Get the namespace URI corresponding to a given prefix, using the innermost in-scope namespaces.
     *
     * @param prefix          the namespace prefix. May be the zero-length string, indicating
     *                        that there is no prefix. This indicates either the default namespace or the
     *                        null namespace, depending on the value of useDefault.
     * @param useDefault true if the default namespace is to be used when the
     *                        prefix is "". If false, the method returns the null namespace when the prefix is "".
     * @return the uri for the namespace.
     */
    @Override
    public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        // With useDefault false, an empty prefix always maps to the null namespace without
        // consulting the stack.
        if (!useDefault && prefix.isEmpty()) {
            return NamespaceUri.NULL;
        }
        // This needs at least one open element. It throws when the namespace stack is empty.
        return namespaceStack.peek().getURIForPrefix(prefix, useDefault);
    }

    /**
     * Get an iterator over all the prefixes declared in the innermost in-scope namespaces.
     */
    @Override
    public Iterator<String> iteratePrefixes() {
        return namespaceStack.peek().iteratePrefixes();
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
     * Early exit is allowed only when no accumulators are watched, since accumulators need every
     * event.
     */
    public boolean allowsEarlyExit() {
        return multiAccumulatorWatch == null;
    }

    public FleetingDocumentNode getDocumentNode() {
        return documentNode;
    }

    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    public void watchAccumulators(MultiAccumulatorWatch multiWatch) throws XPathException {
        multiAccumulatorWatch = multiWatch;
        // The accumulator watch is added with autoClose, so it closes when the node current at
        // registration ends.
        addWatch(multiWatch, true);
    }

    protected static class ClosedownAction {
        public final static int DEACTIVATE = 0;
        public final static int CLOSE = 1;

        public Watch watch;
        public int action;

        public ClosedownAction(Watch watch, int action) {
            this.watch = watch;
            this.action = action;
        }
    }

    // start a new scope for capturing watches
    public GroupingScope startGroupingScope() {
        return new GroupingScope();
    }

    // end a previously started scope for capturing watches
    public void endGroupingScope(GroupingScope current) throws XPathException {
        // close all watches in this scope
        for (Watch watch : current.watches) {
            watch.close();
            removeWatch(watch);
        }
    }

    // make a GroupingScope capture all new watches
    public void startCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.add(scope);
    }

    // stop a GroupingScope from capturing new watches
    public void stopCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.remove(scope);
    }

}
