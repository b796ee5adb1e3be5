/*
 * Compiles ixsl:remove-attribute into a call of the two-argument remove-attribute function from
 * IXSLFunctionSet. The name attribute is required and read as a trimmed attribute value template,
 * while object defaults to the context item. The registered implementation for that name is Stub,
 * so evaluating the call in this processor raises the SaxonJS-only error.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * The ixsl:remove-attribute instruction
 */
public class IXSLRemoveAttribute extends StyleElement {

    private Expression name;
    private Expression object;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    protected void prepareAttributes() {

        AttributeMap atts = attributes();

        for (AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            String displayName = attName.getDisplayName();
            if (displayName.equals("name")) {
                // Whitespace around the name is trimmed before the template is parsed, so name=" x
                // " is read as "x".
                String nameAtt = Whitespace.trim(att.getValue());
                name = makeAttributeValueTemplate(nameAtt, att);
            } else if (displayName.equals("object")) {
                String objectAtt = att.getValue();
                object = makeExpression(objectAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // Without an object attribute, the target is the context item, expressed as ".".
        if (object == null) {
            object = makeExpression(".", null);
        }
        if (name == null) {
            reportAbsence("name");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        checkEmpty();
        name = typeCheck("name", name);
        object = typeCheck("object", object);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // Arguments go in the registered order, name then object, and the call receives this
        // element's retained static context.
        Expression function = IXSLFunctionSet.getInstance().makeFunction("remove-attribute", 2).makeFunctionCall(name, object);
        function.setRetainedStaticContext(makeRetainedStaticContext());
        return function;
    }

}
