// Stand-in for the engine's alpha code.
package net.sf.saxon.type;

public class AlphaCode {
    /**
     * Throws here; Saxon builds the code.
     */
    public static String fromXdmMap(net.sf.saxon.ma.map.MapItem map) {
        throw new UnsupportedOperationException("AlphaCode.fromXdmMap");
    }

    public static net.sf.saxon.ma.map.MapItem toXdmMap(String input) {
        throw new UnsupportedOperationException("AlphaCode.toXdmMap");
    }
}
