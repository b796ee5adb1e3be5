package de.weltedex.gb0500.kernpruefung.krips.enums;

import java.util.List;

/**
 * Typ einer Kernpruefung: ordnet Datensaetze anhand ihrer Kennung und ihres Verfahrensmerkmals einer
 * Pruefkonfiguration zu.
 */
public interface KripsKernpruefungTyp {

    String getKlassenName();

    List<String> getDatenstrukturKennungen();

    List<String> getVerfahrensMerkmale();

    String getKernpruefungSchuessel();

    /**
     * Implementations decide the match. The tests expect false for a null name and for an empty
     * vfmm.
     */
    boolean gehoertDatensatzZumTyp(String datensatzName, String vfmm);
}
