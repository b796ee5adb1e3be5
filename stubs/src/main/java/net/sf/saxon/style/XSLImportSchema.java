// Stand-in for the engine's XSL import schema.
package net.sf.saxon.style;

public class XSLImportSchema {
}
