// Stand-in for the engine's element.
package net.sf.saxon.s9api.push;

public class Element {
}
