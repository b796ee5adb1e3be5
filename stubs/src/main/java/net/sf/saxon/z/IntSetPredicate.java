// Stand-in for the engine's int set predicate.
package net.sf.saxon.z;

public class IntSetPredicate {
}
