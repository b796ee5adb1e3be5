// Stand-in for the engine's plain type.
package net.sf.saxon.type;

public interface PlainType {
}
