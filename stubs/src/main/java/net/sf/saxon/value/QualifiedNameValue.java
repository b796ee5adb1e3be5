// Stand-in for the engine's qualified name value.
package net.sf.saxon.value;

public class QualifiedNameValue {
}
