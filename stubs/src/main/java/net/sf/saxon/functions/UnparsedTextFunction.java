// Stand-in for the engine's unparsed-text reading (reads all text, checking each character).
package net.sf.saxon.functions;

import java.io.IOException;
import java.io.Reader;
import java.util.function.IntPredicate;

import net.sf.saxon.trans.XPathException;

public class UnparsedTextFunction {
    public static CharSequence readFile(IntPredicate checker, Reader reader) throws XPathException, IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) >= 0; ) {
            sb.append(buffer, 0, n);
        }
        int[] cps = sb.codePoints().toArray();
        for (int cp : cps) {
            if (!checker.test(cp)) {
                throw new XPathException("Invalid XML character [x" + Integer.toHexString(cp) + "] in file", "FOUT1190");
            }
        }
        return sb;
    }
}
