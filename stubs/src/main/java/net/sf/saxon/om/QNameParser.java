// Stand-in for the engine's parser of lexical QNames against a namespace resolver.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

/**
 * parse always throws here; Saxon resolves the lexical name against the resolver.
 */
public class QNameParser {

    private final NamespaceResolver resolver;

    public QNameParser(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public StructuredQName parse(String lexicalName, NamespaceUri defaultNS) throws XPathException {
        throw new UnsupportedOperationException("QNameParser.parse");
    }
}
