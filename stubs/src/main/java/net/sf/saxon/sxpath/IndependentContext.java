// Stand-in for the engine's static context for free-standing XPath expressions.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;

public class IndependentContext {

    private final Configuration config;
    private String defaultCollationName;
    private int xPathLanguageLevel = 31;

    public IndependentContext(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public void setDefaultCollationName(String name) {
        this.defaultCollationName = name;
    }

    public int getXPathLanguageLevel() {
        return xPathLanguageLevel;
    }

    public void setXPathLanguageLevel(int level) {
        this.xPathLanguageLevel = level;
    }
}
