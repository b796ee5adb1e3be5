// Stand-in for the engine's schema declaration.
package net.sf.saxon.type;

public interface SchemaDeclaration {
}
