package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Fehlernummer;

import java.util.LinkedHashMap;

/**
 * Fehlernummern einer Feldpruefung, nach der Id der Pruefungseinheit, auf die sie verweisen.
 */
public class FehlernummerMap extends LinkedHashMap<String, Fehlernummer> {

    /**
     * LinkedHashMap keeps the order of reading, so marshal writes the numbers back in that order.
     */
    private static final long serialVersionUID = 1L;
}
