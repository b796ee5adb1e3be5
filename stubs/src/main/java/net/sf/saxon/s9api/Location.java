// Stand-in for the engine's location of a construct in a source document.
package net.sf.saxon.s9api;

public interface Location {

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();
}
