// Stand-in for the engine's compiled stylesheet package.
package net.sf.saxon.style;

import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;

public class StylesheetPackage extends PackageData {

    public StylesheetPackage(Configuration config) {
        super(config);
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return null;
    }

    public boolean isStripsTypeAnnotations() {
        return false;
    }

    public Properties getNamedOutputProperties(StructuredQName name) {
        return null;
    }
}
