// Stand-in for the engine's compiled executable (stylesheet or query).
package net.sf.saxon.expr.instruct;

public class Executable {

    private net.sf.saxon.Configuration configuration;

    public Executable() {
    }

    public Executable(net.sf.saxon.Configuration config) {
        this.configuration = config;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return configuration;
    }

    private net.sf.saxon.serialize.SerializationProperties primarySerializationProperties =
            new net.sf.saxon.serialize.SerializationProperties(new java.util.Properties());

    public net.sf.saxon.serialize.SerializationProperties getPrimarySerializationProperties() {
        return primarySerializationProperties;
    }

    public void setPrimarySerializationProperties(net.sf.saxon.serialize.SerializationProperties props) {
        this.primarySerializationProperties = props;
    }
}
