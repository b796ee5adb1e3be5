/*
 * Abstract base type with no members of its own that sits between Pruefung and the concrete
 * checks; the sibling ErweitertePruefung extends Pruefung directly and adds pruefungId, version,
 * componentId and a parameter list. Its main job is the @XmlSeeAlso list below. When a JAXB
 * context is built from this class, it also loads every class named there. That lets an element
 * declared as a BasisPruefung or a Pruefung be read into the matching concrete check class.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BasisPruefung complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="BasisPruefung"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{pruefungen.definition.kernpruefung}Pruefung"&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasisPruefung")
@XmlSeeAlso({
    // A new check subclass of BasisPruefung belongs in this list; otherwise a context reached only
    // through this base may not know the subclass and cannot bind or write it. The classes do not
    // need to be in any order, but keeping them sorted makes it easy to spot duplicates.
    PruefungAbsendernummer.class,
    PruefungAbsendernummerGesondert.class,
    PruefungAnzahlVorkommenZeichenGleich.class,
    PruefungAnzahlVorkommenZeichenMehr.class,
    PruefungAnzahlVorkommenZeichenWeniger.class,
    PruefungBausteinOptional.class,
    PruefungBausteinZwingendNichtVorhanden.class,
    PruefungBausteinZwingendVorhanden.class,
    PruefungBeginntMit.class,
    PruefungBeginntMitZeichenfolgeGefolgtVonZeichen.class,
    PruefungBeginntNichtMitDreiGleichenZeichen.class,
    PruefungBestehtAus.class,
    PruefungDatumGleichesDatum.class,
    PruefungDatumLogischRichtig.class,
    PruefungDatumVorDatum.class,
    PruefungEndetMit.class,
    PruefungErwarteterWertVorZeichen.class,
    PruefungFeldVorhanden.class,
    PruefungGleicherWert.class,
    PruefungGroesserGleich.class,
    PruefungGrundstellung.class,
    PruefungInList.class,
    PruefungInWertelistenList.class,
    PruefungInWertelistenMap.class,
    PruefungInWertelistenTable.class,
    PruefungKleinerGleich.class,
    PruefungLaenge.class,
    PruefungLaengeGroesserGleich.class,
    PruefungLaengeKleinerGleich.class,
    PruefungNichtMehrfachAufeinanderfolgend.class,
    PruefungNumerisch.class,
    PruefungVerbotenerWertNachZeichen.class,
    PruefungVerbotenerWertVorZeichen.class,
    PruefungVersicherungsnummer.class,
    PruefungVersicherungsnummerBereich.class,
    PruefungVersicherungsnummerGeburtsdatum.class,
    PruefungVersicherungsnummerGueltig.class,
    PruefungVersicherungsnummerPruefziffer.class,
    PruefungVersicherungsnummerVollstaendig.class,
    PruefungZusammenhaengendeZeichen.class
})
public abstract class BasisPruefung
    extends Pruefung
{


}
