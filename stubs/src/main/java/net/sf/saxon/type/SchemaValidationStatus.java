// Stand-in for the engine's schema validation status.
package net.sf.saxon.type;

public enum SchemaValidationStatus {
    UNVALIDATED, VALIDATING, VALIDATED, INVALID, INCOMPLETE
}
