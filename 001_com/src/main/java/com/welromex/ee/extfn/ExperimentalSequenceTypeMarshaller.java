package com.welromex.ee.extfn;

import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.type.AlphaCode;
import net.sf.saxon.value.StringValue;

/**
 * Converts sequence types between their alpha code and map representations.
 */
public class ExperimentalSequenceTypeMarshaller  {

    /**
     *
     * @param type sequence type properties as a {@link MapItem}.
     * @return  the sequence type alpha code as a {@link StringValue}.
     */
    public static StringValue unmarshal(MapItem type) {

        // All conversion is done by AlphaCode; the map must hold the keys that
        // AlphaCode.fromXdmMap reads.
        return new StringValue(AlphaCode.fromXdmMap(type));

    }

    /**
     *
     * @param type input alpha code as a {@link StringValue}.
     * @return  the sequence type properties as a {@link MapItem}.
     */
    public static MapItem marshal(StringValue type) {
        // The argument must not be null; its string value is passed to AlphaCode as an alpha code.
        String input = type.getStringValue();

        return AlphaCode.toXdmMap(input);
    }

}
