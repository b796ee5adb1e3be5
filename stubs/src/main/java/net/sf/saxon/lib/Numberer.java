// Stand-in for the engine's language-specific number and date formatter.
package net.sf.saxon.lib;

import java.util.Locale;

public interface Numberer {

    void setCountry(String country);

    String getCountry();

    Locale defaultedLocale();
}
