// Stand-in for the engine's set of map functions for one XPath version.
package net.sf.saxon.ma.map;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

public class MapFunctionSet extends BuiltInFunctionSet {

    private final int version;

    private MapFunctionSet(int version) {
        this.version = version;
    }

    public static MapFunctionSet getInstance(int version) {
        return new MapFunctionSet(version);
    }

    public static class MapEntry extends net.sf.saxon.functions.SystemFunction {
        @Override
        public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] arguments)
                throws net.sf.saxon.trans.XPathException {
            // This throws here; the engine's map:entry returns a map with one entry.
            throw new UnsupportedOperationException("MapFunctionSet.MapEntry.call");
        }
    }
}
