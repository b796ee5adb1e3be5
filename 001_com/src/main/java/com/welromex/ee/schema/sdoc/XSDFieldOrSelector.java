/*
 * Parses an xs:field or xs:selector element into an IdentityField or IdentitySelector, for an
 * identity constraint to use. prepareAttributes first settles the default element namespace for
 * the XPath, then parses the xpath attribute. The result is turned into a matching pattern, using
 * either the streaming pattern maker (when the schema allows the id-xpath-syntax extension) or the
 * restricted SelectionParser. Fields also read saxon:order. The typed getters return null when the
 * element is of the other kind.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.FieldOrSelector;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * xs:field or xs:selector element
 */

public class XSDFieldOrSelector extends AnnotationParent {

    private FieldOrSelector fieldOrSelector = null;

    XSDFieldOrSelector() {
    }

    @Override
    protected void prepareAttributes() throws SchemaException {
        // The same class serves both elements, and the local name decides which component is built
        // and how the xpath is parsed.
        boolean isField = getLocalPart().equals("field");
        NamespaceUri defaultNS;
        AttributeMap atts = attributes();
        String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        String defaultNSstring = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        // An xpathDefaultNamespace attribute on this element takes precedence over the
        // schema-level default.
        if (defaultNSstring == null) {
            defaultNSstring = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNSstring != null) {
            // The three ## tokens pick the in-scope unprefixed namespace, the schema's target
            // namespace, or no namespace; any other string is taken as a namespace URI.
            switch (defaultNSstring) {
                case "##defaultNamespace":
                    defaultNS = getURIForPrefix("", true);
                    break;
                case "##targetNamespace":
                    defaultNS = getXSDSchema().getTargetNamespace();
                    break;
                case "##local":
                    defaultNS = NamespaceUri.NULL;
                    break;
                default:
                    defaultNS = NamespaceUri.of(defaultNSstring);
                    break;
            }
        } else {
            // With no default at either level, unprefixed names in the XPath are in no namespace.
            defaultNS = NamespaceUri.NULL;
        }
        String xpath = atts.getValue(NamespaceUri.NULL, "xpath");
        if (xpath == null) {
            missingAttribute("xpath");
            // A missing xpath is reported and "." is used, so the rest of the method still builds
            // a component.
            xpath = ".";
        }
        XPathStaticContext env = new XPathStaticContext(this);
        env.setDefaultElementNamespace(defaultNS);
        env.setXPathLanguageLevel(20);
        Pattern selector;
        Expression exp;
        try {
            // The full XPath parse runs first in both branches; a syntax error here skips both the
            // pattern building and the optimized-expression step.
            exp = new XPathParser(env).parse(xpath, 0, 0, env);
            boolean allowExtensions =
                    getXSDSchema().getAllowedExtensions().contains("id-xpath-syntax");
            if (allowExtensions) {
                List<String> reasonsForFailure = new ArrayList<>();
                selector = StreamingPatternMaker.makeStreamingPattern(exp, getConfiguration(), reasonsForFailure);
                if (!reasonsForFailure.isEmpty()) {
                    // Only the first reason is reported, as an XPathException caught below.
                    throw new XPathException(reasonsForFailure.get(0));
                }
            } else {
                SelectionParser selectionParser = new SelectionParser(env);
                // The xpath text is parsed again in the restricted selector/field syntax, and the
                // parsed expression is replaced by the parser's optimized form.
                selector = selectionParser.parseSelector(xpath, env, isField);
                exp = selectionParser.getOptimizedExpression();
            }
            selector.setLocation(env.getContainingLocation());
            selector.setRetainedStaticContext(env.makeRetainedStaticContext());
        } catch (XPathException err) {
            error(err.getMessage());
            // After the error is reported, an ErrorType node test and an empty-sequence expression
            // are used so that the field or selector can still be built.
            selector = new NodeTestPattern(ErrorType.getInstance());
            exp = Literal.makeEmptySequence();
        }

        processId();
        if (isField) {
            // saxon:order applies only to fields; it is trimmed before the comparison.
            String order = Whitespace.trim(getAttributeValue(NamespaceUri.SAXON, "order"));

            boolean ascending = true;
            if (order != null) {
                switch (order) {
                    case "ascending":
                        break;
                    case "descending":
                        ascending = false;
                        break;
                    // Any other value is reported, and the field keeps the ascending default.
                    default:
                        error("xs:field/@saxon:order must be 'ascending' or 'descending'");
                        break;
                }
            }

            // Fields and selectors get the same locator, pattern, expression, namespace context
            // and default namespace; only a field also records its sort direction.
            fieldOrSelector = new IdentityField(xpath);
            fieldOrSelector.setLocator(this);
            fieldOrSelector.setSelection(selector);
            fieldOrSelector.setSelectExpression(exp);
            fieldOrSelector.setNamespaceContext(makeNamespaceContext());
            fieldOrSelector.setXPathDefaultNamespace(defaultNS);

            ((IdentityField)fieldOrSelector).setAscending(ascending);
        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            fieldOrSelector.setLocator(this);
            fieldOrSelector.setSelection(selector);
            fieldOrSelector.setSelectExpression(exp);
            fieldOrSelector.setNamespaceContext(makeNamespaceContext());
            fieldOrSelector.setXPathDefaultNamespace(defaultNS);
        }
    }

    /**
     * Returns null for a selector, or before prepareAttributes has run.
     */
    IdentityField getIdentityField() {
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField) fieldOrSelector;
        } else {
            return null;
        }
    }

    IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector) fieldOrSelector;
        } else {
            return null;
        }
    }

}
