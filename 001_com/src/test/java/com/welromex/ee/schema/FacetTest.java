/*
 * Tests schema facets built by makeFacet. It covers the digit facets on decimal values, checks a
 * length range against a base that fixes the length, and checks that facet values out of range or
 * not numeric are refused.
 */
package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import java.math.BigDecimal;

import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class FacetTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    private static BigDecimalValue dec(String s) {
        return new BigDecimalValue(new BigDecimal(s));
    }

    /**
     * Builds the facet and checks it as a restriction of base on a fresh atomic type. A
     * SchemaException means the restriction is not allowed.
     */
    private void restrict(String facet, String value, SimpleType base) throws Exception {
        Facet.makeFacet(facet, value, config, null).checkFacetRestriction(new UserAtomicType(config), base, null);
    }

    @Test
    void digitsFacetsCountDigitsOfDecimals() throws SchemaException {
        Facet total = Facet.makeFacet("totalDigits", "3", config, null);
        // Sign and point are not counted, so -12.5 and 0.125 have three digits each, while 1234
        // and 1.234 have four.
        assertTrue(total.testAtomicValue(dec("-12.5")));
        assertTrue(total.testAtomicValue(dec("0.125")));
        assertFalse(total.testAtomicValue(dec("1234")));
        assertFalse(total.testAtomicValue(dec("1.234")));
        // A value that is not a decimal fails the digits facet.
        assertFalse(total.testAtomicValue(new StringValue("1")));

        Facet fraction = Facet.makeFacet("fractionDigits", "1", config, null);
        assertTrue(fraction.testAtomicValue(dec("123.4")));
        // 0.25 has two fraction digits, one more than allowed.
        assertFalse(fraction.testAtomicValue(dec("0.25")));
    }

    @Test
    void totalDigitsSkipsZerosRightAfterThePointOfAFraction() throws SchemaException {
        Facet total = Facet.makeFacet("totalDigits", "1", config, null);
        // For a value below one, zeros between the point and the first non-zero digit are not
        // counted. So 0.05 has one digit while 1.05 has three.
        assertTrue(total.testAtomicValue(dec("0.05")));
        assertFalse(total.testAtomicValue(dec("1.05")));
    }

    @Test
    void lengthRangeBesideAnInheritedLengthMayBeWider() throws Exception {
        // base: minLength 2, maxLength 6; restricted by length 4
        UserAtomicType range = new UserAtomicType(config);
        range.addFacet(Facet.makeFacet("minLength", "2", config, null));
        range.addFacet(Facet.makeFacet("maxLength", "6", config, null));
        // The base type is reached through a reference whose target is set directly.
        TypeReference ref = new TypeReference(AnyType.getInstance().getFingerprint(), config, null);
        ref.setTarget(range);
        UserAtomicType fixed = new UserAtomicType(config);
        fixed.setBaseTypeReference(ref);
        fixed.addFacet(Facet.makeFacet("length", "4", config, null));
        // Against a base of length 4, the inherited range 2..6 can be stated again as it is.
        assertDoesNotThrow(() -> restrict("minLength", "2", fixed));
        assertDoesNotThrow(() -> restrict("maxLength", "6", fixed));
        // minLength 5 and maxLength 3 each exclude the fixed length 4, so both are refused.
        assertThrows(SchemaException.class, () -> restrict("minLength", "5", fixed));
        assertThrows(SchemaException.class, () -> restrict("maxLength", "3", fixed));
    }

    @Test
    void facetValuesOutsideTheirRangeAreRefused() {
        // totalDigits must be at least one, lengths cannot be negative, and values must parse as
        // integers.
        assertThrows(SchemaException.class, () -> Facet.makeFacet("totalDigits", "0", config, null));
        assertThrows(SchemaException.class, () -> Facet.makeFacet("maxLength", "-1", config, null));
        assertThrows(SchemaException.class, () -> Facet.makeFacet("minLength", "x", config, null));
    }
}
