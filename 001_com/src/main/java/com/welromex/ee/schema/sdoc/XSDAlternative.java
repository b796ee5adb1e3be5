/*
 * Compiles an xs:alternative element of a schema document into a TypeAlternative.
 * prepareAttributes resolves the XPath default element namespace, compiles the test expression
 * with the schema's global parameters declared as variables, and records any type attribute as a
 * reference. validate checks the child sequence against a small state table and checks that a type
 * attribute and an inline type definition are not both present. postValidate then replaces the
 * type reference with one that points at an inline complexType or simpleType child. Callers read
 * the finished alternative through getTypeAlternative.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:alternative elements in schema documents
 */

public class XSDAlternative extends AnnotationParent {

    /**
     * Created in prepareAttributes; validate and postValidate dereference it, so prepareAttributes
     * must have run first.
     */
    private TypeAlternative alternative = null;

    /**
     * Process the attributes of this element.
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        // An absent attribute falls back to the schema document's setting, and defaultNamespace is
        // treated as non-null from here on.
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        NamespaceUri defaultNamespaceUri;
        // The three ## keywords map to the unprefixed in-scope namespace, the target namespace or
        // no namespace; any other string is taken as a literal URI.
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespaceUri = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespaceUri = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespaceUri = NamespaceUri.NULL;
        } else {
            defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
        }

        String xpath = atts.getValue(NamespaceUri.NULL, "test");
        XPathExpression condition = null;
        Map<StructuredQName, XPathVariable> parameters = new HashMap<>();
        // Without a test, condition stays null and parameters stays empty, but the alternative is
        // still created.
        if (xpath != null) {
            XPathStaticContext env = new XPathStaticContext(this);
            env.setDefaultElementNamespace(defaultNamespaceUri);

            env.setBaseURI(getBaseURI());
            // XPath 3.1 is allowed only when the any-xpath-version extension is enabled; otherwise
            // the level is 2.0.
            env.setXPathLanguageLevel(getXSDSchema().getAllowedExtensions().contains("any-xpath-version") ? 31 : 20);
            for (GlobalParam param : getXSDSchema().getGlobalParams()) {
                XPathVariable variable = env.declareVariable(param.getVariableQName());
                // Each global parameter becomes an XPath variable whose default is the parameter's
                // literal value, and it is also recorded in parameters, keyed by name, for the
                // TypeAlternative.
                GroundedValue defaultVal = ((Literal)param.getBody()).getGroundedValue();
                variable.setDefaultValue(defaultVal);
                parameters.put(param.getVariableQName(), variable);
            }

            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                condition = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    condition = xpe.createExpression("false()");
                } catch (XPathException e) {
                    // no action
                }
            }
        }

        EnterpriseConfiguration config = getSchema().getConfiguration();
        // The alternative keeps both the compiled condition and the original test text.
        alternative = new TypeAlternative(config, condition, xpath);
        alternative.setLocator(this);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(defaultNamespaceUri);
        alternative.setBaseURI(getBaseURI());
        alternative.setParameters(parameters);

        // Handle the type attribute immediately. An inline type definition
        // may replace it later.
        String attValue = atts.getValue(NamespaceUri.NULL, "type");
        if (attValue != null) {
            try {
                int fp = getFingerprint(attValue, 0);
                // Two particular built-in type fingerprints are rejected as element types, but the
                // reference is still stored after the error is reported.
                if (fp == 632 || fp == 630) {
                    error("Type " + attValue + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // State 0 accepts the first listed fingerprint and moves to state 1, or a simpleType or
        // complexType child and moves to state 2. State 1 accepts only those two types, and state
        // 2 accepts nothing. So the content is at most one child of the first kind, followed by at
        // most one inline type.
        checkContentModel(stateTerms, stateTargets, false);

        // the type attribute and an inline type definition are mutually exclusive

        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case 588:
                    // prepareAttributes sets a reference only from the type attribute, so a
                    // non-null reference here means both forms were given.
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case 621:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private static final int[] state0terms =
            {578, 621, 588};
    private static final int[] state0targets = {1, 2, 2};
    private static final int[] state1terms = {621, 588};
    private static final int[] state1targets = {2, 2};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so any prefix of the allowed sequence is accepted, including no
        // children at all.
        return state == 0 || state == 1 || state == 2;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case 588: {
                    // The inline type replaces any reference already set. Its containing
                    // declaration is taken from the parent's element declaration, and the cast
                    // requires the parent to be an XSDElement.
                    UserDefinedType schemaType = ((XSDComplexType) child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(
                            ((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
                case 621: {
                    UserDefinedType schemaType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(
                            ((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
                default:
                    break;
            }
        }

    }

    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

}
