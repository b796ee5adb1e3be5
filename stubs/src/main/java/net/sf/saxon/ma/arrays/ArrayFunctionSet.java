// Stand-in for the engine's array function set.
package net.sf.saxon.ma.arrays;

/**
 * Registers no functions, unlike Saxon's array function set.
 */
public class ArrayFunctionSet extends net.sf.saxon.functions.registry.BuiltInFunctionSet {
    private static final java.util.Map<Integer, ArrayFunctionSet> INSTANCES = new java.util.concurrent.ConcurrentHashMap<>();
    private final int version;

    private ArrayFunctionSet(int version) {
        this.version = version;
    }

    public static ArrayFunctionSet getInstance(int version) {
        return INSTANCES.computeIfAbsent(version, ArrayFunctionSet::new);
    }

    @Override
    public net.sf.saxon.om.NamespaceUri getNamespace() {
        return net.sf.saxon.om.NamespaceUri.of("http://www.w3.org/2005/xpath-functions/array");
    }

    @Override
    public String getConventionalPrefix() {
        return "array";
    }
}
