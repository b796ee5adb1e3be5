// Stand-in for the engine's conversion rules.
package net.sf.saxon.lib;

import net.sf.saxon.type.StringToDouble;

public class ConversionRules {

    private StringToDouble stringToDouble = StringToDouble.getInstance();

    public StringToDouble getStringToDoubleConverter() {
        return stringToDouble;
    }

    public void setStringToDoubleConverter(StringToDouble converter) {
        this.stringToDouble = converter;
    }
}
