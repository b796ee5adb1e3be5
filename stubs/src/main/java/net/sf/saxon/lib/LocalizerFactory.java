// Stand-in for the engine's factory of language-specific numberers.
package net.sf.saxon.lib;

import java.util.Properties;

public abstract class LocalizerFactory {

    public void setLanguageProperties(String lang, Properties properties) {
    }

    public abstract Numberer getNumberer(String language, String country);

    public LocalizerFactory copy() {
        return this;
    }
}
