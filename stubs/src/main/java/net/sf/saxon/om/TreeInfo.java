// Stand-in for the engine's information about a whole tree (document).
package net.sf.saxon.om;

public interface TreeInfo {
    default java.util.Iterator<String> getUnparsedEntityNames() {
        return java.util.Collections.emptyIterator();
    }
}
