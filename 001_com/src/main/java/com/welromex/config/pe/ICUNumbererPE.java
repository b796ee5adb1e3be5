package com.welromex.config.pe;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.VersionInfo;
import com.welromex.config.ICULibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * A <code>ICUNumbererPE</code> provides number formatting functions that are specific to a language,
 * using ICU (International Components for Unicode).
 */

public class ICUNumbererPE extends AbstractNumberer {

    private static final String spelloutCardinalPattern = "%spellout-cardinal";
    private static final String spelloutOrdinalPattern = "%spellout-ordinal";
    private static final String spelloutNumberingPattern = "%spellout-numbering";
    private static final String numberOrdinalPattern = "%digits-ordinal";

    private String defaultCardinalRule;
    private String defaultOrdinalRule;
    private String defaultNumericOrdinalRule;

    private final Map<String,String> ordinalParamIndex = new ConcurrentHashMap<String, String>();
    private final ArrayList<String> spelloutCardinalRulesets = new ArrayList<String>();
    private final ArrayList<String> spelloutOrdinalRulesets = new ArrayList<String>();
    private final ArrayList<String> spelloutNumberingRulesets = new ArrayList<String>();
    private final ArrayList<String> numberOrdinalRulesets = new ArrayList<String>();


    private Locale locale;
    private Locale defaultedLocale;

    // Kept only for formatting dates
    private static final String DAY_FULL = "EEEE";
    private static final String DAY_SHORT = "EEE";
    private static final String DAY_NARROW = "EEEEE";
    private static final String DAY_SHORT2 = "EEEEEE";

    private static final String MONTH_FULL = "MMMM";
    private static final String MONTH_SHORT = "MMM";
    private static final String MONTH_NARROW = "MMMMM";

    /**
     * Order sets priority: the first suffix that names an existing ruleset becomes the default, so
     * "-verbose" wins over the plain name.
     */
    private static final String[] preferences = {
            "-verbose", "", "-native",
            "-neuter", "-feminine", "-masculine"};

    private RuleBasedNumberFormat rbnf = null;
    private RuleBasedNumberFormat rbnfNumber = null;

    /**
     * Date formats are not thread-safe, so each thread keeps its own cache keyed by pattern.
     */
    private final ThreadLocal<HashMap<String, SimpleDateFormat>> simpleDateFormats = new ThreadLocal<HashMap<String, SimpleDateFormat>>();

    /**
     * Formats use the locale set by config, so this must not be called before config has run.
     */
    private synchronized DateFormat getDateFormat(String pattern) {
        HashMap<String, SimpleDateFormat> map = simpleDateFormats.get();
        if (map == null) {
            map = new HashMap<String, SimpleDateFormat>();
            simpleDateFormats.set(map);
        }
        SimpleDateFormat s = map.get(pattern);
        if (s == null) {
            s = new SimpleDateFormat(pattern, locale);
            map.put(pattern, s);
        }
        return s;
    }


    /**
     * Package-private constructor (use the factory method to get an instance)
     */

    ICUNumbererPE() {
    }

    /**
     * Get a Numberer appropriate to a given language
     *
     * @param locale            The locale
     * @param privateUseExtension Additional language variants like "verbose", "native",
     *                          "feminine", "neuter", "masculine" or others. More than one can be
     *                          added as dash-separated items.
     * @param config            The Saxon Configuration
     * @return an AbstractNumberer appropriate to the language.
     */


    public static synchronized ICUNumbererPE getNumberer(Locale locale, String privateUseExtension, Configuration config) {
        ICUNumbererPE n = new ICUNumbererPE();
        // A null extension gives an empty list; "a-b" splits into the codes "a" and "b".
        String[] extensions = privateUseExtension == null ? new String[0] : privateUseExtension.split("-");
        List<String> extensionList = new ArrayList<String>(Arrays.asList(extensions));
        boolean withHyphen = extensionList.contains("hyphen");
        // "hyphen" and "nohyphen" only pick the subclass and are no scheme codes, so they are
        // removed before the rest is joined.
        if(withHyphen) // can't be part of final setting
            extensionList.remove("hyphen");
        boolean sansHyphen = extensionList.contains("nohyphen");
        if(sansHyphen) // can't be part of final setting
            extensionList.remove("nohyphen");

        String ext = String.join("-", extensionList);
        // English drops hyphens unless "hyphen" is asked for; "nohyphen" has no effect beyond
        // being removed.
        if (locale.getLanguage().equals("en") && !withHyphen) {
            n = new ICUNumbererEnUnhyphenated();
        } else if (locale.getLanguage().equals("de")) {
            n = new ICUNumberer_de();
        }
        n.config(locale, ext, config);
        return n;
    }

