// Stand-in for the engine's schema component.
package net.sf.saxon.type;

public interface SchemaComponent {
}
