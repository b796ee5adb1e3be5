// Stand-in for the engine's schema type (type annotation of nodes).
package net.sf.saxon.type;

public interface SchemaType {

    default net.sf.saxon.om.StructuredQName getStructuredQName() {
        return null;
    }
}
