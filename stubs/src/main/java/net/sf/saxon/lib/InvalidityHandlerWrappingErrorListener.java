// Stand-in for the engine's invalidity handler wrapping error listener.
package net.sf.saxon.lib;

public class InvalidityHandlerWrappingErrorListener {
}
