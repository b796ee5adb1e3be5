// Stand-in for the engine's map type map(K, V).
package net.sf.saxon.ma.map;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class MapType implements FunctionItemType {

    public static final MapType ANY_MAP_TYPE = new MapType(BuiltInAtomicType.ANY_ATOMIC,
            SequenceType.ANY_SEQUENCE);

    private final AtomicType keyType;
    private final SequenceType valueType;

    public MapType(AtomicType keyType, SequenceType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public AtomicType getKeyType() {
        return keyType;
    }

    public SequenceType getValueType() {
        return valueType;
    }

    public static MapType getInstance() {
        return ANY_MAP_TYPE;
    }
}
