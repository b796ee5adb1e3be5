// Stand-in for the engine's error message helpers.
package net.sf.saxon.trans;

public final class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    private Err() {
    }

    public static String wrap(String value) {
        return "\"" + value + "\"";
    }

    public static String wrap(String value, int valueType) {
        // The valueType argument is ignored here, whereas Saxon's version formats the value
        // according to it.
        return wrap(value);
    }

    public static String wrap(net.sf.saxon.str.UnicodeString value) {
        return wrap(value == null ? null : value.toString());
    }

    public static String wrap(net.sf.saxon.str.UnicodeString value, int valueType) {
        return wrap(value);
    }

    public static CharSequence depict(net.sf.saxon.om.Item item) {
        return String.valueOf(item);
    }

    public static String depictSequence(net.sf.saxon.om.Sequence seq) {
        return String.valueOf(seq);
    }
}
