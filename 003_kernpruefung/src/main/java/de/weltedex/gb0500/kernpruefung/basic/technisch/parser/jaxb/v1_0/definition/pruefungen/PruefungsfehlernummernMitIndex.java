/*
 * Binds the list of FehlernummerMitIndex elements in document order. The getter creates the list
 * on first use, so absent elements show up as an empty list.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungsfehlernummernMitIndex", propOrder = {
    "fehlernummerMitIndex"
})
public class PruefungsfehlernummernMitIndex {

    @XmlElement(name = "FehlernummerMitIndex")
    protected List<FehlernummerMitIndex> fehlernummerMitIndex;

    // Returns the live list, so additions through it change this object directly.
    public List<FehlernummerMitIndex> getFehlernummerMitIndex() {
        if (fehlernummerMitIndex == null) {
            fehlernummerMitIndex = new ArrayList<FehlernummerMitIndex>();
        }
        return this.fehlernummerMitIndex;
    }

}
