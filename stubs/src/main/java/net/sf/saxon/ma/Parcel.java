// Stand-in for the engine's parcel: a single item wrapping a sequence.
package net.sf.saxon.ma;

import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.RecordTest;
import net.sf.saxon.om.GroundedValue;

public class Parcel extends DictionaryMap {
    public static final RecordTest TYPE = new RecordTest(java.util.List.of("value"),
            java.util.List.of(net.sf.saxon.value.SequenceType.ANY_SEQUENCE), new java.util.ArrayList<>(), false);

    private final GroundedValue value;

    public Parcel(GroundedValue value) {
        this.value = value;
        initialPut("value", value);
    }

    public GroundedValue getValue() {
        return value;
    }
}
