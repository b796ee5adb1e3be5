package com.welromex.ee.validate;

import java.util.function.Function;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * This and the subsidiary classes are used when validating an existing mutable document in situ,
 * updating the type annotations and attributes of its nodes
 */
public class InSituValidator {

    /**
     * Ring of the last 16 copied elements. It relies on each element's startElement reaching
     * NodeUpdater before 16 more elements have been copied.
     */
    private final MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];
    private final MutableNodeInfo root;
    private final int validationMode;

    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    /**
     * Validate the document whose root is held in the InSituValidator object
     * @throws XPathException if the document is found to be invalid, or fails while being updated
     */

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        SequenceReceiver endPoint = new NodeUpdater(nodeBuffer, pipe);
        ParseOptions options = new ParseOptions()
                .withSchemaValidationMode(validationMode)
                .withSpaceStrippingRule(null);
        Receiver validator;
        if (root.getNodeKind() == Type.DOCUMENT) {
            validator = config.getDocumentValidator(endPoint, root.getSystemId(), options, null);
        } else {
            options = options.withTopLevelElement(NameOfNode.makeName(root).getStructuredQName());
            validator = config.getElementValidator(endPoint, options, Loc.NONE);
        }
        NodeCounter nodeCounter = new NodeCounter(nodeBuffer);
        // The informee runs for each element copied, so the validator sees a location whose line
        // number is the element's sequence number.
        pipe.setCopyInformee(CSharp.methodRef((Function<NodeInfo, Object>) nodeCounter::notifyElementNode));
        // Copying the tree through the validator drives NodeUpdater, which writes the resulting
        // annotations back onto the same nodes.
        root.copy(validator, 2, Loc.NONE);
    }

    /**
     * The task of this CopyInformee is to give a sequence number to each element as it is copied, and to
     * remember the element associated with that number in a circular buffer. The number is passed on
     * in place of the line number of the location.
     */

    private static class NodeCounter implements CopyInformee  {

        int counter = 0;

        final MutableNodeInfo[] nodeBuffer;

        public NodeCounter(MutableNodeInfo[] nodeBuffer) {
            this.nodeBuffer = nodeBuffer;
        }

        @Override
        public Location notifyElementNode(NodeInfo element) {
            nodeBuffer[counter%16] = (MutableNodeInfo)element;
            // The sequence number is carried in the line field; the index modulo 16 matches the
            // lookup in NodeUpdater.startElement.
            return new Loc(element.getSystemId(), counter++, 998877);
        }
    }

    /**
     * This is the receiver for the validated events. It uses the line number of each element's location
     * to find the original node in the buffer filled by NodeCounter, and updates that node's type
     * annotation and attributes; defaulted text content is inserted as a new text node.
     */

    private static class NodeUpdater extends ProxyReceiver {

        private MutableNodeInfo currentElement;
        final MutableNodeInfo[] nodeBuffer;


        public NodeUpdater(MutableNodeInfo[] nodeBuffer, PipelineConfiguration pipe) {
            // The validated events end in a Sink; the nodes are changed directly and no new tree
            // is built.
            super(new Sink(pipe));
            this.nodeBuffer = nodeBuffer;
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                                 Location location, int properties) throws XPathException {
            MutableNodeInfo node = nodeBuffer[location.getLineNumber()%16];
            node.setTypeAnnotation(type);
            currentElement = node;
            // Attributes are replaced as a whole, so defaulted attributes and the attribute
            // annotations from validation are written to the node.
            node.setAttributes(attributes);
        }

        @Override
        public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
            // option 8 marks text supplied as a default value by the validator
            if (ReceiverOption.contains(properties, 8)) {
                Orphan child = new Orphan(getConfiguration());
                child.setNodeKind(Type.TEXT);
                child.setStringValue(chars.tidy());
                // Defaulted content does not exist in the tree, so it is inserted into the current
                // element as a new text node.
                currentElement.insertChildren(new NodeInfo[]{child}, true, true);
            }
            super.characters(chars, locationId, properties);
        }

        @Override
        public boolean usesTypeAnnotations() {
            return true;
        }
    }



}
