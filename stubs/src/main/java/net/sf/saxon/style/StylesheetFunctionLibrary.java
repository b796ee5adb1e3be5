// Stand-in for the engine's stylesheet function library.
package net.sf.saxon.style;

public class StylesheetFunctionLibrary {
}
