// Stand-in for the engine's set of in-scope namespace bindings.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NamespaceMap implements Iterable<NamespaceBinding>, NamespaceResolver {

    private final List<NamespaceBinding> bindings;

    public NamespaceMap(List<NamespaceBinding> bindings) {
        this.bindings = new ArrayList<>(bindings);
    }

    @Override
    public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return NamespaceUri.XML;
        }
        if (prefix.isEmpty() && !useDefault) {
            return NamespaceUri.NULL;
        }
        for (NamespaceBinding b : bindings) {
            if (b.getPrefix().equals(prefix)) {
                return b.getNamespaceUri();
            }
        }
        return prefix.isEmpty() ? NamespaceUri.NULL : null;
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        List<String> prefixes = new ArrayList<>();
        for (NamespaceBinding b : bindings) {
            prefixes.add(b.getPrefix());
        }
        prefixes.add("xml");
        return prefixes.iterator();
    }

    public static NamespaceMap of(String prefix, NamespaceUri uri) {
        List<NamespaceBinding> list = new ArrayList<>();
        list.add(new NamespaceBinding(prefix, uri));
        return new NamespaceMap(list);
    }

    public NamespaceUri getNamespaceUri(String prefix) {
        for (NamespaceBinding b : bindings) {
            if (b.getPrefix().equals(prefix)) {
                return b.getNamespaceUri();
            }
        }
        return prefix.equals("xml") ? NamespaceUri.XML : null;
    }

    public NamespaceMap put(String prefix, NamespaceUri uri) {
        List<NamespaceBinding> list = new ArrayList<>();
        for (NamespaceBinding b : bindings) {
            if (!b.getPrefix().equals(prefix)) {
                list.add(b);
            }
        }
        list.add(new NamespaceBinding(prefix, uri));
        return new NamespaceMap(list);
    }

    @Override
    public Iterator<NamespaceBinding> iterator() {
        return bindings.iterator();
    }

    public static NamespaceMap fromNamespaceResolver(NamespaceResolver resolver) {
        if (resolver instanceof NamespaceMap) {
            return (NamespaceMap) resolver;
        }
        NamespaceMap map = emptyMap();
        for (java.util.Iterator<String> it = resolver.iteratePrefixes(); it.hasNext(); ) {
            String prefix = it.next();
            map = map.put(prefix, resolver.getURIForPrefix(prefix, true));
        }
        return map;
    }

    public static NamespaceMap emptyMap() {
        return new NamespaceMap(new ArrayList<>());
    }
}
