package com.welromex.ee.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * Implement the saxon:schema-type() extension function, which returns the schema type
 * of a supplied node or atomic value
 */


public class SchemaTypeFn extends SystemFunction {

    /**
     * Call the function. Must be overridden in a subclass unless makeOptimizedFunctionCall() is overridden
     *
     * @param context   the XPath dynamic evaluation context
     * @param arguments the actual arguments to be supplied
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs within the function
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

        // An empty argument gives null here, so the function returns the empty sequence.
        Item item = arguments[0].head();
        if (item == null) {
            return EmptySequence.getInstance();
        }

        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            SchemaType type = node.getSchemaType();
            // A node with no type annotation yields the empty sequence rather than a type
            // function.
            if (type == null) {
                // This means no type annotation
                return EmptySequence.getInstance();
            } else {
                return type.getComponentAsFunction();
            }
        }

        // For an atomic value the result is the function for its own atomic type, never a node
        // annotation.
        if (item instanceof AtomicValue) {
           AtomicType type = ((AtomicValue)item).getItemType();
           return type.getComponentAsFunction();
        }
        // Reached for items that are neither nodes nor atomic values, such as functions or maps.
        return EmptySequence.getInstance();
    }
}
