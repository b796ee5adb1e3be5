package com.welromex.config;

import com.welromex.config.pe.ICUNumbererPE;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;

/**
 * Numberer lookup whose class names are configurable per language, caching one instance per
 * language and country.
 */
public class JavaLocalizerFactory extends LocalizerFactory {

    private final Configuration config;
    // Hash table holding classnames of Numberer for each language
    private HashMap<String, String> numbererClassNames = new HashMap<String, String>(10);
    private HashMap<String, Numberer> numberers = new HashMap<String, Numberer>(10);

    /**
     * Create a LocalizerFactory
     */

    public JavaLocalizerFactory(Configuration config) {
        this.config = config;
    }

    /**
     * Set properties for a particular language
     *
     * @param lang the language code, as passed to getNumberer() etc
     * @param properties the properties, including class, direction, zeroDigit
     */

    @Override
    public void setLanguageProperties(String lang, Properties properties) {
        String className = properties.getProperty("class");
        if (className != null) {
            setLocalizationClass(lang, className);
        }
        // other properties ignored
    }

    /**
     * Set name of numberer class for a given language code
     * @param language language code, e.g. "en", "fr", "de"
     * @param className name of the corresponding localization class
     */

    public void setLocalizationClass(String language, String className) {
        // Keys are lower-cased here and in lookup, so "fr-BE" and "fr-be" are the same entry.
        numbererClassNames.put(language.toLowerCase(), className);
    }

    public void setBuiltInLocalizationClasses() {
        setLocalizationClass("da", "net.sf.saxon.option.local.Numberer_da");
        setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
        setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
        setLocalizationClass("en", "net.sf.saxon.expr.number.Numberer_en");
        setLocalizationClass("fr", "net.sf.saxon.option.local.Numberer_fr");
        setLocalizationClass("fr-BE", "net.sf.saxon.option.local.Numberer_frBE");
        setLocalizationClass("it", "net.sf.saxon.option.local.Numberer_it");
        setLocalizationClass("nl", "net.sf.saxon.option.local.Numberer_nl");
        setLocalizationClass("nl-BE", "net.sf.saxon.option.local.Numberer_nlBE");
        setLocalizationClass("sv", "net.sf.saxon.option.local.Numberer_sv");
    }

    /**
     * Get a Numberer class for a given language and country.
     *
     * @param language code for the language (combining both the lower-level language and the script)
     * @param country     code for the country
     * @return An instance of the Numberer appropriate to the language
     */

    @Override
    public Numberer getNumberer(String language, String country) {

        // Validate the language: if anything goes wrong, it's better to be forgiving
        if (language != null) {
            // An invalid language tag is treated like an absent one and replaced by the configured
            // default.
            ConversionResult cr = StringConverter.StringToLanguage.INSTANCE.convertString(StringView.of(language).tidy());
            if (cr instanceof ValidationFailure) {
                language = null;
            }
        }

        if (language == null) {
            language = config.getDefaultLanguage();
        }

        if (country == null) {
            country = config.getDefaultCountry();
        }

        // Language and country are lower-cased together, so "EN|GB" and "en|gb" share one cache
        // entry.
        String key = (language + '|' + country).toLowerCase();
        Numberer numberer = numberers.get(key);

        // With ICU present and feature 8 licensed, every language goes through ICU and the class
        // table is never consulted.
        if (numberer == null && Version.platform.hasICUNumberer() &&
                config.isLicensedFeature(8)) {

            // use the ICU library for formatting. The language has the form
            // "language-x-privateKeys", so split it into a locale and the private keys
            String[] parts = language.split("-x-");
            // For "fr-BE-x-foo", parts is {"fr-BE","foo"} and langRegion is {"fr","BE"}, giving
            // locale fr_BE with private keys "foo".
            String[] langRegion = parts[0].split("-");
            String privateKeys = null;
            if (parts.length == 2) {
                privateKeys = parts[1];
            }
            String baseLang = langRegion[0].toLowerCase();

            Locale loc;
            if (langRegion.length == 2) {
                loc = new Locale(baseLang, langRegion[1].toUpperCase());
            } else {
                loc = new Locale(baseLang);
            }

            numberer = ICUNumbererPE.getNumberer(loc, privateKeys, config);
            numberers.put(key, numberer);
        }

        if (numberer == null) {

// Remove any private-use suffix from the language name
            language = language.replaceAll("-x-.+$", "");

// Try the requested language, then the default language, dropping subtags until a class is found

            String[] candidates = new String[]{language, config.getDefaultLanguage()};
            String className = null;

            // For "nl-BE-x-a" the suffix is gone, so "nl-be" is tried, then "nl", and then the
            // default language in the same way.
            outer:
            for (int i = 0; i < 2; i++) {
                String lang = candidates[i].toLowerCase();
                boolean found;
                while (true) {
                    className = numbererClassNames.get(lang);
                    if (className != null) {
                        found = true;
                        break;
                    }
                    // English always resolves, even when no class for "en" is registered.
                    if ("en".equals(lang)) {
                        className = "net.sf.saxon.expr.number.Numberer_en";
                        found = true;
                        break;
                    }
                    int hyphen = lang.indexOf("-");
                    if (hyphen < 0) {
                        found = false;
                        break;
                    }
                    lang = lang.substring(0, hyphen);
                }
                if (found) {
                    break outer;
                }
            }

            // Reached when neither the requested nor the default language matched any class.
            if (className == null) {
                className = "net.sf.saxon.expr.number.Numberer_en";
            }

            try {
                numberer = (Numberer) config.getInstance(className);
            } catch (XPathException err) {
                // A class that cannot be loaded gives English; it still gets the country and is
                // cached under the key.
                numberer = new Numberer_en(); // can't load the class for some reason?
            }

            numberer.setCountry(country);
            numberers.put(key, numberer);
            return numberer;
        }

        return numberer;
    }

    /**
     * Create a copy of this localizer
     *
     * @return a copy of this LocalizerFactory
     */

    @Override
    public JavaLocalizerFactory copy() {
        JavaLocalizerFactory f = new JavaLocalizerFactory(config);
        f.numbererClassNames = new HashMap<String, String>(numbererClassNames);
        // The class names are copied so later changes don't leak between copies, and the instance
        // cache starts empty.
        f.numberers = new HashMap<String, Numberer>(10);
        return f;
    }

}
