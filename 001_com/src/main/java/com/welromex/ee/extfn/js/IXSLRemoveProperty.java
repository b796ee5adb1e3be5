/*
 * Compiles ixsl:remove-property into a call of the two-argument remove-property function from
 * IXSLFunctionSet. The name attribute is required and read as a trimmed attribute value template.
 * When object is absent, the target is a call to ixsl:window() taken from the same set. Both
 * functions are registered with Stub, so evaluating them in this processor raises the SaxonJS-only
 * error.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * The ixsl:remove-property instruction
 */
public class IXSLRemoveProperty extends StyleElement {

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

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String displayName = attName.getDisplayName();
            String value = att.getValue();
            switch (displayName) {
                case "name":
                    // Surrounding whitespace is removed before parsing, so name=" x " gives the
                    // template "x".
                    String nameAtt = Whitespace.trim(value);
                    name = makeAttributeValueTemplate(nameAtt, att);
                    break;
                case "object":
                    String objectAtt = value;
                    object = makeExpression(objectAtt, att);
                    break;
                default:
                    checkUnknownAttribute(attName);
                    break;
            }
        }
        // Without an object attribute, the target is a zero-argument ixsl:window() call built from
        // the same function set.
        if (object == null) {
            try {
                object = IXSLFunctionSet.getInstance().makeFunction("window", 0).makeFunctionCall();
            } catch (XPathException e) {
                // A failure to build that call is reported as a compile error on this element
                // instead of escaping prepareAttributes.
                compileError(e);
            }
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
        Expression function = IXSLFunctionSet.getInstance().makeFunction("remove-property", 2).makeFunctionCall(name, object);
        function.setRetainedStaticContext(makeRetainedStaticContext());
        return function;
    }

}
