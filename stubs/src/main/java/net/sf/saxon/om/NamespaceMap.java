// Stand-in for the engine's set of in-scope namespace bindings.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NamespaceMap implements Iterable<NamespaceBinding> {

    private final List<NamespaceBinding> bindings;

    public NamespaceMap(List<NamespaceBinding> bindings) {
        this.bindings = new ArrayList<>(bindings);
    }

    @Override
    public Iterator<NamespaceBinding> iterator() {
        return bindings.iterator();
    }
}
