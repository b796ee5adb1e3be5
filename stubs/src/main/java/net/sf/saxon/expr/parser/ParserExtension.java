// Stand-in for the engine's hook for parser extensions (vendor syntax).
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

public class ParserExtension {
    public Expression parseTypePattern(XPathParser parser) throws XPathException {
        throw new XPathException("ParserExtension.parseTypePattern: needs the professional edition");
    }

    public void handleExternalFunctionDeclaration(XQueryParser p, XQueryFunction func) throws XPathException {
        throw new XPathException("ParserExtension: external function declarations need the professional edition");
    }

    public void parseRevalidationDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("ParserExtension: XQuery Update needs the enterprise edition");
    }

    public void parseUpdatingFunctionDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("ParserExtension: XQuery Update needs the enterprise edition");
    }

    protected Expression parseExtendedExprSingle(XPathParser parser) throws XPathException {
        return null;
    }

    public void parseItemTypeDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("ParserExtension: item type declarations need the professional edition");
    }
}
