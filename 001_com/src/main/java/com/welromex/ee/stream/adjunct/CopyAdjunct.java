/*
 * Streams a shallow copy of a streamed document or element node. processLeft runs when the node
 * starts: it records the node kind, optionally routes `next` through a validator, and writes the
 * start event. processRight writes the matching end event through the same `next`, so validation
 * covers everything written between the two. The feed holds state between the two calls: nodeKind
 * and the replaced `next` must survive from processLeft to processRight.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

public class CopyAdjunct extends StreamingAdjunct implements FeedMaker {

  @Override
  public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
    return new CopyFeed((Copy)getExpression(), out, context);
  }

  // Writes the start and end of a shallow copy of a streamed document or element node
  private static class CopyFeed extends ComplexNodeEventFeed {
    XPathContext context;
    /**
     * Set by processLeft and read by processRight to choose the end event. It stays 0 when the
     * context item is not a FleetingParentNode, and then no end event is written.
     */
    int nodeKind;

    public CopyFeed(Copy expression, ItemFeed result, XPathContext context) {
      super(expression, result, context);
    }

    @Override
    protected void processLeft(XPathContext context) throws XPathException {
      Item item = context.getContextItem();
      Copy expression = (Copy)getExpression();
      // Any other kind of context item produces no output from this method.
      if (item instanceof FleetingParentNode) {
        FleetingParentNode node = (FleetingParentNode)item;
        nodeKind = node.getNodeKind();

        switch (nodeKind) {
          case Type.DOCUMENT: {
            // Without type preservation, the document validator is built with a rule that strips
            // no whitespace. The replacement `next` also receives the endDocument call later.
            if (!expression.isPreservingTypes()) {
              Controller controller = context.getController();
              Configuration config = controller.getConfiguration();
              ParseOptions options = expression.getValidationOptions().
                withSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
              Receiver
                val = config.getDocumentValidator(next, node.getBaseURI(), options, expression.getLocation());
              next = new ComplexContentOutputter(val);
            }
            next.startDocument(0);
            break;
          }
          case Type.ELEMENT: {
            NodeName elemName = NameOfNode.makeName(node);
            // Validation action code 3 gives AnyType, and any other code gives Untyped.
            SchemaType typeCode = expression.getValidationAction() == 3 ? AnyType.getInstance() : Untyped.getInstance();
            int properties = expression.isBequeathNamespacesToChildren()
              ? 0
              : 128;
            if (!expression.isPreservingTypes()) {
              Controller controller = context.getController();
              assert(controller != null);
              ParseOptions options = expression.getValidationOptions().
                withTopLevelElement(elemName.getStructuredQName());
              // A ValidationException raised while building the element validator is reported
              // through dynamicError, and `next` is then left unwrapped.
              try {
                Receiver val = context.getConfiguration().
                  getElementValidator(next, options, expression.getLocation());
                next = new ComplexContentOutputter(val);
              } catch (ValidationException e) {
                dynamicError(e);
              }
            }
            // Uses the streamed node's base URI only when no system id has already been set
            // downstream.
            if (next.getSystemId() == null) {
              next.setSystemId(node.getBaseURI());
            }
            next.startElement(elemName, typeCode, expression.getLocation(), properties);
            // With copy-namespaces, all in-scope namespaces are copied; otherwise only the binding
            // for the element's own name is written, except when that binding is the
            // default-namespace undeclaration.
            if (expression.isCopyNamespaces()) {
              next.namespaces(node.getAllNamespaces(), 64);
            } else {
              // need to recreate the element namespace
              NamespaceBinding ns = elemName.getNamespaceBinding();
              if (!ns.isDefaultUndeclaration()) {
                next.namespace(ns.getPrefix(), ns.getNamespaceUri(), 0);
              }
            }
            break;
          }
          default:
            // Only documents and elements are handled; any other node kind throws.
            throw new UnsupportedOperationException();       // should not happen
        }
      }
    }

    @Override
    protected void processRight(XPathContext context) throws XPathException {
      // Errors from writing the end event are reported through dynamicError rather than propagated
      // directly.
      try {
        if (nodeKind == Type.DOCUMENT) {
          next.endDocument();
        } else if (nodeKind == Type.ELEMENT) {
          next.endElement();
        }
      } catch (XPathException e) {
        dynamicError(e);
      }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
      return null;
    }
  }
}
