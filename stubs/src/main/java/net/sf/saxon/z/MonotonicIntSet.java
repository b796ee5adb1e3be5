// Stand-in for the engine's monotonic int set.
package net.sf.saxon.z;

public class MonotonicIntSet {
}
