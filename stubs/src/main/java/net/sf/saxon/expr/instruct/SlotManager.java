// Stand-in for the engine's slot manager.
package net.sf.saxon.expr.instruct;

public class SlotManager {
}
