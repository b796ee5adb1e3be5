// Stand-in for the engine's axis numbers.
package net.sf.saxon.om;

public final class AxisInfo {
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int NAMESPACE = 8;
}
