// Stand-in for the engine's xs:anyURI value.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class AnyURIValue extends StringValue {
    public AnyURIValue(net.sf.saxon.str.UnicodeString value) {
        this(value.toString());
    }

    public AnyURIValue(String value) {
        super(value, BuiltInAtomicType.ANY_URI);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_URI;
    }
}
