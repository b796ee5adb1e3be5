package com.welromex.ee.domino;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ExternalObjectModel;

import org.w3c.dom.Document;

/**
 * The external object model for the Domino implementation: a DOM document is indexed by a
 * {@link DominoTree} and navigated through {@link DominoNode} wrappers.
 */

public class DominoTreeModel implements ExternalObjectModel {

    /**
     * Created when the class is loaded; getInstance() always returns this one object.
     */
    private static final DominoTreeModel THE_INSTANCE = new DominoTreeModel();

    /**
     * Get the singular instance of this object model
     *
     * @return the singleton
     */

    public static DominoTreeModel getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Protected rather than private, so subclasses can still be made, though getInstance() never
     * returns one of them.
     */
    protected DominoTreeModel() {
    }

    /**
     * Index a DOM document and return its document node
     *
     * @param document the DOM document
     * @param systemId the system ID of the document
     * @param config   the configuration
     * @return the document node of the indexed tree
     */

    public DominoNode wrap(Document document, String systemId, Configuration config) {
        // Nothing is cached: every call indexes the whole document again and returns the root of a
        // new DominoTree.
        return new DominoTree(document, systemId, config).getRootNode();
    }
}
