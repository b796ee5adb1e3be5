/*
 * Checks that a professional configuration's localizer factory maps language tags to numberer
 * classes, ignoring case and extra subtags. It caches one numberer per language and country, and
 * falls back to the configured default language.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.option.local.Numberer_de;
import net.sf.saxon.option.local.Numberer_frBE;
import net.sf.saxon.option.local.Numberer_nlBE;
import net.sf.saxon.option.local.Numberer_sv;

import org.junit.jupiter.api.Test;

class JavaLocalizerFactoryTest {

    @Test
    void picksTheNumbererClassForTheLanguage() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setDefaultLanguage("sv");
        config.setDefaultCountry("SE");
        LocalizerFactory factory = config.getLocalizerFactory();
        assertInstanceOf(JavaLocalizerFactory.class, factory);
        Numberer de = factory.getNumberer("de", "AT");
        assertInstanceOf(Numberer_de.class, de);
        assertEquals("AT", de.getCountry());
        // The same instance comes back for a differently cased language and country, so the cache
        // lookup ignores case.
        assertSame(de, factory.getNumberer("DE", "at"));
        assertInstanceOf(Numberer_frBE.class, factory.getNumberer("fr-BE", null));
        // Only the first two subtags count, so the private-use part after nl-be is ignored.
        assertInstanceOf(Numberer_nlBE.class, factory.getNumberer("nl-be-x-foo", null));
        // de-CH maps to the plain German numberer.
        assertInstanceOf(Numberer_de.class, factory.getNumberer("de-CH", null));
        // An unknown code falls back to the default language sv, carrying the default country SE.
        Numberer fallback = factory.getNumberer("zz", null);
        assertInstanceOf(Numberer_sv.class, fallback);
        assertEquals("SE", fallback.getCountry());
        assertInstanceOf(Numberer_sv.class, factory.getNumberer("not a language!", null));
        // A copy does not share the cached numberers, so it builds a new instance.
        assertNotSame(de, ((JavaLocalizerFactory) factory).copy().getNumberer("de", "AT"));
    }
}
