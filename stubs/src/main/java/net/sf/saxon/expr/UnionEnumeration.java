// Stand-in for the engine's union enumeration.
package net.sf.saxon.expr;

public class UnionEnumeration {
}