    protected synchronized void config(Locale locale, String privateUseExtension, Configuration config) {
        rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        // If ICU has no spellout rules for the language it falls back to another locale; the
        // configured default language is then used and recorded.
        if (!rbnf.getLocale(ULocale.ACTUAL_LOCALE).getLanguage().equals(locale.getLanguage())) {
            locale = new Locale(config.getDefaultLanguage());
            defaultedLocale = locale;
            rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        }

        // The ordinal formatter is built from the possibly replaced locale, so both formatters
        // always share a language.
        rbnfNumber = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.ORDINAL);

        this.locale = locale;

        String[] rules = rbnf.getRuleSetNames();
        // Prefix matching also collects variants such as "%spellout-ordinal-feminine"; cardinal
        // and ordinal names are indexed under themselves so an exact "%..." parameter is found at
        // once.
        for (String s : rules) {
            if (s.startsWith(spelloutCardinalPattern)) {
                spelloutCardinalRulesets.add(s);
                ordinalParamIndex.put(s,s);
            }
            if (s.startsWith(spelloutOrdinalPattern)) {
                spelloutOrdinalRulesets.add(s);
                ordinalParamIndex.put(s,s);
            }
            if (s.startsWith(spelloutNumberingPattern)) {
                spelloutNumberingRulesets.add(s);
            }
        }

        rules = rbnfNumber.getRuleSetNames();
        for (String s : rules) {
            if (s.startsWith(numberOrdinalPattern)) {
                numberOrdinalRulesets.add(s);
            }
        }

        for(String p : preferences) {
            String n = spelloutOrdinalPattern + p;
            if (spelloutOrdinalRulesets.contains(n)) {
                defaultOrdinalRule = n;
                break;
            }
        }

        // With no preferred suffix present, the first ruleset ICU lists becomes the default.
        if (defaultOrdinalRule == null && spelloutOrdinalRulesets.size() > 0) {
            defaultOrdinalRule = spelloutOrdinalRulesets.get(0);
        }

        for(String p : preferences) {
            String n = spelloutCardinalPattern + p;
            if (spelloutCardinalRulesets.contains(n)) {
                defaultCardinalRule = n;
                break;
            }
        }

        if (defaultCardinalRule == null && spelloutCardinalRulesets.size() > 0) {
            defaultCardinalRule = spelloutCardinalRulesets.get(0);
        }

        for(String p : preferences) {
            String n = numberOrdinalPattern + p;
            if (numberOrdinalRulesets.contains(n)) {
                defaultNumericOrdinalRule = n;
                break;
            }
        }

        if (defaultNumericOrdinalRule == null && numberOrdinalRulesets.size() > 0) {
            defaultNumericOrdinalRule = numberOrdinalRulesets.get(0);
        }

        // A language with no ordinal spellout rules spells ordinals with the cardinal rule.
        if (defaultOrdinalRule == null) {
            defaultOrdinalRule = defaultCardinalRule;
        }

        if (!spelloutOrdinalPattern.equals(defaultOrdinalRule)) {
        }

