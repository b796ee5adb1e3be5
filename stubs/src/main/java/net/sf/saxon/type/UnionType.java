// Stand-in for the engine's union type.
package net.sf.saxon.type;

public interface UnionType {
}
