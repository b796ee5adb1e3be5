// Stand-in for the engine's XSL call template.
package net.sf.saxon.style;

public class XSLCallTemplate {
}
