// Stand-in for the engine's query command-line host.
package net.sf.saxon;

import java.io.File;

public class Query {
    public static void createFileIfNecessary(File file) throws java.io.IOException {
        // Always throws here; the engine creates the file.
        throw new UnsupportedOperationException("Query.createFileIfNecessary");
    }
}
