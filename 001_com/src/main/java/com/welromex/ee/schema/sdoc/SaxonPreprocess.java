/*
 * Compiles the attributes of a saxon:preprocess element into up to two Assertion objects: a
 * required "action" and an optional "reverse". Both are XPath expressions compiled in one static
 * context that declares the variable $value. Their default element namespace comes from
 * xpathDefaultNamespace, or else from the schema-level setting. When an expression fails to
 * compile, the error is reported and a constant string expression is compiled in its place, so the
 * objects are still created. The getters return whatever prepareAttributes has stored, so they
 * give null before it runs.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Saxon extension: the saxon:preprocess element, which can appear within xsd:appinfo
 * and allows an arbitrary preprocessing action to be performed on element or attribute
 * content before it is validated.
 *
 * <!-- Category: declaration -->
 */

public class SaxonPreprocess extends AnnotationParent {

    /**
     * Filled by prepareAttributes; reverseAction stays null when the element has no reverse
     * attribute.
     */
    private Assertion action = null;
    private Assertion reverseAction = null;

    /**
     * Check the attributes and compile the "action" and "reverse" expressions
     */

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();

        String[] allowed = new String[]{
                "action", "id", "reverse", "xpathDefaultNamespace"
        };
        allowAttributes(atts, allowed);

        String defaultNamespace = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            // Falls back to the xs:schema level setting when the element sets none itself.
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        NamespaceUri defaultNamespaceUri;
        // The three ## tokens are special: ##defaultNamespace takes the URI bound to the empty
        // prefix here, ##targetNamespace takes the schema's, ##local means no namespace; any other
        // text is used as the URI itself. With "##local", an unprefixed name such as foo in the
        // action matches only no-namespace elements.
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespaceUri = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespaceUri = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespaceUri = NamespaceUri.NULL;
        } else {
            defaultNamespaceUri = NamespaceUri.of(defaultNamespace);
        }

        String xpath = atts.getValue(NamespaceUri.NULL, "action");
        if (xpath == null) {
            missingAttribute("action");
            // After reporting the missing attribute, "." is compiled instead so an Assertion can
            // still be built.
            xpath = ".";
        }

        XPathStaticContext env = new XPathStaticContext(this);
        // Must be set before either expression is compiled, since the default namespace is fixed
        // at compile time.
        env.setDefaultElementNamespace(defaultNamespaceUri);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());

        // Declare the variable "$value" which gives the unprocessed value
        XPathVariable valueVariable =
                env.declareVariable(NamespaceUri.NULL, "value");

        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression expression;
        try {
            // The evaluator keeps this context, so the reverse expression below is compiled with
            // the same namespaces and the same $value variable.
            xpe.setStaticContext(env);
            expression = xpe.createExpression(xpath);
        } catch (XPathException err) {
            error(err.getMessage());
            try {
                expression = xpe.createExpression("'*error*'");
            } catch (XPathException e2) {
                // The substitute is a constant string literal, so a failure to compile it means
                // the evaluator itself is broken, not the schema.
                throw new AssertionError(e2.getMessage());
            }
        }
        // The source text is kept with the compiled expression, and both expressions share
        // valueVariable, so each reads the same $value binding.
        action = new Assertion(getSchema().getConfiguration(), expression, valueVariable, null, xpath);
        action.setStaticContext(env);

        // xpath is reused: it now holds the reverse text, which the Assertion below keeps.
        xpath = atts.getValue(NamespaceUri.NULL, "reverse");
        if (xpath != null) {
            try {
                expression = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    expression = xpe.createExpression("'*error*'");
                } catch (XPathException e2) {
                    throw new AssertionError(e2.getMessage());
                }
            }
            reverseAction = new Assertion(getSchema().getConfiguration(), expression, valueVariable, null, xpath);
            reverseAction.setStaticContext(env);
        }

        processId();

    }


    /**
     * Get the "action" expression
     *
     * @return the expression
     */

    public Assertion getAction() {
        return action;
    }

    /**
     * Get the "reverse" expression
     *
     * @return the expression
     */

    public Assertion getReverseAction() {
        // Null when the element had no reverse attribute, or before prepareAttributes has run.
        return reverseAction;
    }
    

}
