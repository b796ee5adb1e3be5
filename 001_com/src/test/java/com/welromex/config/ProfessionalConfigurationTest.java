/*
 * Exercises a professional configuration that has no license. Each licensed feature check throws a
 * not-found license exception, and licensed components either refuse or return null. The java
 * extension binder reaches Java methods by reflection. JUnit builds a fresh test instance per test
 * method, so config and flags such as license-not-found start clean in each test.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ProfessionalConfigurationTest {

    private final ProfessionalConfiguration config = new ProfessionalConfiguration();

    @Test
    void refusesEveryLicensedFeatureNamingIt() {
        // Each feature code must fail in the same way.
        for (int feature : new int[]{1, 2, 4, 8}) {
            LicenseException e = assertThrows(LicenseException.class,
                    () -> config.checkLicensedFeature(feature, "feature " + feature, config.registerLocalLicense("key")));
            // The message ends with the feature name passed in, which tells the caller what was
            // refused.
            assertTrue(e.getMessage().endsWith("A license is needed to use feature " + feature), e.getMessage());
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
            assertFalse(config.isLicensedFeature(feature));
        }
        // After these failed checks the configuration reports the license as not found, and never
        // as found.
        assertTrue(config.isLicenseNotFound());
        assertFalse(config.isLicenseFound());
    }

    @Test
    void licensedComponentsRefuseOrFallBack() throws XPathException {
        // Without a license the ICU collator factory yields null instead of throwing, so callers
        // must be ready to fall back.
        assertNull(ICULibrary.makeICUCollator("http://www.w3.org/2013/collation/UCA?lang=de", config));
        SerializerFactory sf = config.getSerializerFactory();
        LicenseException e = assertThrows(LicenseException.class,
                () -> sf.checkOutputProperty("{http://saxon.sf.net/}indent-spaces", "2"));
        assertTrue(e.getMessage().endsWith("custom serialization {http://saxon.sf.net/}indent-spaces"), e.getMessage());
        // An unknown property in the Saxon namespace is static error XQST0109, not a license
        // failure.
        XPathException unknown = assertThrows(XPathException.class,
                () -> sf.checkOutputProperty("{http://saxon.sf.net/}no-such-property", "x"));
        assertEquals("XQST0109", unknown.getErrorCodeLocalPart());
        // stylesheet-version is accepted without a license, and its value comes back unchanged.
        assertEquals("3.0", sf.checkOutputProperty("{http://saxon.sf.net/}stylesheet-version", "3.0"));
    }

    @Test
    void javaBinderCallsMethodsByReflection() throws XPathException {
        JavaExtensionLibrary lib = (JavaExtensionLibrary) config.getExtensionBinder("java");
        // to-upper-case reaches String.toUpperCase, which takes no parameters, so the single
        // argument acts as the receiver.
        Sequence upper = lib.getFunctionItem(fn("java:java.lang.String", "to-upper-case", 1), null)
                .call(null, new Sequence[]{new StringValue("abc")});
        assertEquals("ABC", upper.head().getStringValue());
        // For a static method, the string argument is converted to the int parameter, and the
        // result 42 comes back as an item.
        Sequence parsed = lib.getFunctionItem(fn("java:java.lang.Integer", "parseInt", 1), null)
                .call(null, new Sequence[]{new StringValue("42")});
        assertEquals("42", parsed.head().getStringValue());
        // Math.max at arity two fails with SXJE0005 as soon as the function item is requested,
        // before any call.
        XPathException e = assertThrows(XPathException.class,
                () -> lib.getFunctionItem(fn("java:java.lang.Math", "max", 2), null));
        assertEquals("SXJE0005", e.getErrorCodeLocalPart());
        // A namespace that is neither a java: URI nor declared gives null, not an error.
        assertNull(lib.getFunctionItem(fn("urn:unbound", "f", 0), null));
        // declareJavaClass binds any URI to a class, after which that class's methods can be
        // looked up under it.
        lib.declareJavaClass("urn:str", String.class);
        assertTrue(lib.isAvailable(fn("urn:str", "value-of", 1), 31));
    }

    /**
     * Builds a function name with an empty prefix and the given namespace and local name, paired
     * with an arity.
     */
    private static SymbolicName.F fn(String uri, String local, int arity) {
        return new SymbolicName.F(new StructuredQName("", uri, local), arity);
    }
}
