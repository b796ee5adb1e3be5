/*
 * Maps an element whose text content is a whitespace-separated list of values.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.List;

/**
 * Eine Werteliste als Liste von Werten im Textinhalt eines Elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WertelistenListWrapper", propOrder = {
    "value"
})
public class WertelistenListWrapper {

    // XmlValue on a List of String splits the text at whitespace. For example, "A B C" becomes
    // three entries, so a single value cannot contain a space.
    @XmlValue
    protected List<String> value;

}
