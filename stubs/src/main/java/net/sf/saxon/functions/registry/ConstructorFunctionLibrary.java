// Stand-in for the engine's constructor function library.
package net.sf.saxon.functions.registry;

public class ConstructorFunctionLibrary {
}
