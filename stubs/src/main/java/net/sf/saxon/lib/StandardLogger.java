// Stand-in for the engine's standard logger.
package net.sf.saxon.lib;

import java.io.PrintStream;

public class StandardLogger extends Logger {
    private PrintStream stream = System.err;

    public void setPrintStream(PrintStream stream) {
        this.stream = stream;
    }

    @Override
    public void info(String message) {
        stream.println(message);
    }
}
