// Stand-in for the engine's XQuery parser.
package net.sf.saxon.query;

import net.sf.saxon.expr.parser.XPathParser;

public class XQueryParser extends XPathParser {

    public XQueryParser() {
    }

    public XQueryParser(net.sf.saxon.expr.StaticContext env) {
        setStaticContext(env);
    }

    /**
     * The engine parses these constructs, but in this stub each parse method throws.
     */
    public void parseFunctionDeclaration(AnnotationList annotations) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XQueryParser.parseFunctionDeclaration");
    }

    public static net.sf.saxon.expr.Expression stringify(net.sf.saxon.expr.Expression exp, boolean noNodeIfEmpty,
                                                        net.sf.saxon.expr.StaticContext env)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XQueryParser.stringify");
    }

    public void parseLibraryModule(String queryString, QueryLibrary env) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XQueryParser.parseLibraryModule");
    }
}
