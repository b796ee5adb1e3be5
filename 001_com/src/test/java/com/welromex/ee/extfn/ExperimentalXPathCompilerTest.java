/*
 * Checks that fromMap turns a type map holding only the key p with value NE into an element type
 * with exactly-one occurrence.
 */
package com.welromex.ee.extfn;

import static org.junit.jupiter.api.Assertions.*;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ExperimentalXPathCompilerTest {

    @Test
    void aTypeMapWithoutAnOccurrenceMeansExactlyOne() {
        DictionaryMap element = new DictionaryMap();
        // The map has no occurrence entry, so the default occurrence must apply.
        element.initialPut("p", StringValue.bmp("NE"));
        assertEquals(SequenceType.makeSequenceType(NodeKindTest.ELEMENT, StaticProperty.EXACTLY_ONE),
                ExperimentalXPathCompiler.fromMap(element));
    }
}
