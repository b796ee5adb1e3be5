// Stand-in for the engine's tree builder: a receiver that builds a tree and hands back its root.
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

public abstract class Builder implements Receiver {
    private PipelineConfiguration pipe;
    private String baseURI;
    protected NodeInfo currentRoot;

    protected boolean timing;

    public void setTiming(boolean on) {
        this.timing = on;
    }

    public Builder(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    protected boolean lineNumbering;

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public NodeInfo getCurrentRoot() {
        return currentRoot;
    }

    public void reset() {
        currentRoot = null;
    }
}
