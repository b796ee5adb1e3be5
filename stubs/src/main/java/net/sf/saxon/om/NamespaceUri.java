// Stand-in for the engine's namespace URI value.
package net.sf.saxon.om;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public final class NamespaceUri {

    public static final NamespaceUri NULL = new NamespaceUri("");
    public static final NamespaceUri ERR = new NamespaceUri(NamespaceConstant.ERR);
    public static final NamespaceUri FN = new NamespaceUri(NamespaceConstant.FN);
    public static final NamespaceUri XML = new NamespaceUri(NamespaceConstant.XML);
    public static final NamespaceUri XSLT = new NamespaceUri("http://www.w3.org/1999/XSL/Transform");
    public static final NamespaceUri SAXON = new NamespaceUri("http://saxon.sf.net/");
    public static final NamespaceUri SAXON6 = new NamespaceUri("http://icl.com/saxon");
    public static final NamespaceUri JAVA_TYPE = new NamespaceUri("http://saxon.sf.net/java-type");
    public static final NamespaceUri EXPATH_BINARY = new NamespaceUri("http://expath.org/ns/binary");
    public static final NamespaceUri EXPATH_FILE = new NamespaceUri("http://expath.org/ns/file");

    private final String uri;

    private NamespaceUri(String uri) {
        this.uri = uri;
    }

    public static NamespaceUri of(String uri) {
        return uri == null || uri.isEmpty() ? NULL : new NamespaceUri(uri);
    }

    public boolean isEmpty() {
        return uri.isEmpty();
    }

    public UnicodeString toUnicodeString() {
        return StringView.of(uri);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespaceUri && ((NamespaceUri) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
