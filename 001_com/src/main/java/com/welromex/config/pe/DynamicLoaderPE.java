package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.Verifier;

import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.trans.DynamicLoader;

import org.w3c.dom.Document;

/**
 * This class is (loosely) responsible for the loading of classes, given a class name.
 * It registers additional known classes for Saxon-PE.
 */

public class DynamicLoaderPE extends DynamicLoader {

    /**
     * Register additional classes that can be loaded by name
     */

    @Override
    protected void registerKnownClasses() {
        // The base registrations must come first so that these entries are added alongside them.
        super.registerKnownClasses();

        // Registering by name lets these classes be resolved without a class-loader lookup.
        knownClasses.put("com.welromex.config.ProfessionalConfiguration", ProfessionalConfiguration.class);
        knownClasses.put("com.welromex.config.Verifier", Verifier.class);
        knownClasses.put("org.w3c.dom.Document", Document.class);
        knownClasses.put("net.sf.saxon.expr.number.Numberer_en", Numberer_en.class);
    }


}
