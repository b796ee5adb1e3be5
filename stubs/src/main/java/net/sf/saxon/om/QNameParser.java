// Stand-in for the engine's Q name parser.
package net.sf.saxon.om;

public class QNameParser {
}
