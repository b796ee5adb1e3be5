// Stand-in for the engine's location of a construct in a source document.
package net.sf.saxon.s9api;

public interface Location extends javax.xml.transform.SourceLocator, org.xml.sax.Locator {


    String getSystemId();

    int getLineNumber();

    int getColumnNumber();

    default String getPublicId() {
        return null;
    }

    /**
     * Returns this object itself, not the immutable copy the engine makes.
     */
    default Location saveLocation() {
        return this;
    }
}
