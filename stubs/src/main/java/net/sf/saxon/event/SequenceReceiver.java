// Stand-in for the engine's receiver that also accepts items.
package net.sf.saxon.event;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    protected String systemId;

    public SequenceReceiver(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
    }

    public net.sf.saxon.om.NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() throws net.sf.saxon.trans.XPathException {
    }

    public boolean usesTypeAnnotations() {
        return false;
    }
}
