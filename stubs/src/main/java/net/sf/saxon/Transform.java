// Stand-in for the engine's command-line transform: the host's part only. It reads the options,
// creates the configuration class by name as the engine does for the licensed edition, makes the
// stylesheet package and asks the configuration for the exporter of the compiled stylesheet, and
// reports the outcome on stderr with a non-zero exit.
package net.sf.saxon;

import java.io.ByteArrayOutputStream;

import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

public class Transform {

    static final String EDITION_CONFIGURATION = "com.welromex.config.EnterpriseConfiguration";

    public static void main(String[] args) {
        int status = run(args);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Always returns 2 and reads only -xsl: and -o:, unlike the engine's command, which also
     * compiles and runs the stylesheet.
     */
    static int run(String[] args) {
        String xsl = null, output = null;
        for (String arg : args) {
            if (arg.startsWith("-xsl:")) {
                xsl = arg.substring(5);
            } else if (arg.startsWith("-o:")) {
                output = arg.substring(3);
            }
        }
        if (xsl == null) {
            System.err.println("Transform: no stylesheet given (-xsl:)");
            return 2;
        }
        Configuration config;
        try {
            config = (Configuration) Class.forName(EDITION_CONFIGURATION).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("Transform: the licensed edition is not available ("
                    + EDITION_CONFIGURATION + ": " + e + ")");
            return 2;
        }
        try {
            // The export is held in memory, so a refused export leaves no output file behind.
            StylesheetPackage pack = config.makeStylesheetPackage();
            config.newExpressionExporter("EE", new ByteArrayOutputStream(), pack);
        } catch (LicenseException | XPathException e) {
            System.err.println("Transform: " + xsl + " cannot be exported"
                    + (output == null ? "" : " to " + output) + ": " + e.getMessage());
            return 2;
        }
        System.err.println("Transform: compiling " + xsl + " needs the engine's stylesheet compiler");
        return 2;
    }
}
