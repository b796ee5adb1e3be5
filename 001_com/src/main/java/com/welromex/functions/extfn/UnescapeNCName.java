/*
 * Reverses an underscore-based escaping of NCNames. The input must already be an NCName. Each run
 * of hex digits between two underscores becomes the character with that code point, and two
 * adjacent underscores become one underscore. The result is typed xs:NCName only when the decoded
 * text is itself a valid NCName.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.serialize.charcode.XMLCharacterData;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntIterator;

public class UnescapeNCName extends SystemFunction {

    public UnescapeNCName() {
    }

    /**
     * Evaluate the expression
     */

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue arg = (StringValue) arguments[0].head();
        UnicodeString input = arg.getUnicodeStringValue();

        TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
        // The input is accepted if it is already typed xs:NCName or if its code points form a
        // valid NCName. Otherwise FORG0001 is raised.
        if (!BuiltInAtomicType.NCNAME.matches(arg, th) && !NameChecker.isValidNCName(input.codePoints())) {
            throw new XPathException(
                    "Input to saxon:unescape-NCName must be a valid NCName: supplied value is '" +
                            input + "'", "FORG0001");
        }

        // A lone "_" is the escaped form of the empty string. It is returned as a plain string,
        // because an empty string is not an NCName.
        if (input.length() == 1 && input.codePointAt(0) == '_') {
            return new StringValue("");
        }
        UnicodeBuilder out = new UnicodeBuilder((int) input.estimatedLength());

        IntIterator iter = input.codePoints();

        while (iter.hasNext()) {
            int ch = iter.next();
            // On '_', hex digits are collected until the closing underscore, so "a_20_b" decodes
            // to "a b" (0x20 is a space). If the input ends before the closing underscore, the
            // pending digits add nothing to the output.
            if (ch == '_') {
                StringBuilder hex = new StringBuilder(6);
                while (iter.hasNext()) {
                    int hc = iter.next();
                    if (hc == '_') {
                        if (hex.length() == 0) {
                            // two adjacent underscores represent a single underscore
                            out.append('_');
                            break;
                        } else {
                            // The digits are read in base 16. The resulting code point must be a
                            // valid XML 1.1 character, otherwise FORG0001 is raised.
                            int hcode = Integer.parseInt(hex.toString(), 16);
                            if (XMLCharacterData.isValid11(hcode)) {
                                // valid XML 1.1 character
                                out.append(hcode);
                                break;
                            } else {
                                throw new XPathException("Invalid escaped XML character: " + hex, "FORG0001");
                            }
                        }
                    } else if (hc < 128 && "0123456789abcdefABCDEF".indexOf((char) hc) >= 0) {
                        hex.append((char) hc);
                    } else {
                        throw new XPathException("Invalid character '" + Integer.toHexString(hc) + " in escaped NCName");
                    }
                }
            } else {
                out.append(ch);
            }
        }
        // The decoded result is labelled xs:NCName only when it is a valid NCName.
        UnicodeString result = out.toUnicodeString();
        // Example: "_31_a" decodes to "1a", which cannot start an NCName, so the untyped string is
        // returned.
        if (NameChecker.isValidNCName(result.codePoints())) {
            return new StringValue(result, BuiltInAtomicType.NCNAME);
        }
        return new StringValue(result);
    }


    /**
     * Writes a code point as an underscore, lowercase hex digits and an underscore, so 32 becomes
     * "_20_". This is the form that call decodes.
     */
    private void escape(int codepoint, UnicodeBuilder sb) {
        sb.append('_');
        sb.append(Integer.toHexString(codepoint));
        sb.append('_');
    }

}
