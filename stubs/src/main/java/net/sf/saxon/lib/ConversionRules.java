// Stand-in for the engine's conversion rules.
package net.sf.saxon.lib;

import net.sf.saxon.type.StringToDouble;

public class ConversionRules {

    public StringToDouble getStringToDoubleConverter() {
        return StringToDouble.getInstance();
    }
}
