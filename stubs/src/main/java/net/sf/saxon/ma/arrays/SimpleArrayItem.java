// Stand-in for the engine's array held as a list of members.
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;

public class SimpleArrayItem extends ArrayItem {
    private final List<GroundedValue> members;

    public SimpleArrayItem(List<GroundedValue> members) {
        this.members = new ArrayList<>(members);
    }

    @Override
    public int arrayLength() {
        return members.size();
    }

    @Override
    public GroundedValue get(int index) {
        return members.get(index);
    }

    @Override
    public Iterable<GroundedValue> members() {
        return members;
    }

    public static final SimpleArrayItem EMPTY_ARRAY = new SimpleArrayItem(new java.util.ArrayList<>());
}
