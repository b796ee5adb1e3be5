/*
 * Performs the deferred compilation of a template rule owned by a TemplateRuleEE. The first call
 * to init compiles the template from its source declaration, type-checks and optimizes its body,
 * allocates binding and variable slots, and, when the rule's mode is declared streamable, checks
 * streamability and builds an inversion for a consuming body. The compilation, declaration, mode
 * name and source element are captured at construction so that this work can run later. If a step
 * throws an XPathException, the body is replaced by an error expression and the exception is
 * rethrown.
 */
package com.welromex.ee.trans;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.rules.RuleManager;

/**
 * This class holds information about a template rule that has not been initialized;
 * initialization takes place if the template rule is called.
 */
public class TemplateRuleInitializer {
    private final Compilation compilation;
    private final XSLTemplate xslTemplate;
    private final ComponentDeclaration decl;
    private final StructuredQName modeName;
    private final TemplateRuleEE templateRule;
    /**
     * Cleared after an init that completes or throws an XPathException, so later calls skip the
     * work.
     */
    private boolean firstTime = true;

    TemplateRuleInitializer(Compilation comp, ComponentDeclaration decl, TemplateRuleEE templateRule) {
        this.compilation = comp;
        this.decl = decl;
        this.templateRule = templateRule;
        // Only the mode name is kept here; the Mode itself is looked up again at init time through
        // the principal module's rule manager.
        this.modeName = templateRule.getMode().getModeName();
        // The declaration's source element must be an XSLTemplate, or this cast throws a
        // ClassCastException.
        this.xslTemplate = (XSLTemplate) decl.getSourceElement();
    }

    /**
     * Perform lazy initialization
     */

    public synchronized void init() throws XPathException {
        // Because init is synchronized, a concurrent caller waits and then finds this flag already
        // cleared.
        if (firstTime) {
            try {
                xslTemplate.jitCompile(compilation, decl);
                ExpressionVisitor visitor = new ExpressionVisitor(compilation.getConfiguration());
                visitor.setStaticContext(xslTemplate.getStaticContext());
                ContextItemStaticInfo cisi = new ContextItemStaticInfo(xslTemplate.getContextItemTypeForTemplateRule(), false);
                RuleManager mgr = compilation.getPrincipalStylesheetModule().getRuleManager();
                Mode m = mgr.obtainMode(modeName, false);
                // Streaming optimization is enabled only when the rule's mode is declared
                // streamable.
                visitor.setOptimizeForStreaming(m.isDeclaredStreamable());
                // The body is type-checked and then optimized against the template's context item
                // type, and the optimized body replaces the old one on the rule.
                Expression body = templateRule.getBody().typeCheck(visitor, cisi);
                templateRule.setBody(ExpressionTool.optimizeComponentBody(body, compilation, visitor, cisi, false));
                // Binding slots are allocated on the optimized body against the bindings of the
                // mode's declaring component.
                SimpleMode.allocateBindingSlotsRecursive(
                        xslTemplate.getPackageData(), m, templateRule.getBody(), m.getDeclaringComponent().getComponentBindings());
                // The code injector runs only when the compiler info supplies one.
                if (compilation.getCompilerInfo().getCodeInjector() != null) {
                    compilation.getCompilerInfo().getCodeInjector().process(templateRule);
                }
                // Local slots are numbered from the count already in the stack frame map, so
                // variables already in the frame keep their slots.
                ExpressionTool.allocateSlots(
                        templateRule.getBody(),
                        templateRule.getStackFrameMap().getNumberOfVariables(),
                        templateRule.getStackFrameMap());
                if (m.isDeclaredStreamable()) {
                    List<String> reasons = new ArrayList<>();
                    if (!templateRule.isActuallyStreamable(reasons)) {
                        // For example, a rule with no match pattern gives "Template rule is not
                        // streamable" followed by a line "  * There is no match pattern".
                        StringBuilder message = new StringBuilder("Template rule is not streamable");
                        for (String reason : reasons) {
                            message.append("\n  * ").append(reason);
                        }
                        throw new XPathException(message.toString(), "XTSE3430", templateRule);
                    }
                    // a consuming body needs an inversion
                    if (Streamability.getSweep(templateRule.getBody()) == Sweep.CONSUMING) {
                        templateRule.makeInversion();
                    }

                }
            } catch (XPathException e) {
                // The error body wraps the exception, and clearing firstTime means later calls
                // leave that body in place instead of compiling again.
                templateRule.setBody(new ErrorExpression(new XmlProcessingException(e)));
                firstTime = false;
                throw e;
            }
            firstTime = false;
        }
    }
}
