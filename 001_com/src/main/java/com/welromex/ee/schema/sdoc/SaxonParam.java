/*
 * Handles a saxon:param element, which must sit directly under xs:appinfo, and turns it into a
 * global parameter of the schema being compiled. prepareAttributes reads the name, the "as" type
 * (default item()*) and the "select" expression (default ()). It compiles "select", type-checks it
 * against that type and evaluates it once, with no context item. The resulting value becomes a
 * literal default for a GlobalParam registered on the owning XSDSchema. Problems are reported
 * through error(); if that returns, the default falls back to the empty sequence and the type to
 * ANY_SEQUENCE.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

public class SaxonParam extends AnnotationParent {

    @Override
    protected void prepareAttributes() throws SchemaException {
        Configuration config = getConfiguration();
        NodeInfo parent = getParent();
        // 581 is the fingerprint of xs:appinfo
        if (parent == null || parent.getFingerprint() != 581) {
            // A null parent also lands here, so a saxon:param with no parent element is rejected.
            error("The saxon:param element is allowed only as a child of xs:appinfo");
        }
        AttributeMap atts = attributes();

        String[] allowed = {
                "as",
                "name",
                "select"
        };
        // Any attribute outside these three is rejected by allowAttributes.
        allowAttributes(atts, allowed);

        requireAttribute(atts, "name");

        String name = atts.getValue(NamespaceUri.NULL, "name");
        StructuredQName qName = makeQName(name);
        // Only an unprefixed or no-namespace "value" is reserved: name="value" fails, but
        // name="p:value" passes when p is bound to some namespace URI.
        if (qName.hasURI(NamespaceUri.NULL) && qName.getLocalPart().equals("value")) {
            error("The variable name $value is reserved for system use");
        }

        String as = atts.getValue(NamespaceUri.NULL, "as");
        // item()* accepts any sequence, so omitting "as" places no limit on the value.
        if (as == null) {
            as = "item()*";
        }

        String select = atts.getValue(NamespaceUri.NULL, "select");
        if (select == null) {
            // "()" makes an omitted select evaluate to the empty sequence.
            select = "()";
        }

        // One static context, built from this element's in-scope namespaces and base URI, serves
        // both the "as" parse and the "select" compile, so prefixes resolve the same way in both.
        XPathStaticContext env = new XPathStaticContext(this);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        env.setXPathLanguageLevel(31);
        SequenceType requiredType = makeSequenceType(as, env);

        // Preset so the parameter still gets a body when compiling or evaluating "select" throws.
        GroundedValue defaultValue = EmptySequence.getInstance();

        try {
            Expression expr = ExpressionTool.make(select, env, 0, 0, null);
            ExpressionVisitor visitor = ExpressionVisitor.make(env);
            ItemType contextItemType = Type.ITEM_TYPE;
            expr = expr.typeCheck(visitor, config.makeContextItemStaticInfo(contextItemType, true));
            // Checks the expression against the declared type, which can make it fail statically
            // or wrap it in checking code; the diagnostic is built lazily and names the parameter.
            expr = config.getTypeChecker(false).staticTypeCheck(
                    expr, requiredType, () -> new RoleDiagnostic(8, name, 0), visitor);

            SlotManager stackFrameMap = config.makeSlotManager();
            // Slots must be allocated for any range variables inside "select" (for example from
            // let or for) before a stack frame of the right size can be opened.
            ExpressionTool.allocateSlots(expr, stackFrameMap.getNumberOfVariables(), stackFrameMap);

            // Now evaluate the expression, with no context item, to get the default value

            Controller controller = new Controller(config);
            XPathContext dynamicContext = controller.newXPathContext();
            // A clean context has no context item, so a "select" that refers to "." fails here and
            // is reported as a schema error.
            dynamicContext = dynamicContext.newCleanContext();
            ((XPathContextMajor) dynamicContext).openStackFrame(stackFrameMap);

            // The value is fully materialised, so the literal no longer depends on this throwaway
            // controller and context.
            defaultValue = SequenceTool.toGroundedValue(expr.iterate(dynamicContext));

        } catch (XPathException e) {
            error(e.getMessage());
        } catch (UncheckedXPathException e) {
            // Unchecked errors raised while iterating are unwrapped so they are reported the same
            // way as checked ones.
            error(e.getXPathException().getMessage());
        }

        PackageData pd = new PackageData(getConfiguration());
        pd.setHostLanguage(HostLanguage.XML_SCHEMA, getConfiguration().getXsdVersion());
        // Marks the parameter as owned by a schema-aware XML Schema package at the configuration's
        // XSD version.
        pd.setSchemaAware(true);
        GlobalParam param = new GlobalParam();
        param.setPackageData(pd);
        param.setVariableQName(qName);
        param.setRequiredType(requiredType);
        // The body is a constant, so "select" is evaluated only once, here at schema compile time,
        // and not each time the parameter is read.
        param.setBody(Literal.makeLiteral(defaultValue));
        getXSDSchema().addGlobalParam(param);
    }


    public SequenceType makeSequenceType(String sequenceType, StaticContext env) throws SchemaException {
        try {
            XPathParser parser = new XPathParser(env);
            return parser.parseSequenceType(sequenceType, env);
        } catch (XPathException err) {
            // If error() returns rather than throws, ANY_SEQUENCE below is used so compilation can
            // go on.
            error(err.getMessage());
        }
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Make a QName by expanding a lexical QName
     * @param lexicalQName the name in the form prefix:local, or "local", or "Q{uri}local"
     * @return the StructuredQName
     * @throws SchemaException if the argument is a lexical QName in the "prefixed" format,
     * and the prefix doesn't resolve to a namespace URI. The exception is generated with
     * the appropriate error code (XTSE0280 or XTSE0020)
     */

    public final StructuredQName makeQName(final String lexicalQName) throws SchemaException {
        try {
            // This element serves as the namespace resolver, so a prefix resolves against the
            // namespaces in scope on saxon:param.
            return StructuredQName.fromLexicalQName(lexicalQName, false, true, this);
        } catch (XPathException e) {
            throw new SchemaException(e.asStaticError().maybeWithErrorCode("XTSE0020")
                                              .replacingErrorCode("FONS0004", "XTSE0280")
                                              .replacingErrorCode("FOCA0002", "XTSE0020"));
        }
    }

}
