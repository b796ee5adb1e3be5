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
    public static final NamespaceUri SCHEMA = new NamespaceUri("http://www.w3.org/2001/XMLSchema");
    public static final NamespaceUri SCHEMA_INSTANCE = new NamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
    public static final NamespaceUri SCHEMA_VERSIONING = new NamespaceUri("http://www.w3.org/2007/XMLSchema-versioning");
    public static final NamespaceUri ANONYMOUS = new NamespaceUri("http://ns.welromex.com/anonymous-type");
    public static final NamespaceUri SCM = new NamespaceUri("http://ns.welromex.com/schema-component-model");
    public static final NamespaceUri SAXON_XSLT_EXPORT = new NamespaceUri("http://ns.welromex.com/xslt/export");
    public static final NamespaceUri IXSL = new NamespaceUri("http://welromex.com/ns/interactiveXSLT");

    private final String uri;

    private NamespaceUri(String uri) {
        this.uri = uri;
    }

    /**
     * Each call with a non-empty URI makes a new object, so equal URIs may not be identical; Saxon
     * interns them so == works, but here only equals is reliable.
     */
    public static NamespaceUri of(String uri) {
        return uri == null || uri.isEmpty() ? NULL : new NamespaceUri(uri);
    }

    public StructuredQName qName(String local) {
        return new StructuredQName("", this, local);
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

    public static final NamespaceUri SAXON_GENERATED_VARIABLE = new NamespaceUri("http://saxon.sf.net/generated-variable");
}
