package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.validate.ValidationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.CollectionFn;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ResourceResolverDelegate;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class to hold the representation of an assertion (general or simple, at element or type level)
 */
public class Assertion extends SchemaStructure implements SchemaComponent, SerializableSchemaComponent {

    /**
     * The compiled test expression. Its internal expression alone decides equals() and hashCode().
     */
    private XPathExpression condition;
    private XPathVariable valueVariable;
    private Map<StructuredQName, XPathVariable> declaredParams;
    private String conditionText;
    private String message;
    private XPathStaticContext staticContext;
    /**
     * FREE_RANGING is the default, and serialize() writes a sweep attribute only when the value
     * differs from it.
     */
    private Sweep sweep = Sweep.FREE_RANGING;
    /**
     * When true, testComplex takes every item the condition returns as a failing node. When false,
     * it uses the effective boolean value of the condition.
     */
    private boolean returnsFailingNodes;

    public Assertion() {}

    /**
     * Create an assertion
     *
     * @param config The Saxon and Schema configuration
     * @param condition the XPath assertion expression itself
     * @param valueVariable the $value variable, if there is one
     * @param params declared parameters (external variables)
     * @param text the text of the assertion expression, for error messages and serialization
     */

    public Assertion(EnterpriseConfiguration config, XPathExpression condition, XPathVariable valueVariable, Map<StructuredQName, XPathVariable> params, String text) {
        setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.declaredParams = params;
        conditionText = text;
    }

    /**
     * Get the condition expressing the assertion
     *
     * @return the condition expression itself
     */

    public XPathExpression getCondition() {
        return condition;
    }

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     * Get the text of the assertion expression
     *
     * @return textual representation of the expression
     */

