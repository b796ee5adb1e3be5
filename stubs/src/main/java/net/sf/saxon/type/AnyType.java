// Stand-in for the engine's any type.
package net.sf.saxon.type;

public class AnyType {
}
