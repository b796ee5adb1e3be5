// Stand-in for the engine's XML name checks (XML 1.1 / Namespaces rules).
package net.sf.saxon.om;

import net.sf.saxon.z.IntIterator;

public abstract class NameChecker {
    public static boolean isNCNameStartChar(int ch) {
        return ch >= 'A' && ch <= 'Z' || ch == '_' || ch >= 'a' && ch <= 'z' || ch >= 0xC0 && ch <= 0xD6
                || ch >= 0xD8 && ch <= 0xF6 || ch >= 0xF8 && ch <= 0x2FF || ch >= 0x370 && ch <= 0x37D
                || ch >= 0x37F && ch <= 0x1FFF || ch >= 0x200C && ch <= 0x200D || ch >= 0x2070 && ch <= 0x218F
                || ch >= 0x2C00 && ch <= 0x2FEF || ch >= 0x3001 && ch <= 0xD7FF || ch >= 0xF900 && ch <= 0xFDCF
                || ch >= 0xFDF0 && ch <= 0xFFFD || ch >= 0x10000 && ch <= 0xEFFFF;
    }

    public static boolean isNCNameChar(int ch) {
        return isNCNameStartChar(ch) || ch == '-' || ch == '.' || ch >= '0' && ch <= '9' || ch == 0xB7
                || ch >= 0x300 && ch <= 0x36F || ch >= 0x203F && ch <= 0x2040;
    }

    public static boolean isValidNCName(IntIterator chars) {
        if (!chars.hasNext() || !isNCNameStartChar(chars.next())) {
            return false;
        }
        while (chars.hasNext()) {
            if (!isNCNameChar(chars.next())) {
                return false;
            }
        }
        return true;
    }

    public static String[] getQNameParts(String qname) throws net.sf.saxon.om.QNameException {
        String s = qname.trim();
        int colon = s.indexOf(':');
        String prefix = colon < 0 ? "" : s.substring(0, colon);
        String local = colon < 0 ? s : s.substring(colon + 1);
        if ((colon >= 0 && !isValidNCName(prefix)) || !isValidNCName(local)) {
            throw new net.sf.saxon.om.QNameException("Invalid QName " + qname);
        }
        return new String[]{prefix, local};
    }

    public static boolean isValidNmtoken(net.sf.saxon.str.UnicodeString token) {
        String s = token.toString();
        return !s.isEmpty() && s.codePoints().allMatch(NameChecker::isNCNameChar);
    }

    public static boolean isValidNCName(String name) {
        int[] cps = name.codePoints().toArray();
        if (cps.length == 0 || !isNCNameStartChar(cps[0])) {
            return false;
        }
        for (int cp : cps) {
            if (!isNCNameChar(cp)) {
                return false;
            }
        }
        return true;
    }
}
