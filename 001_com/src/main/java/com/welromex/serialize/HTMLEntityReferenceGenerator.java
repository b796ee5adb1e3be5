/*
 * Turns a code point that the output encoding cannot carry into a character reference. A static
 * table, filled once when the class loads, maps code points to HTML entity names;
 * outputCharacterReference uses the name when the table has one and otherwise writes a numeric
 * reference. The two shared instances differ only in the numeric form they fall back to.
 */
package com.welromex.serialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.serialize.CharacterReferenceGenerator;
import net.sf.saxon.str.UnicodeWriter;

/**
 * Writes a character that cannot be encoded as its HTML 4 entity reference, for example
 * &amp;eacute;, or as a decimal or hexadecimal character reference if HTML has no entity for it.
 */
public class HTMLEntityReferenceGenerator implements CharacterReferenceGenerator {

    /**
     * Example for a code point with no entity, 300: DECIMAL writes &#300; and HEX writes &#x12C;,
     * with upper-case hex digits.
     */
    public static final HTMLEntityReferenceGenerator DECIMAL = new HTMLEntityReferenceGenerator(false);
    public static final HTMLEntityReferenceGenerator HEX = new HTMLEntityReferenceGenerator(true);

    private static final Map<Integer, String> ENTITIES = new HashMap<>();

    static {
        String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
                + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
                + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
                + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
                + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
                + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
        // Names are assigned to consecutive code points from 160 upward in list order, so nbsp is
        // 160 and iexcl 161.
        for (int i = 0; i < latin1.length; i++) {
            ENTITIES.put(160 + i, latin1[i]);
        }
        String[] greek = "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho - Sigma Tau Upsilon Phi Chi Psi Omega".split(" ");
        for (int i = 0; i < greek.length; i++) {
            // The "-" placeholder keeps its slot so later names stay aligned: Alpha is 913 and
            // alpha 945, Sigma lands on 931 and 963, while 930 and 962 get nothing from this loop.
            if (!greek[i].equals("-")) {
                ENTITIES.put(913 + i, greek[i]);
                ENTITIES.put(945 + i, greek[i].toLowerCase());
            }
        }
        // Fills the lower-case slot the placeholder left empty with the final-sigma name.
        ENTITIES.put(962, "sigmaf");
        String others = "338 OElig 339 oelig 352 Scaron 353 scaron 376 Yuml 402 fnof 710 circ 732 tilde 977 thetasym "
                + "978 upsih 982 piv 8194 ensp 8195 emsp 8201 thinsp 8204 zwnj 8205 zwj 8206 lrm 8207 rlm 8211 ndash "
                + "8212 mdash 8216 lsquo 8217 rsquo 8218 sbquo 8220 ldquo 8221 rdquo 8222 bdquo 8224 dagger 8225 Dagger "
                + "8226 bull 8230 hellip 8240 permil 8242 prime 8243 Prime 8249 lsaquo 8250 rsaquo 8254 oline 8260 frasl "
                + "8364 euro 8465 image 8472 weierp 8476 real 8482 trade 8501 alefsym 8592 larr 8593 uarr 8594 rarr "
                + "8595 darr 8596 harr 8629 crarr 8656 lArr 8657 uArr 8658 rArr 8659 dArr 8660 hArr 8704 forall "
                + "8706 part 8707 exist 8709 empty 8711 nabla 8712 isin 8713 notin 8715 ni 8719 prod 8721 sum 8722 minus "
                + "8727 lowast 8730 radic 8733 prop 8734 infin 8736 ang 8743 and 8744 or 8745 cap 8746 cup 8747 int "
                + "8756 there4 8764 sim 8773 cong 8776 asymp 8800 ne 8801 equiv 8804 le 8805 ge 8834 sub 8835 sup "
                + "8836 nsub 8838 sube 8839 supe 8853 oplus 8855 otimes 8869 perp 8901 sdot 8968 lceil 8969 rceil "
                + "8970 lfloor 8971 rfloor 9001 lang 9002 rang 9674 loz 9824 spades 9827 clubs 9829 hearts 9830 diams";
        String[] pairs = others.split(" ");
        // The others string must alternate code point and name; a non-numeric code point fails
        // with NumberFormatException and an odd token count with an array index error, either
        // during class initialisation.
        for (int i = 0; i < pairs.length; i += 2) {
            ENTITIES.put(Integer.parseInt(pairs[i]), pairs[i + 1]);
        }
    }

    private final boolean hex;

    private HTMLEntityReferenceGenerator(boolean hex) {
        this.hex = hex;
    }

    @Override
    public void outputCharacterReference(int charval, UnicodeWriter writer) throws IOException {
        String name = ENTITIES.get(charval);
        // Every reference is framed by & and ;, so for example 160 becomes &nbsp;.
        writer.writeCodePoint('&');
        if (name != null) {
            writer.write(name);
        } else if (hex) {
            writer.write("#x" + Integer.toHexString(charval).toUpperCase());
        } else {
            writer.write("#" + charval);
        }
        writer.writeCodePoint(';');
    }
}
