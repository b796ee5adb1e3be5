// Stand-in for the engine's XQuery parser.
package net.sf.saxon.query;

import net.sf.saxon.expr.parser.XPathParser;

public class XQueryParser extends XPathParser {
}
