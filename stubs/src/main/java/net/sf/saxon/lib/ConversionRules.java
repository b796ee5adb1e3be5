// Stand-in for the engine's conversion rules.
package net.sf.saxon.lib;

import net.sf.saxon.om.NotationSet;
import net.sf.saxon.type.StringToDouble;

/**
 * Copies only the notation set, and the converter getter always gives the shared default instance.
 * Saxon copies every setting and returns whichever converter was set.
 */
public class ConversionRules {

    private NotationSet notationSet;

    public ConversionRules copy() {
        ConversionRules rules = new ConversionRules();
        rules.notationSet = notationSet;
        return rules;
    }

    public void setNotationSet(NotationSet notationSet) {
        this.notationSet = notationSet;
    }

    public ConversionRules() {
    }

    public ConversionRules(ConversionRules rules) {
    }


    public StringToDouble getStringToDoubleConverter() {
        return StringToDouble.getInstance();
    }
}
