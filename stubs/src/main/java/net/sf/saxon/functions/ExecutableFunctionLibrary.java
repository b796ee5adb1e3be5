// Stand-in for the engine's executable function library.
package net.sf.saxon.functions;

public class ExecutableFunctionLibrary {
}
