// Stand-in for the engine's numeric type.
package net.sf.saxon.type;

public class NumericType {
}
