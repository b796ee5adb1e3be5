// Stand-in for the engine's set of (tunnel) parameters passed to a template.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class ParameterSet {
    private final List<StructuredQName> names = new ArrayList<>();
    private final List<Sequence> values = new ArrayList<>();

    public ParameterSet() {
    }

    /**
     * The extra count is ignored in this stub; in Saxon it only sizes the new set's storage to
     * hold that many more parameters.
     */
    public ParameterSet(ParameterSet existing, int extra) {
        names.addAll(existing.names);
        values.addAll(existing.values);
    }

    public int size() {
        return names.size();
    }

    public StructuredQName[] getParameterNames() {
        return names.toArray(new StructuredQName[0]);
    }

    public Sequence getValue(int index) {
        return values.get(index);
    }

    public void materializeValues() throws XPathException {
        for (int i = 0; i < values.size(); i++) {
            values.set(i, values.get(i).materialize());
        }
    }
}
