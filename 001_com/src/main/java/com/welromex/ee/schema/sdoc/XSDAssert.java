/*
 * Compiles the test of an xs:assert-style element into an Assertion. prepareAttributes rejects XSD
 * 1.0 and resolves xpathDefaultNamespace into a default element namespace. It then builds an XPath
 * static context that declares $value and one variable for each schema global parameter, and
 * compiles the test. For elements with local name assert that are not marked streamable, it
 * compiles with CustomizedXPath, whose postProcess rewrites the expression so it yields the
 * failing nodes instead of a boolean. An optional Saxon-namespace streamable flag triggers a
 * streamability analysis: the resulting sweep is stored on the assertion, or the reasons are
 * reported as a warning.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.BooleanValue;

/**
  * Handler for xs:assert elements in a schema
  */


public class XSDAssert extends AnnotationParent {

    private Assertion assertion = null;

    public XSDAssert() {
    }

    protected void prepareAttributes() throws SchemaException {
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:assert element requires XSD 1.1 to be enabled");
        }

        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // An absent local xpathDefaultNamespace falls back to the schema-wide setting, and the
        // switch below resolves either one the same way.
        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }

        NamespaceUri defaultNamespaceUri;
        // Three tokens map to the in-scope default namespace, the target namespace or no
        // namespace; any other string is used as a literal namespace URI.
        switch (defaultNamespace) {
            case "##defaultNamespace":
                defaultNamespaceUri = getURIForPrefix("", true);
                break;
            case "##targetNamespace":
                defaultNamespaceUri = getXSDSchema().getTargetNamespace();
                break;
            case "##local":
                defaultNamespaceUri = NamespaceUri.NULL;
                break;
            default:
                defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
                break;
        }

        boolean streamable = false;
        // The streamable flag is read from the Saxon namespace, not from the no-namespace
        // attributes that allowAttributes checks.
        String streamableAtt = atts.getValue(NamespaceUri.SAXON, "streamable");
        if (streamableAtt != null) {
            streamable = parseBooleanAttribute("streamable", streamableAtt);
        }

        String xpath = atts.getValue(NamespaceUri.NULL, "test");
        // A missing test is reported and replaced by "." so that compilation and the Assertion
        // below can still go ahead.
        if (xpath == null) {
            missingAttribute("test");
            xpath = ".";
        }

        Configuration config = getConfiguration();
        XPathStaticContext env = new XPathStaticContext(this);
        env.setDefaultElementNamespace(defaultNamespaceUri);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        // The test is compiled against a parentless element as its context item.
        env.setRequiredContextItemType(NodeKindTest.ELEMENT);
        env.setContextItemParentless(true);
        env.setContainingLocation(new AttributeLocation(this, NamespaceUri.NULL.qName("test")));
        // The XPath language level comes from the configuration, except that the any-xpath-version
        // extension forces level 31.
        int xpathVersion = config.getConfigurationProperty(Feature.XPATH_VERSION_FOR_XSD);
        if (getXSDSchema().getAllowedExtensions().contains("any-xpath-version")) {
            xpathVersion = 31;
        }
        env.setXPathLanguageLevel(xpathVersion);

        // $value is declared first and handed to the Assertion together with the map of parameter
        // variables keyed by name.
        XPathVariable valueVariable = env.declareVariable(NamespaceUri.NULL, "value");
        Map<StructuredQName, XPathVariable> parameters = new HashMap<>();
        for (GlobalParam param : getXSDSchema().getGlobalParams()) {
            XPathVariable variable = env.declareVariable(param.getVariableQName());
            // Each global parameter body must be a Literal for this cast, and its grounded value
            // becomes the variable's default value.
            GroundedValue defaultVal = ((Literal) param.getBody()).getGroundedValue();
            variable.setDefaultValue(defaultVal);
            parameters.put(param.getVariableQName(), variable);
        }

        boolean isComplex = getLocalPart().equals("assert");
        // Failing nodes are returned only for elements named assert that are not streamable; e.g.
        // a streamable xs:assert uses the plain evaluator and yields a boolean.
        boolean returnFailingNodes = isComplex && !streamable;
        XPathEvaluator xpe =
                returnFailingNodes ? new XSDAssert.CustomizedXPath(getConfiguration()) : new XPathEvaluator(getConfiguration());

        XPathExpression condition;
        try {
            xpe.setStaticContext(env);
            condition = xpe.createExpression(xpath);
        } catch (XPathException err) {
            // A compile error is reported, and the test becomes false(), so the Assertion is still
            // built; if even false() failed to compile, that would be an internal error.
            error(err.getMessage());
            try {
                condition = xpe.createExpression("false()");
            } catch (XPathException e2) {
                throw new AssertionError(e2.getMessage());
            }
        }

        assertion = new Assertion(getSchema().getConfiguration(),
                                  condition,
                                  valueVariable,
                                  parameters,
                                  xpath);
        assertion.setReturnsFailingNodes(returnFailingNodes);
        assertion.setStaticContext(env);

        String message = atts.getValue(NamespaceUri.SAXON, "message");
        assertion.setMessage(message);

        if (streamable) {
            // This is a plain substring test on the source text, so any occurrence of "$value",
            // even inside a string literal, skips the analysis.
            if (xpath.contains("$value")) {
                warning("Assertion is not streamable because it refers to $value");
            } else {
                // Streamability is judged with a striding element as the context item; a
                // free-ranging sweep means not streamable, and any other sweep is recorded.
                ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(NodeKindTest.ELEMENT, false, Posture.STRIDING);
                List<String> reasons = new ArrayList<>();
                PostureAndSweep ps = Streamability.getStreamability(condition.getInternalExpression(), contextInfo, reasons);
                if (ps.getSweep() == Sweep.FREE_RANGING) {
                    StringBuilder sb = new StringBuilder("Assertion {").append(xpath).append("} is not streamable. ");
                    for (String r : reasons) {
                        sb.append(r).append(". ");
                    }
                    warning(sb.toString());
                } else {
                    assertion.setSweep(ps.getSweep());
                }
            }
        }

        processId();
    }

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * XPath evaluator specialised so that assertions return the failing nodes
     */

    public static class CustomizedXPath extends XPathEvaluator {

        public CustomizedXPath(Configuration config) {
            super(config);
        }

        /**
         * Rewrites the compiled test so that its result is the sequence of failing nodes, which is
         * empty when the assertion holds. Leading let expressions are walked through, and only the
         * innermost action is replaced, so the let bindings stay in scope. An every over nodes
         * becomes a for that yields each item failing the condition; empty(X) over nodes becomes
         * X; anything else becomes a filter on the context item by not(test).
         */
        protected Expression postProcess(Expression exp, ExpressionVisitor visitor, ContextItemStaticInfo cit) throws XPathException {
            // Handle the case of expressions such as every(...) or empty(//*) over nodes, which should return
            // the failing nodes, not true or false.

            Expression core = exp;
            Operand lastOp = null;
            // lastOp keeps the action operand of the innermost let; a rewritten core is put back
            // there instead of being returned alone.
            while (core instanceof LetExpression) {
                lastOp = ((LetExpression) core).getActionOp();
                core = lastOp.getChildExpression();
            }
            // operator 33 identifies an "every" expression
            if (core instanceof QuantifiedExpression && ((QuantifiedExpression) core).getOperator() == 33) {
                QuantifiedExpression every = (QuantifiedExpression) core;
                // Only an every over a node sequence is rewritten; an every over atomic values
                // falls through to the generic not() filter at the end.
                if (every.getSequence().getItemType() instanceof NodeTest) {

                    Operand sequenceOp = every.getSequenceOp();
                    Operand satisfiesOp = every.getActionOp();

                    // rewrite (every $v in X satisfies Y) as
                    // for $v in X return (if (Y) then () else $v)

                    Expression satisfies = satisfiesOp.getChildExpression();

                    // if (Y) then () else $v
                    Expression[] conditions = new Expression[]{satisfies, Literal.makeLiteral(BooleanValue.TRUE)};
                    // Read as if Y then () else $v: the true() literal makes the second action the
                    // else branch. The new reference starts bound to the quantifier's variable.
                    Expression[] actions = new Expression[]{Literal.makeEmptySequence(), new LocalVariableReference(every)};
                    Choose choose = new Choose(conditions, actions);

                    // for $v in X
                    ForExpression forEx = new ForExpression();
                    forEx.setSequence(sequenceOp.getChildExpression());
                    forEx.setVariableQName(every.getVariableQName());
                    forEx.setAction(choose);

                    // References to $v inside the condition still point at the quantifier's
                    // binding, so they are rebound to the new for expression.
                    ExpressionTool.rebindVariableReferences(choose, every, forEx);

                    if (lastOp != null) {
                        lastOp.setChildExpression(forEx);
                        // The whole let chain, now holding the for, is optimised again from the
                        // top.
                        return exp.optimize(visitor, cit);
                    } else {
                        return forEx.optimize(visitor, cit);
                    }
                }
            } else if (core.isCallOn(Empty.class)) {
                // For empty(X) over nodes, every node in X is a failure, so X itself replaces the
                // call; e.g. empty(//bad) yields all bad elements. This branch returns without
                // optimising.
                Operand op = ((SystemFunctionCall) core).getOperanda().getOperand(0);
                if (op.getChildExpression().getItemType() instanceof NodeTest) {
                    if (lastOp != null) {
                        lastOp.setChildExpression(op.getChildExpression());
                        return exp;
                    } else {
                        return op.getChildExpression();
                    }
                }
            }

            // otherwise return the context item when the assertion is false
            Expression notExp = SystemFunction.makeCall("not", exp.getRetainedStaticContext(), exp);
            // For example, a test @a > 0 becomes .[not(@a > 0)], which yields the element when the
            // test is false and () when it is true.
            return new FilterExpression(new ContextItemExpression(), notExp);
        }
    }

}
