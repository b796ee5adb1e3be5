// Stand-in for the engine's result of a conversion: a value or a validation failure.
package net.sf.saxon.type;

public interface ConversionResult {
}
