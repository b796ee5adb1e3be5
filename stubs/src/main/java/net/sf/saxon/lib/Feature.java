// Stand-in for the engine's configuration features: a name and a default value.
package net.sf.saxon.lib;

public class Feature<T> {

    public static final Feature<Boolean> ALLOW_EXTERNAL_FUNCTIONS =
            new Feature<>("http://saxon.sf.net/feature/allow-external-functions", true);

    public final String name;
    public final T defaultValue;

    public Feature(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Feature<Boolean> EXPATH_FILE_DELETE_TEMPORARY_FILES =
            new Feature<>("http://saxon.sf.net/feature/expathFileDeleteTemporaryFiles", false);
}
