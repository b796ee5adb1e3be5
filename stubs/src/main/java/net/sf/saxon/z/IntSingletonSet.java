// Stand-in for the engine's int singleton set.
package net.sf.saxon.z;

public class IntSingletonSet {
}
