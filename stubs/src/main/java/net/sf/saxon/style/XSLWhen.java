// Stand-in for the engine's XSL when.
package net.sf.saxon.style;

public class XSLWhen {
}
