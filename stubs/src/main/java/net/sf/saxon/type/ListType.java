// Stand-in for the engine's list type.
package net.sf.saxon.type;

public interface ListType {
}
