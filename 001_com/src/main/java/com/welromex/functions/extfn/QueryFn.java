/*
 * Runs a compiled XQuery held inside an external object and returns its results. The context item
 * comes from the second argument if one is given, or else from the caller's context. The third
 * argument provides external parameters as nodes. An empty first argument gives an empty sequence.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.EmptySequence;

/**
 * saxon:query() function
 */
public class QueryFn extends SystemFunction {

    /**
     * Run a compiled query, optionally with a context item and parameters
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        AnyExternalObject queryExpression = (AnyExternalObject) arguments[0].head();
        // With an empty first argument the function returns an empty sequence.
        if (queryExpression == null) {
            return EmptySequence.getInstance();
        }
        // The wrapped object must be an XQueryExpression, or this cast fails.
        XQueryExpression exp = (XQueryExpression) queryExpression.getWrappedObject();


        DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());
        // Once a second argument is passed, an empty value leaves the query with no context item.
        // It does not fall back to the caller's context item.
        if (arguments.length >= 2) {
            Item source = arguments[1].head();
            if (source != null) {
                dqc.setContextItem(source);
            }
        } else {
            Item co = context.getContextItem();
            if (co != null) {
                dqc.setContextItem(context.getContextItem());
            }
        }

        if (arguments.length == 3) {
            SequenceIterator iter = arguments[2].iterate();
            for (Item param ; (param=iter.next()) != null; ) {
                if (!(param instanceof NodeInfo)) {
                    throw new XPathException("Parameters passed to saxon:query() must be nodes");
                }
                // An element or attribute becomes one parameter, named by the node's name and set
                // to its atomized value. For example, an element p:x containing 5 sets $p:x. A
                // document node contributes one parameter for each child element, and its other
                // children are ignored.
                switch (((NodeInfo) param).getNodeKind()) {
                    case Type.ELEMENT:
                    case Type.ATTRIBUTE:
                        AtomicSequence val = param.atomize();
                        dqc.setParameter(NameOfNode.makeName((NodeInfo)param).getStructuredQName(), val);
                        break;
                    case Type.DOCUMENT:
                        for (NodeInfo kid : ((NodeInfo) param).children(NodeKindTest.ELEMENT)) {
                            val = kid.atomize();
                            dqc.setParameter(NameOfNode.makeName(kid).getStructuredQName(), val);
                        }
                        break;
                    default:
                        throw new XPathException("Parameters passed to saxon:query() must be element, attribute, or document nodes");
                }
            }
        }
        // Results are pulled from the query's iterator as the caller consumes them, so evaluation
        // continues after this method returns.
        return SequenceTool.toLazySequence(exp.iterator(dqc));
    }


}
