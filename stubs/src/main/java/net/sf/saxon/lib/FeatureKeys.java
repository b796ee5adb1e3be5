// Stand-in for the engine's feature keys.
package net.sf.saxon.lib;

public class FeatureKeys {
    public static final String CONFIGURATION_FILE = "http://saxon.sf.net/feature/configuration-file";
}