        if (privateUseExtension != null) {
           // Only one scheme code is resolved; an unknown code, or several codes joined by
           // hyphens, finds nothing and the defaults stay.
           String scheme = schemeCodes.get(privateUseExtension);
           if (scheme != null) {
               if (spelloutCardinalRulesets.contains(scheme)
                       || spelloutOrdinalRulesets.contains(scheme)
                       || spelloutNumberingRulesets.contains(scheme)
                       || numberOrdinalRulesets.contains(scheme)) {
                   // A digits-ordinal scheme replaces the numeric ordinal default; any other scheme
                   // replaces both the cardinal and the ordinal default, even when it names only
                   // one kind of ruleset.
                   if (numberOrdinalRulesets.contains(scheme)) {
                       defaultNumericOrdinalRule = scheme;
                   } else {
                       setScheme(scheme);
                   }
               }
               else {
                   if (config.isTiming()) {
                       // This logs only while timing is on; an unavailable scheme is otherwise
                       // ignored without notice.
                       config.getLogger().info("No ICU ruleset" + scheme + " for " + locale.getLanguage());
                   }
               }
           }
        }
    }

    @Override
    public Locale defaultedLocale() {
        // Null unless config had to fall back to the default language.
        return defaultedLocale;
    }

    private void setScheme(String s) {
        defaultCardinalRule = s;
        defaultOrdinalRule = s;

    }

    public static String[] getLocales() {
        ArrayList<String> locales = new ArrayList<String>();
        for (Locale l : RuleBasedCollator.getAvailableLocales()) {
            locales.add(ICULibrary.getLanguageTag(l) + ";" + l.getDisplayName());
        }
        return locales.toArray(new String[0]);
    }

    public static String[] getPreferences() {
        return preferences;
    }

    public static String[] availableSpelloutNumberings(String loc) {
        RuleBasedNumberFormat temp =
                new RuleBasedNumberFormat(new java.util.Locale(loc),RuleBasedNumberFormat.SPELLOUT);
        return temp.getRuleSetNames();
    }

    public static String[] availableOrdinalNumberings(String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new java.util.Locale(loc),RuleBasedNumberFormat.ORDINAL);
        return temp.getRuleSetNames();
    }

    public static String realLocale(String loc) {
        RuleBasedNumberFormat temp =
                new RuleBasedNumberFormat(new java.util.Locale(loc),RuleBasedNumberFormat.SPELLOUT);
        return temp.getLocale(ULocale.ACTUAL_LOCALE).getLanguage();
    }

    public static String getICUVersion() {
        VersionInfo icu = VersionInfo.ICU_VERSION;
        return icu.getMajor() + "." + icu.getMinor() + "." + icu.getMilli() + "." + icu.getMicro();
    }

    /**
     * @param ordinalParam ignored by this implementation
     * @param number       the number whose ordinal suffix is required
     * @return the suffix, with the leading digits removed
     */
    @Override
    public String ordinalSuffix(String ordinalParam, long number) {
        if (rbnfNumber != null) {
            String r = defaultNumericOrdinalRule != null ? rbnfNumber.format(number, defaultNumericOrdinalRule) : "";
            // Removes the leading digits and grouping commas, so "1,021st" becomes "st"; with no
            // numeric ordinal rule the empty string is returned.
            return r.replaceAll("^[,\\d]*\\d", "");
        }
        return "UNKNOWN";
    }

    /**
     * @param cardinal the ruleset to use if it starts with "%", otherwise the default cardinal ruleset is used
     * @param number   the number to be formatted
     * @return the number in words
     */
    @Override
    public String toWords(String cardinal, long number) {
        if (rbnf != null) {
            // A parameter not starting with "%" is treated as absent; a null parameter throws
            // NullPointerException here.
            String rule = cardinal.startsWith("%") ? cardinal : defaultCardinalRule;
            String s;
            try {
                s = rule != null ? rbnf.format(number, rule) : rbnf.format(number);
            } catch (IllegalArgumentException e) {
                // An unknown ruleset name makes ICU throw, so the default cardinal rule is
                // retried.
                s = rbnf.format(number, defaultCardinalRule);
            }
            return postProcess(s);
        }
        return null;
    }

    /**
     * @param cardinal the ruleset to use if it starts with "%", otherwise the default cardinal ruleset is used
     * @param number   the number to be formatted
     * @param wordCase the case of the result
     * @return the number in words
     */
    @Override
    public String toWords(String cardinal, long number, int wordCase) {
        // Post-processing runs twice here, since the inner toWords has already applied it.
        return postProcess(wordCase(toWords(cardinal, number), wordCase));

    }

    /**
     * @param ordinalParam A string indicating the grammatical form to be used.
     * @param number       The integer value of the number to be formatted.
     * @param wordCase     the case of the result
     * @return the ordinal number in words
     */
    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        if (rbnf != null) {
            String word;
            if (ordinalParam == null) {
                word = rbnf.format(number);
            } else {
                // Rules found before are cached in a concurrent map, so repeat lookups skip the
                // lock.
                String rule = ordinalParamIndex.get(ordinalParam);
                if (rule == null) {
                    synchronized (this) {
                        // "-e" style parameters pick the first ordinal ruleset whose spelling of 2
                        // ends with the given suffix.
                        if (ordinalParam.startsWith("-") && ordinalParam.length() >= 2) {
                            String suffix = ordinalParam.substring(1);
                            // Identify the rule which gives a result with the specified suffix
                            for (String ruleSet : spelloutOrdinalRulesets) {
                                String two = rbnf.format(2, ruleSet);
                                if (two.endsWith(suffix)) {
                                    rule = ruleSet;
                                    ordinalParamIndex.put(ordinalParam, rule);
                                    break;
                                }
                            }
                        } else if (ordinalParam.startsWith("2=") && ordinalParam.length() >= 3) {
                            // Identify the rule which gives the required result for 2
                            for (String ruleSet : spelloutOrdinalRulesets) {
                                String required = ordinalParam.substring(2);
                                String two = rbnf.format(2, ruleSet);
                                if (two.equalsIgnoreCase(required)) {
                                    rule = ruleSet;
                                    ordinalParamIndex.put(ordinalParam, rule);
                                    break;
                                }
                            }
                        } else if (ordinalParam.startsWith("%")){
                            for(String pref : preferences) {
                                if (ordinalParamIndex.containsKey(ordinalParam + pref)) {
                                    ordinalParam = ordinalParamIndex.get(ordinalParam + pref);
                                    break;
                                }
                            }
                            rule = ordinalParam;
                        }
                    }

                }
                // When no rule matches, the default ordinal rule is used.
                if (rule == null) {
                    rule = defaultOrdinalRule;
                }

                try {
                    word = rbnf.format(number, rule);
                } catch (IllegalArgumentException e) {
                    // Falls back to the default ordinal rule when ICU rejects the chosen ruleset
                    // name.
                    word = rbnf.format(number, defaultOrdinalRule);
                }
            }
            // Receives the parameter possibly rewritten by the "%" lookup, not always the
            // original.
            return postProcessOrdinal(postProcess(wordCase(word, wordCase)),ordinalParam);
        }
        return null;
    }


    public String postProcess(String result) {
        return result;
    }

    public String postProcessOrdinal(String result, String ordinalParam) {
        return result;
    }

    /**
     * Convert a string to upper, lower, or title case (initial letters capitalized)
     *
     * @param s        the input string
     * @param wordCase qualifies the case, 0 for upper case, 1 for lower case, 2 for
     *                 initial letters capitalized
     * @return the string converted to the requested case
     */

    private String wordCase(String s, int wordCase) {
        if (wordCase == AbstractNumberer.UPPER_CASE) {
            return s.toUpperCase();
        } else if (wordCase == AbstractNumberer.LOWER_CASE) {
            return s.toLowerCase();
        } else if (wordCase == AbstractNumberer.TITLE_CASE) {
            // Text already starting with a capital followed by a lowercase letter is taken as
            // title case and kept as it is.
            if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isLowerCase(s.charAt(1))) {
                return s;
            }
            boolean precedingLetter = false;
            StringBuilder result = new StringBuilder();
            for (char c : s.toCharArray()) {
                boolean isLetter = Character.isLetter(c);
                result.append(isLetter ? (precedingLetter ? Character.toLowerCase(c) : Character.toUpperCase(c)) : c);
                // A soft hyphen counts as part of a word, so the letter after it stays lowercase.
                precedingLetter = isLetter || (c == '\u00ad'); // check for soft hyphen
            }

            // keep the word for "and" in lower case
            String lang = locale.getLanguage();
            // Lowercases the conjunction title casing capitalised; these are plain substring
            // replacements, so any word holding the same letters is changed too.
            switch (lang) {
                case "en":
                    result = new StringBuilder(result.toString().replace("And", "and"));
                    break;
                case "de":
                    result = new StringBuilder(result.toString().replace("Und", "und"));
                    break;
                case "af":
                    result = new StringBuilder(result.toString().replace("En", "en"));
                    break;
                case "nl":
                    result = new StringBuilder(result.toString().replace("\u00cbn", "\u00ebn"));
                    break;
                case "ro": 
                    result = new StringBuilder(result.toString().replace("\u015ei", "\u015fi"));
                    break;
                case "sq": case "pt":
                    result = new StringBuilder(result.toString().replace("E", "e"));
                    break;
                case "ee": 
                    result = new StringBuilder(result.toString().replace("V\u0254", "v\u0254"));
                    break;
                case "fi":
                    result = new StringBuilder(result.toString().replace("At", "at"));
                    break;
                case "sr": case "bg": case "mk":
                    result = new StringBuilder(result.toString().replace("\u0418 ", "\u0438 "));
                    break;
                case "nb": case "da": case "is": case "fo": case "nn":
                    result = new StringBuilder(result.toString().replace("Og", "og"));
                    break;
                case "hr": case "ca":
                    result = new StringBuilder(result.toString().replace("I", "i"));
                    break;
                case "mt": 
                    result = new StringBuilder(result.toString().replace("U", "u"));
                    break;
                case "ga": 
                    result = new StringBuilder(result.toString().replace("A ", "a "));
                    break;
            }

            return result.toString();
        }
        return s;
    }

    /**
     * Get the name of a month as a string
     *
     * @param month    the month: 1 for January, 2 for February, and so on
     * @param minWidth ignored by this implementation
     * @param maxWidth the maximum length of the month name required: generally 9, but possibly 3
     *                 for abbreviations
     * @return the name of the month, in title case.
     */

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        GregorianCalendar cal = new GregorianCalendar(locale);
        // Day 1 of the month in 1900 is used only as an instant whose month is the requested one.
        cal.set(1900, month-1, 1);
        Date d = cal.getTime();
        String result = getDateFormat(MONTH_FULL).format(d);
        // Full name first, then the abbreviation, then truncation until the name fits maxWidth.
        if (result.length() > maxWidth) {
            result = getDateFormat(MONTH_SHORT).format(d);
        }
        if (result.length() > maxWidth) {
            result = result.substring(0, maxWidth);
        }
        return wordCase(result, AbstractNumberer.TITLE_CASE);
    }

    /**
     * Get the name of a day in the week
     *
     * @param day      the day of the week: 1 for Monday, 2 for Tuesday, and so on
     * @param minWidth ignored by this implementation
     * @param maxWidth the maximum length of the day name required: generally 9, but possibly 3
     *                 for abbreviations
     * @return the abbreviated or full name of the day, in title case.
     */

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        GregorianCalendar cal = new GregorianCalendar(locale);
        // Day d of January 1900 is used because 1 January 1900 was a Monday, so day 1 gives
        // Monday.
        cal.set(1900, 0, day);
        Date d = cal.getTime();
        String result = getDateFormat(DAY_FULL).format(d);
        if (result.length() > maxWidth) {
            result = getDateFormat(DAY_SHORT).format(d);
        }
        if (result.length() > maxWidth) {
            result = result.substring(0, maxWidth);
        }
        return wordCase(result, AbstractNumberer.TITLE_CASE);
    }

    // maps the short scheme codes used in private use extensions to ICU ruleset names
    private static final HashMap<String,String> schemeCodes = new HashMap<String,String>();
    static {
        schemeCodes.put("do","%digits-ordinal");
        schemeCodes.put("dof","%digits-ordinal-feminine");
        schemeCodes.put("dom","%digits-ordinal-masculine");
        schemeCodes.put("doma","%digits-ordinal-masculine-adjective");
        schemeCodes.put("don","%digits-ordinal-neuter");
        schemeCodes.put("dor","%digits-ordinal-reale");
        schemeCodes.put("sc","%spellout-cardinal");
        schemeCodes.put("sca","%spellout-cardinal-alternate2");
        schemeCodes.put("scf","%spellout-cardinal-feminine");
        schemeCodes.put("scfbc","%spellout-cardinal-feminine-before-consonant");
        schemeCodes.put("scfi","%spellout-cardinal-financial");
        schemeCodes.put("scm","%spellout-cardinal-masculine");
        schemeCodes.put("scmbc","%spellout-cardinal-masculine-before-consonant");
        schemeCodes.put("scn","%spellout-cardinal-native");
        schemeCodes.put("scna","%spellout-cardinal-native-attributive");
        schemeCodes.put("scne","%spellout-cardinal-neuter");
        schemeCodes.put("scr","%spellout-cardinal-reale");
        schemeCodes.put("scs","%spellout-cardinal-sinokorean");
        schemeCodes.put("scv","%spellout-cardinal-verbose");
        schemeCodes.put("sn","%spellout-numbering");
        schemeCodes.put("snd","%spellout-numbering-days");
        schemeCodes.put("snv","%spellout-numbering-verbose");
        schemeCodes.put("sny","%spellout-numbering-year");
        schemeCodes.put("so","%spellout-ordinal");
        schemeCodes.put("sof","%spellout-ordinal-feminine");
        schemeCodes.put("sofp","%spellout-ordinal-feminine-plural");
        schemeCodes.put("som","%spellout-ordinal-masculine");
        schemeCodes.put("soma","%spellout-ordinal-masculine-adjective");
        schemeCodes.put("somp","%spellout-ordinal-masculine-plural");
        schemeCodes.put("son","%spellout-ordinal-native");
        schemeCodes.put("sonc","%spellout-ordinal-native-count");
        schemeCodes.put("sone","%spellout-ordinal-neuter");
        schemeCodes.put("sor","%spellout-ordinal-reale");
        schemeCodes.put("sos","%spellout-ordinal-sinokorean");
        schemeCodes.put("sosc","%spellout-ordinal-sinokorean-count");
        schemeCodes.put("sov","%spellout-ordinal-verbose");
    }
}
