// Stand-in for the engine's serialization properties.
package net.sf.saxon.serialize;

import java.util.Properties;

public class SerializationProperties {

    private final Properties properties;

    public SerializationProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public SerializationProperties() {
        this(new Properties());
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }
}
