// Stand-in for the engine's X path factory impl.
package net.sf.saxon.xpath;

public class XPathFactoryImpl implements net.sf.saxon.Configuration.ApiProvider {

    private net.sf.saxon.Configuration config;

    public net.sf.saxon.Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(net.sf.saxon.Configuration config) {
        this.config = config;
    }
}
