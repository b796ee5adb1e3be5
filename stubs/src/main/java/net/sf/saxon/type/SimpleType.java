// Stand-in for the engine's simple schema type.
package net.sf.saxon.type;

public interface SimpleType extends SchemaType {
}
