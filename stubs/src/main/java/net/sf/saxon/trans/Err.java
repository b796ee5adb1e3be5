// Stand-in for the engine's error message helpers.
package net.sf.saxon.trans;

public final class Err {

    private Err() {
    }

    public static String wrap(String value) {
        return "\"" + value + "\"";
    }
}
