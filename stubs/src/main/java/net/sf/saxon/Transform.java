// Stand-in for the engine's command-line transform: the host's part only. It reads the options,
// creates the configuration class by name as the engine does for the licensed edition, asks it to
// compile the stylesheet and reports the outcome on stderr with a non-zero exit.
package net.sf.saxon;

public class Transform {

    static final String EDITION_CONFIGURATION = "com.welromex.config.EnterpriseConfiguration";

    public static void main(String[] args) {
        int status = run(args);
        if (status != 0) {
            System.exit(status);
        }
    }

    static int run(String[] args) {
        String xsl = null, source = null, output = null;
        for (String arg : args) {
            if (arg.startsWith("-xsl:")) {
                xsl = arg.substring(5);
            } else if (arg.startsWith("-s:")) {
                source = arg.substring(3);
            } else if (arg.startsWith("-o:")) {
                output = arg.substring(3);
            }
        }
        if (xsl == null) {
            System.err.println("Transform: no stylesheet given (-xsl:)");
            return 2;
        }
        Object config;
        try {
            config = Class.forName(EDITION_CONFIGURATION).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("Transform: the licensed edition is not available ("
                    + EDITION_CONFIGURATION + ": " + e + ")");
            return 2;
        }
        try {
            config.getClass().getMethod("compileStylesheet", String.class, String.class, String.class)
                    .invoke(config, xsl, source, output);
            System.err.println("Transform: compiled " + xsl + (output == null ? "" : " to " + output));
            return 0;
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.err.println("Transform: " + xsl + " failed: " + e.getCause());
            return 2;
        } catch (ReflectiveOperationException e) {
            System.err.println("Transform: " + EDITION_CONFIGURATION + " cannot compile stylesheets: " + e);
            return 2;
        }
    }
}
