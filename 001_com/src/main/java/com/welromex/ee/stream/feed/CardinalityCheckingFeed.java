/*
 * Passes each item and each top-level node of the input on to the downstream feed while counting
 * them. It raises a dynamic error as soon as the count breaks the cardinality taken from a
 * CardinalityChecker or a treat call. Items are counted in append and startSelectedParentNode.
 * Nodes that arrive as events are counted at their first event at depth zero, which level tracks.
 * Counting stops at three, because later items cannot change the outcome, and close reports an
 * empty input when zero items are not allowed.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.TreatFn;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Cardinality;

/**
 * Feed that performs a run-time cardinality check on its input, either using
 * an instance of expression {@link CardinalityChecker} or an expression
 * consisting of a {@link SystemFunctionCall} on the name "treat".
 */

public class CardinalityCheckingFeed extends ItemFeed {

    /**
     * Nesting depth of node events; a start or leaf event seen at depth zero begins a new
     * top-level item.
     */
    private int level = 0;
    /**
     * Items seen so far; it stops at 3 because checkCount no longer increments once the count
     * exceeds 2.
     */
    private int count = 0;
    private final int requiredCardinality;
    private final RoleDiagnostic role;

    /**
     * Create a CardinalityCheckingFeed
     * @param exp                 the cardinality-checking expression
     * @param result              the downstream consumer of the items
     * @param context             the dynamic context to be used for evaluation of the input
     */
    public CardinalityCheckingFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
        // Both accepted expression kinds supply the same two facts: the required cardinality, and
        // the role used to word the error messages. Any other expression is rejected with
        // IllegalArgumentException.
        if (exp instanceof CardinalityChecker) {
            this.requiredCardinality = ((CardinalityChecker) exp).getRequiredCardinality();
            this.role = ((CardinalityChecker) exp).getRoleLocator();
        } else if (exp.isCallOn(TreatFn.class)) {
            TreatFn fn = (TreatFn) ((SystemFunctionCall) exp).getTargetFunction();
            requiredCardinality = fn.getRequiredCardinality();
            this.role = fn.makeRoleDiagnostic();
        } else {
            throw new IllegalArgumentException();
        }
    }


    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A selected parent node counts as one item before the downstream feed is asked for its
        // receiver; after failure null is returned, so no receiver is offered.
        if (!hasFailed()) {
            checkCount();
            return getResultFeed().startSelectedParentNode(node, locationId);
        } else {
            return null;
        }
    }


    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!hasFailed()) {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }


    /**
     * Notify an item to the consumer.
     *
     * @param item An item. Must not be null.
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            checkCount();
            getNextOutputter().append(item);
        }
    }

    /**
     * Example with exactly one item required: the first item takes count to 1 and passes, and the
     * second takes it to 2 and fails because many items are not allowed. With an empty-only
     * cardinality the first item already fails.
     */
    private void checkCount() throws XPathException {
        if (hasFailed() || count > 2) {
            return;
        }
        count++;
        if (count == 1 && requiredCardinality == StaticProperty.EMPTY) {
            typeError("The only value allowed for the " + role.getMessage() + " is an empty sequence", role.getErrorCode());
        }
        if (count == 2 && !Cardinality.allowsMany(requiredCardinality)) {
            typeError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
        }
    }

    /**
     * Notification that the end of the sequence has been reached.
     *
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            // A missing item can only be detected here, once the whole sequence has been seen; the
            // return keeps the downstream outputter from being closed after the error.
            if (count == 0 && !Cardinality.allowsZero(requiredCardinality)) {
                typeError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
                return;
            }
            getNextOutputter().close();
        }
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, errorCode, getExpression().getLocation());
        // Only the CardinalityChecker form is flagged as a type error; the treat form raises the
        // same message without that flag.
        e.setIsTypeError(getExpression() instanceof CardinalityChecker);
        dynamicError(e);
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        // The post-increment tests the depth before this event, so only an outermost document
        // counts; unlike startElement, the depth changes even after failure, as it does in
        // endDocument.
        if (level++ == 0) {
            checkCount();
        }
        super.startDocument(properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        if (hasFailed()) {
            return;
        }
        // On failure the method returns before this line, so the depth is not raised; endElement
        // likewise skips its decrement once failed.
        if (level++ == 0) {
            checkCount();
        }
        super.startElement(elemName, type, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        if (hasFailed()) {
            return;
        }
        if (level++ == 0) {
            checkCount();
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        if (hasFailed()) {
            return;
        }
        // A namespace or attribute at depth zero is a standalone top-level node, so it counts as
        // an item. It has no end event, so the level is left unchanged.
        if (level == 0) {
            checkCount();
        }
        super.namespace(prefix, namespaceUri, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        if (hasFailed()) {
            return;
        }
        if (level == 0) {
            checkCount();
        }
        super.attribute(attName, typeCode, value, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        if (hasFailed()) {
            return;
        }
        level--;
        super.endElement();
    }

    @Override
    public void endDocument() throws XPathException {
        level--;
        super.endDocument();
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Text, processing instructions and comments have no end event, so at depth zero each one
        // is a whole item and level stays unchanged.
        if (level == 0) {
            checkCount();
        }
        super.characters(chars, locationId, properties);
    }

    @Override
    public void processingInstruction(String target, UnicodeString data, Location locationId, int properties) throws XPathException {
        if (level == 0) {
            checkCount();
        }
        super.processingInstruction(target, data, locationId, properties);
    }

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (level == 0) {
            checkCount();
        }
        super.comment(chars, locationId, properties);
    }


}
