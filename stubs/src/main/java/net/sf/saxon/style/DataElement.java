// Stand-in for the engine's data element in a stylesheet.
package net.sf.saxon.style;

public class DataElement extends StyleElement {
}
