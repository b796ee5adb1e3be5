// Stand-in for the engine's compiled stylesheet package.
package net.sf.saxon.style;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;

public class StylesheetPackage extends PackageData {
    private SpaceStrippingRule spaceStrippingRule;
    private boolean stripsTypeAnnotations;
    private final Map<StructuredQName, Properties> namedOutputProperties = new HashMap<>();

    public StylesheetPackage(Configuration config) {
        super(config);
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        this.spaceStrippingRule = rule;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    public void setStripsTypeAnnotations(boolean strips) {
        this.stripsTypeAnnotations = strips;
    }

    public boolean isStripsTypeAnnotations() {
        return stripsTypeAnnotations;
    }

    public void setNamedOutputProperties(StructuredQName name, Properties props) {
        namedOutputProperties.put(name, props);
    }

    public Properties getNamedOutputProperties(StructuredQName name) {
        return namedOutputProperties.get(name);
    }
}
