// Stand-in for the engine's XSL package.
package net.sf.saxon.style;

public class XSLPackage extends XSLModuleRoot {
}
