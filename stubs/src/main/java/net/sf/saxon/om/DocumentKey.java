// Stand-in for the engine's document key (a document URI compared by value).
package net.sf.saxon.om;

public class DocumentKey {
    private final String uri;

    public static String normalizeURI(String uri) {
        // Returns the URI unchanged here, whereas Saxon's normalizes it.
        return uri;
    }

    public DocumentKey(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentKey && uri.equals(((DocumentKey) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
