package com.welromex.ee.update;

import com.welromex.expr.XQueryParserExtensionPE;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

/**
 * Parser extension that adds the XQuery Update syntax to the XQuery parser, when enabled.
 */

public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    private boolean acceptUpdateSyntax = false;
    private boolean foundRevalidationDeclaration = false;

    /**
     * Construct the parser extension.
     *
     * @param updating Set to true if the processor should accept XQuery Update syntax, false
     *                 if it should not.
     */

    public XQueryParserExtensionEE(boolean updating) {
        // Update syntax is fixed when the extension is constructed; it decides whether
        // parseExtendedExprSingle recognizes copy, insert, delete, replace and rename.
        this.acceptUpdateSyntax = updating;
    }


    /**
     * Parse a RevalidationDeclaration
     *
     * @param parser The Xquery parser
     */
    @Override
    public void parseRevalidationDeclaration(XQueryParser parser) throws XPathException {
        // A revalidation declaration is itself update syntax, so it is rejected in a non-updating
        // query.
        checkXQueryUpdate(parser);
        // One extension instance per module, so the flag detects a second declaration within the
        // same prolog and raises XUST0003.
        if (foundRevalidationDeclaration) {
            parser.grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        parser.nextToken();
        parser.expect(201); // name token
        Tokenizer t = parser.getTokenizer();
        int val;
        if ("strict".equals(t.currentTokenValue)) {
            val = Validation.STRICT;
        } else if ("lax".equals(t.currentTokenValue)) {
            val = Validation.LAX;
        } else if ("skip".equals(t.currentTokenValue)) {
            // "skip" maps to Validation.STRIP.
            val = Validation.STRIP;
        } else {
            parser.grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            // The value is still set after grumble, so val is definitely assigned.
            val = Validation.STRIP;
        }
        ((QueryModule) parser.getStaticContext()).setRevalidationMode(val);
        parser.nextToken();
    }

    /**
     * Parse a function declaration, where the "declare %updating function" syntax has
     * already been recognized.
     *
     * @param parser The XQuery parser
     */

    @Override
    public void parseUpdatingFunctionDeclaration(XQueryParser parser) throws
            XPathException {
        // The "updating" annotation is added here, so the function is parsed as an ordinary
        // declaration carrying it.
        parser.parseFunctionDeclaration(AnnotationList.singleton(new Annotation(Annotation.UPDATING)));
    }

    /**
     * Parse any extended expression syntax that occurs as an ExprSingle. When update syntax is
     * accepted, the update expressions are handled here; anything else is passed to the superclass.
     *
     * @param parser the XPath parser
     * @return the expression identified
     * @throws net.sf.saxon.trans.XPathException if a static error is found
     */

    @Override
    protected Expression parseExtendedExprSingle(XPathParser parser) throws XPathException {
        if (acceptUpdateSyntax) {
            Tokenizer tokenizer = parser.getTokenizer();
            // Only the keywords handled here are intercepted; any other token goes to the
            // superclass, so non-update extensions still work when update syntax is on.
            switch (tokenizer.currentToken) {
                case 219: // copy
                    return UpdateParser.parseTransformExpression(parser);
                case 125: // insert
                    return UpdateParser.parseInsertExpression(parser);
                case 126: // delete
                    return UpdateParser.parseDeleteExpression(parser);
                case 127: // replace
                    return UpdateParser.parseReplaceNodeExpression(parser);
                case 128: // replace value of
                    return UpdateParser.parseReplaceValueExpression(parser);
                case 130: // rename
                    return UpdateParser.parseRenameExpression(parser);
                default:
                    return super.parseExtendedExprSingle(parser);
            }
        } else {
            // With update syntax off, update keywords are not treated specially here.
            return super.parseExtendedExprSingle(parser);
        }
    }

    private void checkXQueryUpdate(XPathParser parser) throws XPathException {
        if (!acceptUpdateSyntax) {
            parser.grumble("XQuery update syntax encountered in a non-updating query");
        }
    }

}
