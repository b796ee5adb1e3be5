// Stand-in for the engine's schema manager.
package net.sf.saxon.s9api;

public class SchemaManager {
}
