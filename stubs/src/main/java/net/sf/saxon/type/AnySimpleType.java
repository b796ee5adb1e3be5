// Stand-in for the engine's any simple type.
package net.sf.saxon.type;

public class AnySimpleType {
}
