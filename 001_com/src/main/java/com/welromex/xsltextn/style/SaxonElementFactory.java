/*
 * Maps the ten local names of the vendor namespace to new style elements, one fresh instance per
 * call; any other name gives null. The element classes come from both this package and the trans
 * package.
 */
package com.welromex.xsltextn.style;

import com.welromex.trans.XSLArray;
import com.welromex.trans.XSLArrayMember;
import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * The factory for the extension instructions in the vendor namespace NamespaceUri.SAXON that are
 * available without the enterprise features.
 */
public abstract class SaxonElementFactory {

    public static final ExtensionElementCreator FACTORY = localname -> {
        switch (localname) {
            // saxon:array and saxon:array-member make the same style elements as xsl:array and
            // xsl:array-member.
            case "array":
                return new XSLArray();
            case "array-member":
                return new XSLArrayMember();
            case "assign":
                return new SaxonAssign();
            case "deep-update":
                return new SaxonDeepUpdate();
            case "do":
                return new SaxonDo();
            case "doctype":
                return new SaxonDoctype();
            case "entity-ref":
                return new SaxonEntityRef();
            case "import-query":
                return new SaxonImportQuery();
            case "tabulate-maps":
                return new SaxonTabulateMaps();
            case "while":
                return new SaxonWhile();
            default:
                return null;
        }
    };
}
