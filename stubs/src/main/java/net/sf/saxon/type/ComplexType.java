// Stand-in for the engine's complex type.
package net.sf.saxon.type;

public interface ComplexType {
}
