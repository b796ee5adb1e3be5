// Stand-in for the engine's collection fn.
package net.sf.saxon.functions;

import net.sf.saxon.lib.ResourceCollection;

public class CollectionFn {

    public static final String EMPTY_COLLECTION_URI = "http://ns.welromex.com/collection/empty";

    public static final ResourceCollection EMPTY_COLLECTION = () -> EMPTY_COLLECTION_URI;
}
