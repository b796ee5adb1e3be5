// Stand-in for the engine's feature data.
package net.sf.saxon.lib;

public class FeatureData {
    public final String uri;
    public final int code;

    public FeatureData(String uri, int code) {
        this.uri = uri;
        this.code = code;
        FeatureIndex.add(this);
    }
}
