/*
 * JAXB adapter that turns the Fehlernummer list of a Pruefungsfehlernummern element into a
 * FehlernummerMap keyed by the id of the referenced Pruefungseinheit. It writes the map's values
 * back as a list, and null stays null both ways.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Fehlernummer;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsfehlernummern;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Bildet das Element Pruefungsfehlernummern auf eine {@link FehlernummerMap} ab und zurueck.
 */
public class FehlernummerMapAdapter extends XmlAdapter<Pruefungsfehlernummern, FehlernummerMap> {

    @Override
    public FehlernummerMap unmarshal(final Pruefungsfehlernummern value) {
        if (value == null) {
            return null;
        }
        final FehlernummerMap map = new FehlernummerMap();
        for (final Fehlernummer fehlernummer : value.getFehlernummer()) {
            // An entry with no Pruefungseinheit reference goes under the null key. With a
            // duplicate id the later entry replaces the earlier value, but the key keeps its first
            // position.
            map.put(fehlernummer.getPruefungseinheitRef() == null ? null : fehlernummer.getPruefungseinheitRef().getId(), fehlernummer);
        }
        return map;
    }

    @Override
    public Pruefungsfehlernummern marshal(final FehlernummerMap value) {
        if (value == null) {
            return null;
        }
        final Pruefungsfehlernummern fehlernummern = new Pruefungsfehlernummern();
        // The values are written in insertion order. The keys are not written, since each key is
        // taken from its Fehlernummer's own reference.
        fehlernummern.getFehlernummer().addAll(value.values());
        return fehlernummern;
    }
}
