package com.welromex.config.pe;

import java.util.Locale;

import net.sf.saxon.Configuration;

/**
 * ICU numberer for German, adjusting the endings of ordinal words
 */
public class ICUNumberer_de extends ICUNumbererPE {

    /**
     * Configure the numberer
     *
     * @param locale the locale
     * @param privateUseExtension the requested scheme code
     * @param config the Saxon Configuration
     */
    @Override
    public void config(Locale locale, String privateUseExtension, Configuration config) {
        super.config(locale, privateUseExtension, config);

    }

    /**
     * Post-process ordinal words: if the ordinal parameter starts with "-", a trailing "e"
     * of the word is replaced by the rest of the parameter, matching the case of the word.
     *
     * @param result the ordinal word
     * @param ordinalParam the ordinal parameter
     * @return the adjusted ordinal word
     */
    @Override
    public String postProcessOrdinal(String result, String ordinalParam) {
        // Only "-" parameters change the ending; for example "Zweite" with "-er" becomes
        // "Zweiter".
        if (ordinalParam != null && ordinalParam.startsWith("-")) {
            if (result.endsWith("e")) {
                // The replacement is lowercased to match a lowercase word, and uppercased below
                // for an uppercase one.
                return result.substring(0,result.length()-1) + ordinalParam.toLowerCase().substring(1);
            } else if (result.endsWith("E")) {
                return result.substring(0,result.length()-1) + ordinalParam.toUpperCase().substring(1);
            }
        }
        return result;
    }

}
