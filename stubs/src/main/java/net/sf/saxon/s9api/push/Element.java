// Stand-in for the engine's element.
package net.sf.saxon.s9api.push;

import net.sf.saxon.s9api.SaxonApiException;

/**
 * Every method throws UnsupportedOperationException instead of writing push output.
 */
public interface Element {

    default Element attribute(String name, String value) throws SaxonApiException {
        throw new UnsupportedOperationException("Element.attribute");
    }

    default Element element(String name) throws SaxonApiException {
        throw new UnsupportedOperationException("Element.element");
    }

    default Element text(String value) throws SaxonApiException {
        throw new UnsupportedOperationException("Element.text");
    }

    default void close() throws SaxonApiException {
        throw new UnsupportedOperationException("Element.close");
    }
}

