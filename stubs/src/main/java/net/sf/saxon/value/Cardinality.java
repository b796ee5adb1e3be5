// Stand-in for the engine's cardinality.
package net.sf.saxon.value;

public class Cardinality {
}
