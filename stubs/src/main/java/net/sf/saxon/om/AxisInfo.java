// Stand-in for the engine's axis numbers.
package net.sf.saxon.om;

public final class AxisInfo {
    public static final int ANCESTOR = 0;
    public static final int ANCESTOR_OR_SELF = 1;
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int DESCENDANT = 4;
    public static final int DESCENDANT_OR_SELF = 5;
    public static final int NAMESPACE = 8;
    public static final int PARENT = 9;
}
