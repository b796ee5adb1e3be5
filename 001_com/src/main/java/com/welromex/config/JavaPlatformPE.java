package com.welromex.config;

import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.functions.extfn.EXPathArchive.Archive;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.java.JavaPlatform;
import net.sf.saxon.lib.IDynamicLoader;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.option.axiom.AxiomObjectModel;
import net.sf.saxon.option.dom4j.DOM4JObjectModel;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.option.jdom2.JDOM2ObjectModel;
import net.sf.saxon.option.xom.XOMObjectModel;
import net.sf.saxon.trans.XPathException;

/**
 * Implementation offering Java platform-specific services to a Saxon-PE configuration
 */

public class JavaPlatformPE extends JavaPlatform {

    public JavaPlatformPE() {
    }

    @Override
    public boolean hasICUCollator() {
        return ICULibrary.isICUCollatorAvailable();
    }

    @Override
    public boolean hasICUNumberer() {
        return ICULibrary.hasNumberer();
    }

    /**
     * Perform platform-specific initialization of the configuration
     *
     * @param shared the configuration to initialize
     */

    @Override
    public void initialize(Configuration shared) {
        super.initialize(shared);

        // Extension functions and localization are set up only for Professional configurations or
        // subclasses of them.
        if (shared instanceof ProfessionalConfiguration) {
            JavaExtensionLibrary javaLib = new JavaExtensionLibrary((ProfessionalConfiguration) shared);
            // Binds the EXSLT and EXPath archive namespaces to Java classes, so those functions
            // can be called by namespace URI.
            javaLib.declareJavaClass("http://exslt.org/sets", Sets.class);
            javaLib.declareJavaClass("http://exslt.org/math", net.sf.saxon.option.exslt.Math.class);
            javaLib.declareJavaClass("http://exslt.org/dates-and-times", Date.class);
            javaLib.declareJavaClass("http://exslt.org/random", Random.class);
            javaLib.declareJavaClass(Archive.NAMESPACE.toString(), Archive.class);
            ((ProfessionalConfiguration) shared).setExtensionBinder("java", javaLib);

            // Replaces the configuration's localizer factory with one that knows the built-in
            // language classes.
            JavaLocalizerFactory jlf = new JavaLocalizerFactory(shared);
            jlf.setLocalizationClass("da", "net.sf.saxon.option.local.Numberer_da");
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            jlf.setLocalizationClass("en", "net.sf.saxon.expr.number.Numberer_en");
            jlf.setLocalizationClass("fr", "net.sf.saxon.option.local.Numberer_fr");
            jlf.setLocalizationClass("fr-BE", "net.sf.saxon.option.local.Numberer_frBE");
            jlf.setLocalizationClass("it", "net.sf.saxon.option.local.Numberer_it");
            jlf.setLocalizationClass("nl", "net.sf.saxon.option.local.Numberer_nl");
            jlf.setLocalizationClass("nl-BE", "net.sf.saxon.option.local.Numberer_nlBE");
            jlf.setLocalizationClass("sv", "net.sf.saxon.option.local.Numberer_sv");
            shared.setLocalizerFactory(jlf);
        }
    }

    /**
     * Get the DynamicLoader to be used by default when creating a new Configuration
     *
     * @return a new DynamicLoader of the kind appropriate for this platform
     */
    @Override
    public IDynamicLoader getDefaultDynamicLoader() {
        return new DynamicLoaderPE();
    }

    @Override
    public void addFunctionLibraries(FunctionLibraryList list, Configuration config, int hostLanguage) {
        super.addFunctionLibraries(list, config, hostLanguage);
        // Adds the "java" extension binder set in initialize; this assumes initialize has already
        // run on this configuration.
        if (config instanceof ProfessionalConfiguration) {
            FunctionLibrary extensionBinder =
                    ((ProfessionalConfiguration) config).getExtensionBinder("java");
            list.addFunctionLibrary(extensionBinder);
        }
    }

    @Override
    public void registerAllBuiltInObjectModels(Configuration config) {
        // Each object model is optional; a missing library raises NoClassDefFoundError and that
        // model is skipped without affecting the others.
        try {
            config.registerExternalObjectModel(AxiomObjectModel.getInstance());
        } catch (NoClassDefFoundError e) {
            // not available
        }
        try {
            config.registerExternalObjectModel(JDOM2ObjectModel.getInstance());
        } catch (NoClassDefFoundError e) {
            // not available
        }
        try {
            config.registerExternalObjectModel(DOM4JObjectModel.getInstance());
        } catch (NoClassDefFoundError e) {
            // not available
        }
        try {
            config.registerExternalObjectModel(XOMObjectModel.getInstance());
        } catch (NoClassDefFoundError e) {
            // not available
        }
    }

    /**
     * Make a (UCA) Collator with the given collation URI, using ICU if possible and
     * otherwise falling back to the superclass implementation.
     *
     * @param uri    the collation URI
     * @param config the Saxon configuration
     * @return a collator with these properties if one can be created, or null otherwise.
     */
    @Override
    public StringCollator makeUcaCollator(String uri, Configuration config) throws XPathException {
        // ICU is preferred; a null result means unlicensed or ICU missing, not a bad URI.
        StringCollator collator = ICULibrary.makeICUCollator(uri, config);
        if (collator == null) {
            return super.makeUcaCollator(uri, config);
        } else {
            return collator;
        }
    }

}
