package com.welromex.config;

import com.welromex.expr.sort.UcaCollatorUsingIcu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * Utility class to provide access to the ICU library, if available.
 */

public class ICULibrary {

    /**
     * Detected once at class load; the ICU classes are optional on the classpath.
     */
    private static boolean ICUCollatorAvailable = false;
    private static boolean ICUNumbererAvailable = false;

    static {
        try {
            Class.forName("com.ibm.icu.text.RuleBasedCollator");
            ICUCollatorAvailable = true;
        } catch (ClassNotFoundException e) {
            ICUCollatorAvailable = false;
        }
        try {
            Class.forName("com.ibm.icu.text.RuleBasedNumberFormat");
            ICUNumbererAvailable = true;
        } catch (ClassNotFoundException e) {
            ICUNumbererAvailable = false;
        }
    }


    /**
     * Determine whether the ICU library is available
     * @return true if the ICU library is available; false if not.
     */

    public static boolean isICUCollatorAvailable() {
        return ICUCollatorAvailable;
    }

    /**
     * Determine whether the ICU number formatting classes are available.
     * @return true if the ICUNumberer is available, false if it isn't
     */
    public static boolean hasNumberer() {
        return ICUNumbererAvailable;
    }

    /**
     * Make an ICU collator with a given collation URI
     * @param uri the collation URI. Example:
     *            http://saxon.sf.net/collation?lang=de-AT;ignore-case=yes
     * @param config the Saxon Configuration
     * @return an ICU collator if the feature is licensed and the library is available; otherwise null.
     * @throws XPathException if the collation URI is not well-formed.
     */

    public static StringCollator makeICUCollator(String uri, Configuration config) throws XPathException {
                  // Returns null, not an error, when unlicensed or ICU is missing, so callers can
                  // fall back to another collator.
                  if (config.isLicensedFeature(8) && isICUCollatorAvailable()) {
            return new UcaCollatorUsingIcu(uri);
        } else {
            return null;
        }
    }

    /**
     * Get the IETF BCP47 representation of the locale
     *
     * @param locale the locale
     * @return a string representation of the locale, for example "fr-CH" or "en-GB".
     */

    public static String getLanguageTag(Locale locale) {
        try {
            // Called through reflection so that a runtime without toLanguageTag drops to the
            // string form below.
            Method m = Locale.class.getMethod("toLanguageTag");
            return (String)m.invoke(locale);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // fall back to the underscore form, keeping language and country only
              String rep = locale.toString();
              int firstUnderscore = rep.indexOf('_');
              if (firstUnderscore < 0 ) {
                  return rep;
          } else {
                  // For "fr_CH" the result is "fr-CH"; for "de_DE_POSIX" it is cut to "de-DE"; a
                  // lone "en" is returned unchanged.
                  int secondUnderscore = rep.indexOf('_', firstUnderscore+1);
                  if (secondUnderscore < 0) {
                      return rep.replace('_', '-');
              }
                  return rep.substring(0, secondUnderscore).replace('_', '-');
            }

        }

    }
}
