// Stand-in for the engine's reader of configuration files.
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;

public class ConfigurationReader {

    protected Configuration targetConfig;

    public Configuration makeConfiguration(javax.xml.transform.Source source) throws XPathException {
        // Throws here, whereas Saxon's reader parses the configuration file into a Configuration.
        throw new UnsupportedOperationException("ConfigurationReader.makeConfiguration");
    }

    protected void readExtensionElement(AttributeMap atts) {
    }

    protected void errorClass(String element, String attribute, String actual, Class<?> required, Exception cause) {
        throw new UnsupportedOperationException("ConfigurationReader.errorClass");
    }
}
