// Stand-in for the engine's Q name.
package net.sf.saxon.s9api;

public class QName {
}
