// Stand-in for the engine's tiny-tree builder.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;

public abstract class TinyBuilder extends Builder {
    private Statistics statistics;

    public TinyBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }
}
