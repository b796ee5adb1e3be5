// Stand-in for the engine's pending update list.
package net.sf.saxon.expr;

public interface PendingUpdateList {
}
