package com.welromex.ee.stream.feed;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * The feed for an element constructor whose content is streamed: the start tag is written when the
 * feed is opened, the items of the content are written as they arrive, and the end tag is written
 * when the feed is closed.
 */
public class ElementCreatorFeed extends ComplexNodeEventFeed {

    public ElementCreatorFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    protected void processLeft(XPathContext context) throws XPathException {
        ElementCreator exp = (ElementCreator) getExpression();
        try {
            // The name is evaluated in the context current when the feed starts, before any
            // content arrives.
            NodeName elemName = exp.getElementName(context, null);
            SchemaType typeCode = Untyped.getInstance();
            // Unless types are preserved, the content passes through an element validator
            if (!exp.isPreservingTypes()) {
                Receiver validator = context.getConfiguration().getElementValidator(
                        next, exp.getValidationOptions().withTopLevelElement(elemName.getStructuredQName()),
                        exp.getLocation());
                // Because next is replaced, the content and the endElement in processRight also
                // pass through the validator.
                next = new ComplexContentOutputter(validator);
            }
            // Properties stay zero when namespaces are bequeathed to children.
            int properties = exp.isBequeathNamespacesToChildren() ? 0 : 128;
            next.startElement(elemName, typeCode, exp.getLocation(), properties);
            exp.outputNamespaceNodes(next, elemName, null);
        } catch (XPathException e) {
            // Location and context are attached where missing, and the error then goes to
            // dynamicError.
            dynamicError(e.maybeWithLocation(exp.getLocation()).maybeWithContext(context));
        }
    }

    @Override
    protected void processRight(XPathContext context) throws XPathException {
        // This is the same outputter that received startElement, including any validator placed in
        // front of it.
        next.endElement();
    }
}
