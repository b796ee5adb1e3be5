// Stand-in for the engine's document.
package net.sf.saxon.s9api.push;

public class Document {
}
