package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ParserExtension;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Handle Saxon-defined syntax extensions
 */

public class SaxonSyntaxExtension extends ParserExtension {

    /**
     * Parse a TypePattern
     *
     * @param parser the parser
     * @return A pattern that tests the required type
     * @throws net.sf.saxon.trans.XPathException if any failure occurs
     */
    @Override
    public Expression parseTypePattern(XPathParser parser) throws XPathException {
        // The item type is wrapped so that it can be used wherever a pattern is expected.
        ItemType type = parser.parseItemType();
        return new ItemTypePattern(type);
    }

    /**
     * Handle an external function declared in the (Saxon extension) XQuery syntax
     *
     * @param p    the parser
     * @param func the external function
     * @throws XPathException if the function cannot be bound to an implementation
     */
    @Override
    public void handleExternalFunctionDeclaration(XQueryParser p, XQueryFunction func) throws XPathException {
        QueryModule qenv = (QueryModule) p.getStaticContext();
        // Functions are identified by name plus parameter count, so an overload with a different
        // arity does not match.
        SymbolicName.F fName = new SymbolicName.F(func.getFunctionName(), func.getNumberOfParameters());
        if (!qenv.getFunctionLibrary().isAvailable(fName, qenv.getXPathVersion())) {
            p.grumble("External function " + fName + " is not available", "XPST0017");
        }
        FunctionItem ext = qenv.getFunctionLibrary().getFunctionItem(fName, qenv);
        // This repeats the availability test for the case where the library reports the name but
        // yields no function item.
        if (ext == null) {
            p.grumble("External function " + fName + " is not available", "XPST0017");
        } else {
            TypeHierarchy th = qenv.getConfiguration().getTypeHierarchy();
            // The types must be identical; a subtype or a convertible type is reported as a
            // mismatch.
            if (!ext.getFunctionItemType().getResultType().isSameType(func.getResultType(), th)) {
                p.grumble("The declared return type of the external function ("
                        + ext.getFunctionItemType().getResultType()
                        + ") does not match the return type of the actual function (" + func.getResultType() + ")");
            }
            // The index is zero-based in the message. The arity equals the declared parameter
            // count because the lookup used that count.
            for (int i = 0; i < ext.getArity(); i++) {
                if (!ext.getFunctionItemType().getArgumentTypes()[i].isSameType(func.getArgumentTypes()[i], th)) {
                    p.grumble("The declared type of argument " + i + " of the external function ("
                            + ext.getFunctionItemType().getArgumentTypes()[i]
                            + ") does not match the argument type of the actual function (" + func.getArgumentTypes()[i] + ")");
                }
            }
        }
    }

}
