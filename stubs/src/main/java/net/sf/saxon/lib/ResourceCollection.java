// Stand-in for the engine's resource collection (what a collection URI names).
package net.sf.saxon.lib;

public interface ResourceCollection {

    String getCollectionURI();
}
