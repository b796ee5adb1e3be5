// Stand-in for the engine's integer range value (start to end by step).
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;

public class IntegerRange implements GroundedValue {

    private final long start;
    private final long step;
    private final long end;

    public IntegerRange(long start, long step, long end) {
        this.start = start;
        this.step = step;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getStep() {
        return step;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public Item itemAt(int n) {
        return n >= 0 && n < getLength() ? new Int64Value(start + n * step) : null;
    }

    @Override
    public int getLength() {
        long n = (end - start) / step + 1;
        return n < 0 ? 0 : (int) n;
    }
}
