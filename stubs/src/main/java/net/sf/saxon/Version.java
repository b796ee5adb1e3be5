// Stand-in for the engine's version information and platform holder.
package net.sf.saxon;

public final class Version {

    public static Platform platform = loadPlatform();

    private static Platform loadPlatform() {
        for (String name : new String[]{"com.welromex.config.JavaPlatformEE", "com.welromex.config.JavaPlatformPE"}) {
            try {
                return (Platform) Class.forName(name).getConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                // edition not on the class path
            }
        }
        return new Platform() {
        };
    }

    private Version() {
    }

    /**
     * Fixed values here; the library reports its real product name and release.
     */
    public static String getProductName() {
        return "XML engine stand-in";
    }

    public static String getProductVersion() {
        return "0.0";
    }
}
