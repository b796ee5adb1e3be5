// Stand-in for the engine's persistent sequence built on a ZenoChain.
package net.sf.saxon.ma.zeno;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;

public class ZenoSequence implements GroundedValue {

    private final ZenoChain<Item> chain;

    public ZenoSequence() {
        this(new ZenoChain<>());
    }

    public ZenoSequence(ZenoChain<Item> chain) {
        this.chain = chain;
    }

    public ZenoSequence append(Item item) {
        return new ZenoSequence(chain.add(item));
    }

    @Override
    public Item itemAt(int n) {
        return chain.get(n);
    }

    @Override
    public int getLength() {
        return chain.size();
    }

    public ZenoSequence appendSequence(GroundedValue value) {
        ZenoSequence result = this;
        for (int i = 0; i < value.getLength(); i++) {
            result = result.append(value.itemAt(i));
        }
        return result;
    }
}
