package com.welromex.expr;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * This class extends the parsing of XQuery expressions with Saxon-PE extension syntax.
 */

public class XQueryParserExtensionPE extends SaxonSyntaxExtension {

    /**
     * Process an item type declaration
     *
     * @param parser to process the declaration
     * @throws XPathException if a static error is detected
     */

    @Override
    public void parseItemTypeDeclaration(XQueryParser parser) throws XPathException {
        // This skips the keyword that introduced the declaration.
        parser.nextToken();
        // the name of the type being declared
        parser.expect(201);
        // The name is built with no namespace as its default.
        StructuredQName typeName = parser.makeStructuredQName(parser.getTokenizer().currentTokenValue, NamespaceUri.NULL);
        parser.nextToken();

        // The token after the name is required before the type definition.
        parser.expect(71);
        parser.nextToken();

        ItemType typeDef = parser.parseItemType();
        // The alias is registered per package, so it is visible only in that package's
        // compilation.
        parser.getStaticContext().getPackageData().obtainTypeAliasManager().registerTypeAlias(typeName, typeDef);
    }

}
