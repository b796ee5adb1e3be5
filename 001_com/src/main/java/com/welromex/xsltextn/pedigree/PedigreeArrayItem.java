package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;

/**
 * An array that knows where it was reached from. Maps and arrays found as its members are handed
 * out wrapped in turn, with this array as their container and their 0-based index.
 */
public class PedigreeArrayItem extends ArrayItem implements PedigreeValue {

    private final ArrayItem base;
    private final Pedigree pedigree;

    /**
     * Make a root: an array with a pedigree that has no container.
     */
    public PedigreeArrayItem(ArrayItem base) {
        this(base, new Pedigree(null, null, -1));
    }

    public PedigreeArrayItem(ArrayItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    @Override
    public int arrayLength() {
        return base.arrayLength();
    }

    @Override
    public GroundedValue get(int index) {
        // A new wrapper is made on every access; the base array is never changed.
        return PedigreeMapItem.wrap(base.get(index), this, null, index);
    }

    @Override
    public Iterable<GroundedValue> members() {
        // Goes through get so that members are wrapped just as a direct lookup would wrap them;
        // the list is built eagerly.
        List<GroundedValue> result = new ArrayList<>();
        for (int i = 0; i < base.arrayLength(); i++) {
            result.add(get(i));
        }
        return result;
    }
}
