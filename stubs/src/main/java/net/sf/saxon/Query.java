// Stand-in for the engine's query command-line host.
package net.sf.saxon;

import java.io.File;

public class Query {
    public static void createFileIfNecessary(File file) throws java.io.IOException {
        if (!file.exists()) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
        }
    }
}
