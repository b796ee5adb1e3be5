// Stand-in for the engine's collection finder (resolves collection URIs).
package net.sf.saxon.lib;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface CollectionFinder {

    ResourceCollection findCollection(XPathContext context, String collectionURI) throws XPathException;
}
