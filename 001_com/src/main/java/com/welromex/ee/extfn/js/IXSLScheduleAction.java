/*
 * Compiles ixsl:schedule-action into a call of schedule-action from IXSLFunctionSet with arity 3
 * or 4. prepareAttributes reads wait, document and http-request, and rejects an element that has
 * none of them or has both document and http-request. validate fills in a zero wait and an empty
 * document list, and allows at most one child, which must be xsl:call-template. compile turns that
 * child into the action argument and adds http-request as a fourth argument only when it was
 * given.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.Int64Value;

/**
 * The ixsl:schedule-action instruction
 */
public class IXSLScheduleAction extends StyleElement {

    private Expression wait;
    private Expression document;
    private Expression httpRequest;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {

        AttributeMap atts = attributes();
        // attrCount counts every recognised attribute, while sourceCount counts only document and
        // http-request.
        int attrCount = 0;
        int sourceCount = 0;
        for (AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            String displayName = attName.getDisplayName();
            if (displayName.equals("wait")) {
                wait = makeExpression(att.getValue(), att);
                attrCount += 1;
            } else if (displayName.equals("document")) {
                // document is an attribute value template, so the list of document names can be
                // computed.
                document = makeAttributeValueTemplate(att.getValue(), att);
                attrCount += 1;
                sourceCount += 1;
            } else if (displayName.equals("http-request")) {
                httpRequest = makeExpression(att.getValue(), att);
                attrCount += 1;
                sourceCount += 1;
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // An element whose only attributes are unknown ones also has a count of zero here.
        if (attrCount == 0) {
            compileError("At least one attribute should be set on ixsl:schedule-action", "XTSE0010");
        }
        // An attribute name can appear only once per element, so sourceCount reaches 2 only when
        // document and http-request are both present.
        if (sourceCount == 2) {
            compileError("Combination of attributes set on ixsl:schedule-action is not permitted", "XTSE0010");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        wait = typeCheck("wait", wait);
        document = typeCheck("document", document);
        httpRequest = typeCheck("http-request", httpRequest);
        // The defaults are set after type checking as fixed literals: a wait of 0 and an empty
        // sequence for document.
        if (wait == null) {
            wait = Literal.makeLiteral(Int64Value.ZERO);
        }
        if (document == null) {
            document = Literal.makeEmptySequence();
        }
        // Only the first two children are read: a first child that is not xsl:call-template is an
        // error, and so is any second child.
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child1 = kids.next();
        if (child1 != null && !(child1 instanceof XSLCallTemplate)) {
            compileError("Only xsl:call-template is allowed within ixsl:schedule-action", "XTSE0010");
        }
        NodeInfo child2 = kids.next();
        if (child2 != null) {
            compileError("Only one child permitted within ixsl:schedule-action", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // With no child the result is null, which is replaced by an empty sequence so that the
        // call always gets its action argument.
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }

        Expression function;
        // httpRequest decides the arity; the three-argument form leaves the optional map out
        // entirely.
        if (httpRequest == null) {
            function = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 3)
                    .makeFunctionCall(wait, document, action);
        } else {
            function = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 4)
                    .makeFunctionCall(wait, document, action, httpRequest);
        }
        function.setRetainedStaticContext(makeRetainedStaticContext());
        return function;
    }

}
