// Stand-in for the engine's XML to json fn.
package net.sf.saxon.ma.json;

public class XMLToJsonFn {
}
