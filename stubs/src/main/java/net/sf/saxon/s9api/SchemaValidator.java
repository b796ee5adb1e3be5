// Stand-in for the engine's schema validator.
package net.sf.saxon.s9api;

public class SchemaValidator {
}
