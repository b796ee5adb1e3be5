package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * A user-supplied factory for the extension instructions of one namespace, named by class in the
 * extensionElement section of a configuration file; it gives the element class for a local name,
 * or null when the name is not known.
 */
public interface ExtensionElementFactory {

    /**
     * Gives a class rather than an instance, unlike ExtensionElementCreator.
     */
    Class<? extends StyleElement> getExtensionClass(String localname);
}
