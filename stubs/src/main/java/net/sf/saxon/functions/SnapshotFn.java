// Stand-in for the engine's snapshot fn.
package net.sf.saxon.functions;

public class SnapshotFn {
}
