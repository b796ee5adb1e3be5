package com.welromex.config.pe;

/**
 * ICU numberer for English, replacing hyphens with spaces
 */
public class ICUNumbererEnUnhyphenated extends ICUNumbererPE {

    /**
     * Post-process strings to replace hyphens with spaces
     *
     * @param s the input value
     * @return the value with hyphens replaced by spaces, e.g. "Eighty-Seven" becomes "Eighty Seven"
     */

    @Override
    public String postProcess(String s) {
        // Every hyphen is replaced, not just those between number words.
        return s.replace("-", " ");
    }

}
