// Stand-in for the engine's principal stylesheet module.
package net.sf.saxon.style;

public class PrincipalStylesheetModule {
}
