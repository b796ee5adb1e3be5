package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import java.math.BigDecimal;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class FacetTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    private static BigDecimalValue dec(String s) {
        return new BigDecimalValue(new BigDecimal(s));
    }

    @Test
    void digitsFacetsCountDigitsOfDecimals() throws SchemaException {
        Facet total = Facet.makeFacet("totalDigits", "3", config, null);
        assertTrue(total.testAtomicValue(dec("-12.5")));
        assertTrue(total.testAtomicValue(dec("0.125")));
        assertFalse(total.testAtomicValue(dec("1234")));
        assertFalse(total.testAtomicValue(dec("1.234")));
        assertFalse(total.testAtomicValue(new StringValue("1")));

        Facet fraction = Facet.makeFacet("fractionDigits", "1", config, null);
        assertTrue(fraction.testAtomicValue(dec("123.4")));
        assertFalse(fraction.testAtomicValue(dec("0.25")));
    }

    @Test
    void facetValuesOutsideTheirRangeAreRefused() {
        assertThrows(SchemaException.class, () -> Facet.makeFacet("totalDigits", "0", config, null));
        assertThrows(SchemaException.class, () -> Facet.makeFacet("maxLength", "-1", config, null));
        assertThrows(SchemaException.class, () -> Facet.makeFacet("minLength", "x", config, null));
    }
}
