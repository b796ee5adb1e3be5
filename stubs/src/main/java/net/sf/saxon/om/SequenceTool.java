// Stand-in for the engine's sequence utilities.
package net.sf.saxon.om;

import net.sf.saxon.value.EmptySequence;

public final class SequenceTool {

    private SequenceTool() {
    }

    public static GroundedValue itemOrEmpty(Item item) {
        return item == null ? EmptySequence.getInstance() : item;
    }

    public static Sequence[] fromItems(Item... items) {
        Sequence[] result = new Sequence[items.length];
        System.arraycopy(items, 0, result, 0, items.length);
        return result;
    }
}
