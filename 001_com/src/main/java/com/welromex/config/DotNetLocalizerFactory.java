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
import net.sf.saxon.option.local.Numberer_da;
import net.sf.saxon.option.local.Numberer_de;
import net.sf.saxon.option.local.Numberer_fr;
import net.sf.saxon.option.local.Numberer_frBE;
import net.sf.saxon.option.local.Numberer_it;
import net.sf.saxon.option.local.Numberer_nl;
import net.sf.saxon.option.local.Numberer_nlBE;
import net.sf.saxon.option.local.Numberer_sv;

/**
 * Numberer lookup with a fixed set of built-in classes keyed by lower-case language code, caching
 * one instance per language and country.
 */
public class DotNetLocalizerFactory extends LocalizerFactory {

    private final Configuration config;
    // Numberer classes for each language, and cached instances for each locale
    private HashMap<String, Class<? extends Numberer>> numbererClasses = new HashMap<String, Class<? extends Numberer>>(10);
    /**
     * Keyed by "language|country" in lower case, for example "de|at"; entries are never removed.
     */
    private final HashMap<String, Numberer> numbererInstances = new HashMap<String, Numberer>(10);

    /**
     * Create a LocalizerFactory
     */

    public DotNetLocalizerFactory(Configuration config) {
        this.config = config;
        numbererClasses.put("en", Numberer_en.class);
        numbererClasses.put("da", Numberer_da.class);
        numbererClasses.put("de", Numberer_de.class);
        numbererClasses.put("fr", Numberer_fr.class);
        numbererClasses.put("frbe", Numberer_frBE.class);
        numbererClasses.put("it", Numberer_it.class);
        numbererClasses.put("nl", Numberer_nl.class);
        numbererClasses.put("nlbe", Numberer_nlBE.class);
        numbererClasses.put("sv", Numberer_sv.class);
    }

    /**
     * Set properties for a particular language (ignored)
     *
     * @param lang       the language code, as passed to getNumberer() etc
     * @param properties the properties, including class, direction, zeroDigit
     */
    @Override
    public void setLanguageProperties(String lang, Properties properties) {
    }

    /**
     * Get a Numberer class for a given language and country.
     * @param language code for the language (combining both the lower-level language and the script)
     * @param country code for the country
     * @return An instance of the Numberer appropriate to the language
     */

    @Override
    public Numberer getNumberer(String language, String country) {
        final String defaultLanguage = config.getDefaultLanguage();
        if (language == null) {
            language = defaultLanguage;
        }
        final String defaultCountry = config.getDefaultCountry();
        if (country == null) {
            country = defaultCountry;
        }
        // Only the language picks the class; the country is kept in the instance key so each
        // country gets its own configured instance.
        final String classKey = language.toLowerCase();
        final String instanceKey = classKey + '|' + country.toLowerCase();

        Numberer numberer = numbererInstances.get(instanceKey);
        if (numberer != null) {
            return numberer;
        }

        // With ICU present and feature 8 licensed, every language goes through ICU and the class
        // table is never consulted.
        if (Version.platform.hasICUNumberer() &&
                config.isLicensedFeature(8)) {

            // use the ICU library for formatting. The language has the form
            // "language-x-privateKeys", so split it into a locale and the private keys
            final String[] parts = language.split("-x-");
            // For "fr-BE-x-foo", parts is {"fr-BE","foo"} and langRegion is {"fr","BE"}, giving
            // locale fr_BE with private keys "foo".
            final String[] langRegion = parts[0].split("-");
            String privateKeys = null;
            if (parts.length == 2) {
                privateKeys = parts[1];
            }
            final String baseLang = langRegion[0].toLowerCase();

            Locale loc;
            // A tag with three or more subtags keeps only the base language.
            if (langRegion.length == 2) {
                loc = new Locale(baseLang, langRegion[1].toUpperCase());
            } else {
                loc = new Locale(baseLang);
            }

            numberer = ICUNumbererPE.getNumberer(loc, privateKeys, config);
            numbererInstances.put(instanceKey, numberer);
            return numberer;
        }
        Class numbererClass = numbererClasses.get(classKey);
        if (numbererClass == null) {
             // Retrying with the defaults makes an unknown language fall back once; if the
             // defaults are themselves unknown the method returns null rather than recursing
             // forever.
             if (country.equals(defaultCountry) && language.equals(defaultLanguage)) {
                 return null;   // wished-for language not found
             } else {
                 return getNumberer(defaultLanguage, defaultCountry);
             }
        }

        try {
            numberer = (Numberer) numbererClass.newInstance();
            numberer.setCountry(country);
            numbererInstances.put(instanceKey, numberer);
            return numberer;
        } catch (InstantiationException e) {
            return new Numberer_en();
        } catch (IllegalAccessException e) {
            return new Numberer_en();
        }
    }

    /**
     * Create a copy of this localizer
     *
     * @return a copy of this LocalizerFactory
     */

    @Override
    public DotNetLocalizerFactory copy() {
        DotNetLocalizerFactory f = new DotNetLocalizerFactory(config);
        // The class map is shared with the copy, not duplicated, while the instance cache starts
        // empty.
        f.numbererClasses = numbererClasses;
        return f;
    }
}
