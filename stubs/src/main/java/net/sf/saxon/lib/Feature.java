// Stand-in for the engine's configuration features: a name and a default value.
package net.sf.saxon.lib;

public class Feature<T> {

    public static final Feature<String> XSD_VERSION =
            new Feature<>("http://saxon.sf.net/feature/xsd-version", "1.1");

    public static final Feature<Boolean> ALLOW_UNRESOLVED_SCHEMA_COMPONENTS =
            new Feature<>("http://saxon.sf.net/feature/allow-unresolved-schema-components", false);

    public static final Feature<Boolean> ALLOW_EXTERNAL_FUNCTIONS =
            new Feature<>("http://saxon.sf.net/feature/allow-external-functions", true);

    /**
     * These three have "urn:x-feature:" names. Saxon names these features under its own feature
     * namespace, so a lookup by Saxon's name will not match them here.
     */
    public static final Feature<Boolean> USE_XSI_SCHEMA_LOCATION =
            new Feature<>("urn:x-feature:use-xsi-schema-location", true);

    public static final Feature<String> ALLOWED_PROTOCOLS =
            new Feature<>("urn:x-feature:allowed-protocols", "all");

    public static final Feature<Boolean> ASSERTIONS_CAN_SEE_COMMENTS =
            new Feature<>("urn:x-feature:assertions-can-see-comments", false);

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

    public static final Feature<Boolean> ALLOW_MULTITHREADING =
            new Feature<>("http://saxon.sf.net/feature/allow-multithreading", false);

    public static final Feature<Boolean> STRICT_STREAMABILITY =
            new Feature<>("http://saxon.sf.net/feature/strictStreamability", false);

    public static final Feature<Boolean> STREAMING_FALLBACK =
            new Feature<>("http://saxon.sf.net/feature/streamingFallback", false);

    public static final Feature<Integer> THRESHOLD_FOR_FUNCTION_INLINING =
            new Feature<>("http://saxon.sf.net/feature/thresholdForFunctionInlining", 100);

    public static final Feature<Boolean> TRACE_OPTIMIZER_DECISIONS =
            new Feature<>("http://saxon.sf.net/feature/trace-optimizer-decisions", false);

    public static final Feature<Boolean> IMPLICIT_SCHEMA_IMPORTS =
            new Feature<>("http://saxon.sf.net/feature/implicitSchemaImports", false);

    public static final Feature<Boolean> MULTIPLE_SCHEMA_IMPORTS =
            new Feature<>("http://saxon.sf.net/feature/multipleSchemaImports", false);

    public static final Feature<Integer> XPATH_VERSION_FOR_XSLT =
            new Feature<>("http://saxon.sf.net/feature/xpathVersionForXslt", 31);

    public static final Feature<Integer> XPATH_VERSION_FOR_XSD =
            new Feature<>("http://saxon.sf.net/feature/xpathVersionForXsd", 31);

    public static final Feature<Boolean> IGNORE_SAX_SOURCE_PARSER =
            new Feature<>("http://saxon.sf.net/feature/ignoreSAXSourceParser", false);

    public static final Feature<String> STREAMABILITY =
            new Feature<>("http://saxon.sf.net/feature/streamability", "standard");
}
