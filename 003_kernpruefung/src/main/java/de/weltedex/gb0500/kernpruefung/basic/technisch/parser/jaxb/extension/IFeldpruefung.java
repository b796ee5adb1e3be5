/*
 * Read-only view of a field check: its field path and base, the check definition with XInclude
 * variables and adjustments, and two kinds of error-number maps. Both maps are the keyed types
 * built by this package's adapters.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsanpassungen;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsdefinition;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.XIncludeVariablen;

/**
 * Sicht auf eine Feldpruefung: das gepruefte Feld (pfad), seine Pruefungseinheiten, deren Anpassungen
 * und Fehlernummern.
 */
public interface IFeldpruefung {

    String getPfad();

    String getBase();

    Pruefungsdefinition getPruefungsdefinition();

    XIncludeVariablen getXIncludeVariablen();

    Pruefungsanpassungen getPruefungsanpassungen();

    /**
     * Each map is keyed by the id of the Pruefungseinheit its entries refer to, with null for
     * entries without a reference.
     */
    FehlernummerMap getPruefungsfehlernummern();

    FehlernummerMapMitIndex getPruefungsfehlernummernMitIndex();
}
