// Stand-in for the engine's decimal value.
package net.sf.saxon.value;

public class DecimalValue {
}
