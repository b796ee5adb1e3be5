// Stand-in for the engine's alpha code.
package net.sf.saxon.type;

public class AlphaCode {
    public static String fromXdmMap(net.sf.saxon.ma.map.MapItem map) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("AlphaCode.fromXdmMap");
    }

    public static net.sf.saxon.ma.map.MapItem toXdmMap(String input) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("AlphaCode.toXdmMap");
    }
}
