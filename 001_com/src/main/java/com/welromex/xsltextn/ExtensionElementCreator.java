package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * Makes the style element for an extension instruction in one namespace, given its local name;
 * null when the name is not known.
 */
@FunctionalInterface
public interface ExtensionElementCreator {

    /**
     * The switch-based creators in this package return null from their default branch.
     */
    StyleElement createExtensionElement(String localname);
}
