// Stand-in for the engine's axis numbers.
package net.sf.saxon.om;

public final class AxisInfo {
    public static final int ANCESTOR = 0;
    public static final int ANCESTOR_OR_SELF = 1;
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int DESCENDANT = 4;
    public static final int DESCENDANT_OR_SELF = 5;
    public static final int FOLLOWING = 6;
    public static final int FOLLOWING_SIBLING = 7;
    public static final int NAMESPACE = 8;
    public static final int PARENT = 9;
    public static final int PRECEDING = 10;
    public static final int PRECEDING_SIBLING = 11;
    public static final int SELF = 12;
    public static final int PRECEDING_OR_ANCESTOR = 13;

    public static final short[] principalNodeType = {
            1, 1, 2, 1, 1, 1, 1, 1, 13, 1, 1, 1, 1, 1
    };

    public static final String[] axisName = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
            "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
            "preceding-sibling", "self", "preceding-or-ancestor"};

    /**
     * Only the attribute, namespace, child and descendant axes are checked here, and every other
     * axis gives false, for example the parent axis of a document node, which the engine reports
     * as always empty.
     */
    public static boolean isAlwaysEmpty(int axis, int nodeKind) {
        boolean parentKind = nodeKind == net.sf.saxon.type.Type.DOCUMENT || nodeKind == net.sf.saxon.type.Type.ELEMENT;
        if (axis == ATTRIBUTE || axis == NAMESPACE) {
            return nodeKind != net.sf.saxon.type.Type.ELEMENT;
        }
        if (axis == CHILD || axis == DESCENDANT) {
            return !parentKind;
        }
        return false;
    }

    public static int getAxisNumber(String name) throws net.sf.saxon.trans.XPathException {
        for (int i = 0; i < axisName.length; i++) {
            if (axisName[i].equals(name)) {
                return i;
            }
        }
        throw new net.sf.saxon.trans.XPathException("Unknown axis name: " + name);
    }

    public static final boolean[] isForwards = {
            false, false, true, true, true, true, true, true, true, true, false, false, true, false
    };

    public static final boolean[] isSubtreeAxis = {
            false, false, true, true, true, true, false, false, true, false, false, false, true, false};
}
