// Stand-in for the engine's feature index.
package net.sf.saxon.lib;

public class FeatureIndex {
    private static final java.util.Map<Integer, FeatureData> byCode = new java.util.concurrent.ConcurrentHashMap<>();

    static void add(FeatureData data) {
        byCode.put(data.code, data);
    }

    public static FeatureData getData(int code) {
        return byCode.get(code);
    }
}
