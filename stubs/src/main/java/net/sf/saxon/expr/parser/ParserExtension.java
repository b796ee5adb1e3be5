// Stand-in for the engine's hook for parser extensions (vendor syntax).
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

public class ParserExtension {
    public Expression parseTypePattern(XPathParser parser) throws XPathException {
        throw new XPathException("Type patterns require Saxon-PE or higher");
    }

    public void handleExternalFunctionDeclaration(XQueryParser p, XQueryFunction func) throws XPathException {
        throw new XPathException("External function declarations require Saxon-PE or higher");
    }

    public void parseRevalidationDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("XQuery Update requires Saxon-EE");
    }

    public void parseUpdatingFunctionDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("XQuery Update requires Saxon-EE");
    }

    protected Expression parseExtendedExprSingle(XPathParser parser) throws XPathException {
        return null;
    }

    public void parseItemTypeDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("Item type declarations require Saxon-PE or higher");
    }
}
