package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;

/**
 * This class reads and interprets the setting of system properties from a configuration file,
 * adding support for the extensionElement section.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    /**
     * Process an extensionElement element in the configuration file
     * @param atts the attributes on the element
     */

    @Override
    protected void readExtensionElement(AttributeMap atts){
        String namespace = null;
        String className = null;
        for (AttributeInfo attribute : atts) {
            NamespaceUri uri = attribute.getNodeName().getNamespaceUri();
            String attName = attribute.getNodeName().getLocalPart();
            String value = attribute.getValue();
            if (uri.isEmpty()) {
                // Empty values count as absent, so an empty namespace or factory leaves the
                // element ignored.
                if ("namespace".equals(attName) && value.length() > 0) {
                    namespace = value;
                }
                if ("factory".equals(attName) && value.length() > 0) {
                    className = value;
                }
            }
        }
        // Both attributes are required; if either is missing the element is silently skipped
        // rather than reported.
        if (namespace != null && className != null) {
            try {
                ExtensionElementFactory factory = (ExtensionElementFactory)
                        targetConfig.getDynamicLoader().getInstance(className, null);
                ((ProfessionalConfiguration)targetConfig).setExtensionElementNamespace(namespace, factory);
            } catch (XPathException e) {
                // Only XPathException from loading is reported here; a class that loads but is not
                // an ExtensionElementFactory fails at the cast instead.
                errorClass("extensionElement", null, className, ExtensionElementFactory.class, e);
            }
        }
    }

}
