// Stand-in for the engine's destination of log messages.
package net.sf.saxon.lib;

public abstract class Logger {

    public abstract void info(String message);
}
