// Stand-in for the engine's last position finder.
package net.sf.saxon.expr;

public interface LastPositionFinder {

    default boolean supportsGetLength() {
        return true;
    }

    int getLength();
}
