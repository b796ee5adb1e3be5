// Stand-in for the engine's parser of pseudo-attributes in processing instructions.
package net.sf.saxon.tree.util;

public class ProcInstParser {
    /**
     * Throws; the engine's returns the named pseudo-attribute's value.
     */
    public static String getPseudoAttribute(String content, String name) {
        throw new UnsupportedOperationException("ProcInstParser.getPseudoAttribute");
    }
}
