// Stand-in for the engine's node copy option flags.
package net.sf.saxon.om;

public abstract class CopyOptions {
    public static final int ALL_NAMESPACES = 2;
    public static final int TYPE_ANNOTATIONS = 4;
}
