// Stand-in for the engine's sequence collector.
package net.sf.saxon.event;

public class SequenceCollector extends SequenceWriter {

    private final java.util.List<net.sf.saxon.om.Item> list = new java.util.ArrayList<>();

    public SequenceCollector(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void write(net.sf.saxon.om.Item item) {
        list.add(item);
    }

    public net.sf.saxon.om.Item getFirstItem() {
        return list.isEmpty() ? null : list.get(0);
    }

    public java.util.List<net.sf.saxon.om.Item> getList() {
        return list;
    }

    public net.sf.saxon.om.GroundedValue getSequence() {
        return net.sf.saxon.value.SequenceExtent.makeSequenceExtent(list);
    }
}
