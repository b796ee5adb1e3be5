// Stand-in for the engine's coded name.
package net.sf.saxon.om;

public class CodedName {
}
