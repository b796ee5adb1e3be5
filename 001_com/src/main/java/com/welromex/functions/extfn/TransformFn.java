/*
 * Runs a compiled stylesheet against a source node and returns the result as a new document node.
 * The first argument wraps the compiled stylesheet and the second is the source; if either is
 * empty, the result is an empty sequence. An optional third argument supplies global parameters as
 * nodes or maps. These are gathered into a parameter set and installed in a fresh controller
 * before templates are applied to the source. The output is normalized and built into a tree, and
 * the tree's root is returned.
 */
package com.welromex.functions.extfn;

import javax.xml.transform.TransformerException;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceNormalizerWithSpaceSeparator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * This class extends the transform() function, allowing parameters to be passed in as arguments.
 */

public class TransformFn extends SystemFunction {

    /**
     * Process a template
     * @param context - the XPath dynamic evaluation context
     * @param arguments the values of the arguments, as an array of Sequence objects
     * @return the result of the function in the form of a sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the function
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        try {
            AnyExternalObject item = (AnyExternalObject)arguments[0].head();
            if (item == null) {
                return EmptySequence.getInstance();
            }
            PreparedStylesheet pss = (PreparedStylesheet)(item.getWrappedObject());
            NodeInfo source = (NodeInfo)arguments[1].head();
            if (source == null) {
                return EmptySequence.getInstance();
            }
            // A new controller per call keeps the parameters and state of one call out of the
            // next.
            XsltController transformer = pss.newController();
            GlobalParameterSet params = new GlobalParameterSet();
            if (arguments.length == 3) {
                Item param;
                SequenceIterator iter = arguments[2].iterate();
                while ((param = iter.next()) != null) {
                    if (param instanceof NodeInfo) {
                        // Element and attribute nodes become one parameter each, named after the
                        // node and holding its atomized value. A document node contributes one
                        // parameter per child element, so a document holding <a>1</a><b>2</b> sets
                        // a to 1 and b to 2.
                        switch (((NodeInfo)param).getNodeKind()) {
                            case Type.ATTRIBUTE:
                            case Type.ELEMENT:
                                setTransformerParameter(param, params);
                                break;
                            case Type.DOCUMENT:
                                for (NodeInfo kid : ((NodeInfo) param).children(NodeKindTest.ELEMENT)) {
                                    setTransformerParameter(kid, params);
                                }
                                break;
                            default:
                                throw new XPathException("Parameters passed to saxon:transform() must be element, attribute, or document nodes");


                        }
                    } else if (param instanceof MapItem) {
                        for (KeyValuePair pair : ((MapItem) param).keyValuePairs()) {
                            AtomicValue key = pair.key;
                            GroundedValue val = pair.value.materialize();
                            // String keys become names in no namespace, and QName keys are used as
                            // they stand. Keys of any other type are skipped.
                            if (key instanceof StringValue) {
                                params.put(new StructuredQName("", NamespaceUri.NULL, key.getStringValue()), val);
                            } else if (key instanceof QNameValue) {
                                params.put(((QNameValue)key).getStructuredQName(), val);
                            }
                        }
                    } else {
                        throw new XPathException("Parameters passed to saxon:transform() must be nodes");
                    }
                }
            }
            Builder builder = context.getController().makeBuilder();
            if (builder instanceof TinyBuilder) {
                ((TinyBuilder)builder).setStatistics(context.getConfiguration().getTreeStatistics().RESULT_TREE_STATISTICS);
            }
            // Supplied values are converted to each parameter's declared type under the function
            // conversion rules. An untyped atomized value such as the element text 1 can therefore
            // bind to an xs:integer parameter.
            transformer.setApplyFunctionConversionRulesToExternalVariables(true);
            // Parameters must be installed here, before templates are applied, so that global
            // parameters are bound when the transformation starts.
            transformer.initializeController(params);
            // The normalizer turns whatever the templates produce into a document in the builder,
            // joining adjacent atomic values with a single space.
            Receiver out = new SequenceNormalizerWithSpaceSeparator(builder);
            transformer.applyTemplates(source, out);
            // A null root means no tree was built, and that case is returned as an empty sequence.
            NodeInfo result = builder.getCurrentRoot();
            if (result != null) {
                return result;
            } else {
                return EmptySequence.getInstance();
            }
        } catch (TransformerException e) {
            // Errors from controller setup or template application are converted to
            // XPathException, so callers see a single exception type.
            throw XPathException.makeXPathException(e);
        }
    }

    private static void setTransformerParameter(Item param, GlobalParameterSet params) throws XPathException {
        NodeName name = NameOfNode.makeName((NodeInfo) param);
        AtomicSequence val = param.atomize();
        params.put(name.getStructuredQName(), val);
    }

}
