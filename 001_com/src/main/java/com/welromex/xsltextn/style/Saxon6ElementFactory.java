/*
 * Maps the four local names assign, doctype, entity-ref and while to new instances of the matching
 * style elements, one fresh instance per call; any other name gives null.
 */
package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * The factory for the extension instructions kept in the older namespace NamespaceUri.SAXON6.
 */
public abstract class Saxon6ElementFactory {

    public static final ExtensionElementCreator FACTORY = localname -> {
        switch (localname) {
            case "assign":
                return new SaxonAssign();
            case "doctype":
                return new SaxonDoctype();
            case "entity-ref":
                return new SaxonEntityRef();
            case "while":
                return new SaxonWhile();
            default:
                return null;
        }
    };
}
