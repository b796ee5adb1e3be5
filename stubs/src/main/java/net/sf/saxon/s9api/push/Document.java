// Stand-in for the engine's document.
package net.sf.saxon.s9api.push;

import net.sf.saxon.s9api.SaxonApiException;

/**
 * The engine builds a document through these calls, but in this stub each default throws.
 */
public interface Document {

    default Document setDefaultNamespace(String uri) throws SaxonApiException {
        throw new UnsupportedOperationException("Document.setDefaultNamespace");
    }

    default Element element(String name) throws SaxonApiException {
        throw new UnsupportedOperationException("Document.element");
    }

    default void close() throws SaxonApiException {
        throw new UnsupportedOperationException("Document.close");
    }
}

