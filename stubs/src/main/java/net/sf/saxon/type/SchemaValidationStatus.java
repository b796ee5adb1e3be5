// Stand-in for the engine's schema validation status.
package net.sf.saxon.type;

public class SchemaValidationStatus {
}
