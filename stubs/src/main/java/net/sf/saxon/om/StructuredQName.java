// Stand-in for the engine's expanded QName (prefix, namespace URI, local part).
package net.sf.saxon.om;

import java.util.Objects;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localPart;

    public StructuredQName(String prefix, String uri, String localPart) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localPart = localPart;
    }

    public StructuredQName(String prefix, NamespaceUri uri, String localPart) {
        this(prefix, uri == null ? "" : uri.toString(), localPart);
    }

    public static StructuredQName fromEQName(String eqName) {
        if (eqName.startsWith("Q{")) {
            int close = eqName.indexOf('}');
            if (close < 0) {
                throw new IllegalArgumentException("Invalid EQName " + eqName);
            }
            return new StructuredQName("", eqName.substring(2, close), eqName.substring(close + 1));
        }
        return new StructuredQName("", "", eqName);
    }

    public static StructuredQName fromClarkName(String clarkName) {
        if (clarkName.startsWith("{")) {
            int close = clarkName.indexOf('}');
            if (close < 0) {
                throw new IllegalArgumentException("Invalid Clark name " + clarkName);
            }
            return new StructuredQName("", clarkName.substring(1, close), clarkName.substring(close + 1));
        }
        return new StructuredQName("", "", clarkName);
    }

    public StructuredQName getStructuredQName() {
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.of(uri);
    }

    public String getLocalPart() {
        return localPart;
    }

    public String getDisplayName() {
        return prefix.isEmpty() ? localPart : prefix + ":" + localPart;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localPart;
    }

    public String getClarkName() {
        return uri.isEmpty() ? localPart : "{" + uri + "}" + localPart;
    }

    public boolean hasURI(NamespaceUri ns) {
        return uri.equals(ns.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StructuredQName && ((StructuredQName) o).uri.equals(uri)
                && ((StructuredQName) o).localPart.equals(localPart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, localPart);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public static StructuredQName fromLexicalQName(String lexicalName, boolean useDefault, boolean allowEQName,
                                                   NamespaceResolver resolver)
            throws net.sf.saxon.trans.XPathException {
        // Throws UnsupportedOperationException in this stub, unlike Saxon, which parses the
        // lexical QName and resolves its prefix through the resolver.
        throw new UnsupportedOperationException("StructuredQName.fromLexicalQName");
    }

    public static StructuredQName fromLexicalQName(String lexicalName, boolean useDefault, boolean allowEQName,
                                                   net.sf.saxon.expr.parser.RetainedStaticContext resolver)
            throws net.sf.saxon.trans.XPathException {
        // Throws UnsupportedOperationException in this stub, unlike Saxon, which parses the
        // lexical QName and resolves its prefix through the retained static context.
        throw new UnsupportedOperationException("StructuredQName.fromLexicalQName");
    }
}
