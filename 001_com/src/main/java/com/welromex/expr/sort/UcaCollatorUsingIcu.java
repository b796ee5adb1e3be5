/*
 * Builds an ICU rule-based collator from the query parameters of a collation URI, then uses it for
 * string comparison and for match keys. The constructor first reads the parameters into local
 * strings. It then creates the collator for the requested locale, applies each setting that was
 * given, and freezes it; every later method only reads it. Comparison, equality and keys all go
 * through the same frozen collator, so strings that compare equal also give equal match keys.
 */
package com.welromex.expr.sort;

import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

/**
 * A collator following the Unicode Collation Algorithm, built with ICU from the parameters of a
 * collation URI such as "http://www.w3.org/2013/collation/UCA?lang=de;strength=primary".
 */
public class UcaCollatorUsingIcu implements StringCollator {

    /**
     * The URI exactly as supplied, returned unchanged by getCollationURI.
     */
    private final String uri;
    private final RuleBasedCollator collator;

    public UcaCollatorUsingIcu(String uri) throws XPathException {
        this.uri = uri;
        String lang = null;
        String strength = null;
        String caseFirst = null;
        String alternate = null;
        String numeric = null;
        String backwards = null;
        String normalization = null;
        int q = uri.indexOf('?');
        if (q >= 0) {
            // Parameters may be separated by ';' or '&'; for "?lang=de;strength=primary" this
            // yields "lang=de" and "strength=primary".
            for (String param : uri.substring(q + 1).split("[;&]")) {
                // Empty pieces, as from a trailing separator or ";;", are skipped rather than
                // rejected.
                if (param.isEmpty()) {
                    continue;
                }
                int eq = param.indexOf('=');
                if (eq < 0) {
                    // A piece with no '=' has no value to assign, so it is reported as FOCH0002.
                    throw new XPathException("Invalid collation parameter " + param + " in " + uri).withErrorCode("FOCH0002");
                }
                String value = param.substring(eq + 1);
                // Keys are matched exactly as written. Unknown keys are ignored, and if a key
                // repeats, its last value wins.
                switch (param.substring(0, eq)) {
                    case "lang": lang = value; break;
                    case "strength": strength = value; break;
                    case "caseFirst": case "case-first": caseFirst = value; break;
                    case "alternate": alternate = value; break;
                    case "numeric": numeric = value; break;
                    case "backwards": backwards = value; break;
                    case "normalization": normalization = value; break;
                    default: break;
                }
            }
        }
        // Without lang the root locale is used; lang is read as a BCP 47 language tag such as "de"
        // or "sv-SE".
        ULocale locale = lang == null ? ULocale.ROOT : ULocale.forLanguageTag(lang);
        collator = (RuleBasedCollator) Collator.getInstance(locale);
        if (strength != null) {
            switch (strength) {
                // Both the names and the digits 1 to 5 are accepted; anything else is rejected
                // before the collator is used.
                case "primary": case "1": collator.setStrength(Collator.PRIMARY); break;
                case "secondary": case "2": collator.setStrength(Collator.SECONDARY); break;
                case "tertiary": case "3": collator.setStrength(Collator.TERTIARY); break;
                case "quaternary": case "4": collator.setStrength(Collator.QUATERNARY); break;
                case "identical": case "5": collator.setStrength(Collator.IDENTICAL); break;
                default:
                    throw new XPathException("Invalid collation strength " + strength + " in " + uri).withErrorCode("FOCH0002");
            }
        }
        // Values other than "upper" and "lower" leave the locale's default case ordering.
        if ("upper".equals(caseFirst)) {
            collator.setUpperCaseFirst(true);
        } else if ("lower".equals(caseFirst)) {
            collator.setLowerCaseFirst(true);
        }
        if (alternate != null) {
            // Any value other than "non-ignorable" turns on shifted handling of variable
            // characters such as spaces and punctuation.
            collator.setAlternateHandlingShifted(!"non-ignorable".equals(alternate));
        }
        if (numeric != null) {
            // Through isYes, "yes", "true" or "1" turn the option on and any other value turns it
            // off, so "no" and "Yes" both disable it.
            collator.setNumericCollation(isYes(numeric));
        }
        if (backwards != null) {
            collator.setFrenchCollation(isYes(backwards));
        }
        if (normalization != null) {
            collator.setDecomposition(isYes(normalization) ? Collator.CANONICAL_DECOMPOSITION : Collator.NO_DECOMPOSITION);
        }
        // Freezing makes the collator immutable so one instance can serve concurrent comparisons;
        // every setter must run before this point.
        collator.freeze();
    }

    private static boolean isYes(String value) {
        return "yes".equals(value) || "true".equals(value) || "1".equals(value);
    }

    @Override
    public String getCollationURI() {
        return uri;
    }

    @Override
    public int compareStrings(UnicodeString s1, UnicodeString s2) {
        // With strength=primary, "a" and "A" compare as 0 here, because the result follows ICU
        // ordering under the configured strength.
        return collator.compare(s1.toString(), s2.toString());
    }

    @Override
    public boolean comparesEqual(UnicodeString s1, UnicodeString s2) {
        return compareStrings(s1, s2) == 0;
    }

    @Override
    public AtomicMatchKey getCollationKey(UnicodeString s) {
        // ICU collation keys order and match exactly as their source strings compare under this
        // collator.
        return new IcuMatchKey(collator.getCollationKey(s.toString()));
    }

    /**
     * Equality and hashing delegate to the wrapped key, so two match keys are equal exactly when
     * their strings compare equal.
     */
    private static final class IcuMatchKey implements AtomicMatchKey {

        private final CollationKey key;

        IcuMatchKey(CollationKey key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IcuMatchKey && key.equals(((IcuMatchKey) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
