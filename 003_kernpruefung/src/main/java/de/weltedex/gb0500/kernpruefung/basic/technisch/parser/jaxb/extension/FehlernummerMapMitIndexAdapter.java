/*
 * Same mapping as FehlernummerMapAdapter, for the FehlernummerMitIndex list of a
 * PruefungsfehlernummernMitIndex element. Entries are keyed by the id of their Pruefungseinheit
 * reference when read, and only the values are written back.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.FehlernummerMitIndex;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungsfehlernummernMitIndex;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Bildet das Element PruefungsfehlernummernMitIndex auf eine {@link FehlernummerMapMitIndex} ab und zurueck.
 */
public class FehlernummerMapMitIndexAdapter extends XmlAdapter<PruefungsfehlernummernMitIndex, FehlernummerMapMitIndex> {

    @Override
    public FehlernummerMapMitIndex unmarshal(final PruefungsfehlernummernMitIndex value) {
        // A missing element yields a null map rather than an empty one.
        if (value == null) {
            return null;
        }
        final FehlernummerMapMitIndex map = new FehlernummerMapMitIndex();
        for (final FehlernummerMitIndex fehlernummer : value.getFehlernummerMitIndex()) {
            // An entry without a reference is stored under null. Two entries naming the same id
            // leave only the later one, so writing back can give fewer elements than were read.
            map.put(fehlernummer.getPruefungseinheitRef() == null ? null : fehlernummer.getPruefungseinheitRef().getId(), fehlernummer);
        }
        return map;
    }

    @Override
    public PruefungsfehlernummernMitIndex marshal(final FehlernummerMapMitIndex value) {
        if (value == null) {
            return null;
        }
        final PruefungsfehlernummernMitIndex fehlernummern = new PruefungsfehlernummernMitIndex();
        // The list follows the map's insertion order, so entries come back in the order their ids
        // first appeared.
        fehlernummern.getFehlernummerMitIndex().addAll(value.values());
        return fehlernummern;
    }
}
