// Stand-in for the engine's string to double11.
package net.sf.saxon.value;

public class StringToDouble11 {

    private static final StringToDouble11 THE_INSTANCE = new StringToDouble11();

    public static StringToDouble11 getInstance() {
        return THE_INSTANCE;
    }

    public double stringToNumber(net.sf.saxon.str.UnicodeString s) throws NumberFormatException {
        // Java parsing rejects INF and accepts Infinity, unlike Saxon.
        return Double.parseDouble(s.toString().trim());
    }
}
