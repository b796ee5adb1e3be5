// Stand-in for the engine's map entry (key and value).
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public class KeyValuePair {

    public AtomicValue key;
    public GroundedValue value;

    public KeyValuePair(AtomicValue key, GroundedValue value) {
        this.key = key;
        this.value = value;
    }
}
