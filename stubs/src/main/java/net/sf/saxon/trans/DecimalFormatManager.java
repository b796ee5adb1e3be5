// Stand-in for the engine's decimal format manager.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;

public class DecimalFormatManager {
    private final HostLanguage language;
    private final int languageLevel;
    private final DecimalSymbols defaultFormat = new DecimalSymbols();
    private final Map<StructuredQName, DecimalSymbols> formats = new HashMap<>();

    public DecimalFormatManager(HostLanguage language, int languageLevel) {
        this.language = language;
        this.languageLevel = languageLevel;
    }

    public DecimalSymbols getDefaultDecimalFormat() {
        return defaultFormat;
    }

    public Iterable<StructuredQName> getDecimalFormatNames() {
        return formats.keySet();
    }

    public DecimalSymbols getNamedDecimalFormat(StructuredQName name) {
        // Nothing here adds entries to formats, so this gives null for every name, while Saxon's
        // manager holds the named decimal formats that a stylesheet or query declares.
        return formats.get(name);
    }
}
