// Stand-in for the engine's function annotation: a name with parameter values.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;

public class Annotation {
    public static final StructuredQName UPDATING =
            new StructuredQName("", net.sf.saxon.om.NamespaceUri.of("http://www.w3.org/2012/xquery"), "updating");
    private final StructuredQName qName;
    private final List<AtomicValue> parameters = new ArrayList<>();

    public Annotation(StructuredQName name) {
        this.qName = name;
    }

    public StructuredQName getAnnotationQName() {
        return qName;
    }

    public List<AtomicValue> getAnnotationParameters() {
        return parameters;
    }
}
