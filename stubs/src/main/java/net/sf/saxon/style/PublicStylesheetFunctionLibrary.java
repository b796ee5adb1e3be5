// Stand-in for the engine's public stylesheet function library.
package net.sf.saxon.style;

public class PublicStylesheetFunctionLibrary {
}
