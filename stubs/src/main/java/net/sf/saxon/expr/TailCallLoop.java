// Stand-in for the engine's tail call loop.
package net.sf.saxon.expr;

public class TailCallLoop {

    public interface TailCallInfo {
    }
}