    public String getConditionText() {
        return conditionText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setSweep(Sweep sweep) {
        this.sweep = sweep;
    }

    public Sweep getSweep() {
        return sweep;
    }

    public void setReturnsFailingNodes(boolean failingNodes) {
        this.returnsFailingNodes = failingNodes;
    }

    public void setStaticContext(XPathStaticContext staticContext) {
        this.staticContext = staticContext;
    }

    public XPathStaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Test the assertion (for an assertion depending only on $value)
     *
     * @param value the value to bind to the $value variable (may be null)
     * @param rules used as a source for getting the processor configuration
     * @return true if the condition is satisfied, false if not
     */

    public boolean testSimple(/*@Nullable*/ AtomicSequence value, ConversionRules rules) {
        Configuration config;
        XPathDynamicContext context;
        // Only a ValidationContext supplies a controller and the actual validation parameters, so
        // declared parameters are bound only in this branch. In the other branch the configuration
        // comes from staticContext, which must already be set.
        if (rules instanceof ValidationContext) {
            try {
                Controller controller = ((ValidationContext)rules).getController();
                config = controller.getConfiguration();
                ValidationParams actualParams = ((ValidationContext)rules).getValidationParams();
                context = condition.createDynamicContext(controller, null);
                ValidationParams.setValidationParams(declaredParams, actualParams, context);
            } catch (XPathException err) {
                // Failure to build the dynamic context is not reported as a validation failure. It
                // escapes as an unchecked exception that carries only the message.
                throw new IllegalStateException(err.getMessage());
            }
        } else {
            context = condition.createDynamicContext();
            (context.getXPathContextObject()).getController();
            config = staticContext.getConfiguration();
        }
        // This runs after the context is built and before any evaluation, so doc() and
        // collection() are already restricted when the condition runs.
        setDocumentsAndCollections(config, context);
        try {
            if (getValueVariable() != null) {
                // A null value is bound as the empty sequence, so a declared $value is always
                // bound before evaluation.
                context.setVariable(getValueVariable(), value == null ? EmptySequence.getInstance() : value);
            }
            return ExpressionTool.effectiveBooleanValue(condition.iterate(context)); // TODO: set the "focus is at risk" flag
        } catch (UncheckedXPathException err) {
            ErrorReporter reporter = context.getErrorReporter();
            reporter.report(new XmlProcessingException(err.getXPathException()).asWarning());
            return false;
        } catch (XPathException err) {
            ErrorReporter reporter = context.getErrorReporter();
            reporter.report(new XmlProcessingException(err).asWarning());
            return false;
        }
    }

    /**
     * Test the assertion (for an assertion depending on more than just $value)
     *
     * @param contextItem The context node against which the assertion is tested
     * @param value the value to bind to the $value variable (may be null)
     * @param rules used as a source of interfaces to use for events and error reporting
     * @return the list of nodes that cause the assertion to fail (empty list if it succeeds)
     */

    public List<NodeInfo> testComplex(NodeInfo contextItem, /*@Nullable*/ AtomicSequence value, ValidationContext rules) {
        // The result is empty only when the assertion holds. Every failure path adds at least one
        // node.
        Configuration config;
        XPathDynamicContext context;
        try {
            Controller controller = rules.getController();
            config = controller.getConfiguration();
            ValidationParams actualParams = rules.getValidationParams();
            context = condition.createDynamicContext(controller, contextItem);
            ValidationParams.setValidationParams(declaredParams, actualParams, context);
            if (getValueVariable() != null) {
                context.setVariable(getValueVariable(), value == null ? EmptySequence.getInstance() : value);
            }
        } catch (XPathException err) {
            // impossible when context item supplied
            throw new IllegalStateException(err.getMessage());
        }
        setDocumentsAndCollections(config, context);
        final List<NodeInfo> result = new ArrayList<NodeInfo>();
        try {
            if (returnsFailingNodes) {
                // Every item the condition returns is cast to NodeInfo, so in this mode the
                // expression must return only nodes.
                SequenceTool.supply(
                    condition.iterate(context),
                    item -> {
                        NodeInfo node = (NodeInfo) item;
                        result.add(node);
                    });
                return result;

            } else {
                boolean ok = condition.effectiveBooleanValue(context);
                if (!ok) {
                    // TODO - mechanically, we'd have to represent the global assertion as a node
                    result.add(contextItem);
                }
            }
        } catch (UncheckedXPathException err) {
            ErrorReporter reporter = context.getErrorReporter();
            reporter.report(new XmlProcessingException(err.getXPathException()).asWarning());
            result.add(contextItem);
        } catch (XPathException err) {
            ErrorReporter reporter = context.getErrorReporter();
            reporter.report(new XmlProcessingException(err).asWarning());
            // On any dynamic error the context node itself is returned as the failing node.
            result.add(contextItem);
        }
        return result;
    }

    /**
     * Blocks external resources during assertion evaluation. Any doc() request fails with
     * FODC0002. The default collection is set to the empty-collection URI, so collection() with no
     * argument yields an empty sequence. Any other collection URI raises an error. The default
     * collection is set on the controller reached through the context, not on the context alone.
     */
    public static void setDocumentsAndCollections(Configuration config, XPathDynamicContext context) {
        context.setResourceResolver(new ResourceResolverDelegate(request -> {
            throw new UncheckedXPathException(new XPathException("Use of doc() function within an assertion is not allowed", "FODC0002"));
        }));
        context.getXPathContextObject().getController().setDefaultCollection(CollectionFn.EMPTY_COLLECTION_URI);
        context.setCollectionFinder((collectionContext, collectionURI) -> {
            if (collectionURI.equals(CollectionFn.EMPTY_COLLECTION_URI)) {
                return CollectionFn.EMPTY_COLLECTION;
            } else {
                throw new XPathException("No collections are available when processing assertions");
            }
        });
    }

    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    /**
     * Two assertions with equal compiled expressions compare equal even when their message, sweep,
     * parameters or static context differ.
     */
    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().isEqual(((Assertion) other).condition.getInternalExpression());
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // staticContext must be non-null here, because the namespace context, default namespace
        // and base URI are all read from it.
        serializer.startElement("assertion");
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace().toString());
        serializer.emitAttribute("xml:base", staticContext.getStaticBaseURI());
        if (sweep != Sweep.FREE_RANGING) {
            serializer.emitAttribute("sweep", sweep.toString());
        }
        serializer.endElement();
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        Assertion thisAssertion = this;
        // Property accessor keyed by the string value of the first argument. An unrecognised key
        // yields the empty sequence rather than an error.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Assertion");
                case "implementation":
                    return new ObjectValue<>(thisAssertion);
                case "test":
                    return makeXPathExpressionPropertyRecord(conditionText, staticContext.getNamespaceResolver(), staticContext.getStaticBaseURI());
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
