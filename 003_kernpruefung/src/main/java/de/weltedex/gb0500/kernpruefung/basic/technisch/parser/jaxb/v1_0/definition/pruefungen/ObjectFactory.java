/*
 * JAXB registry of global element declarations in the namespace NS. Each method wraps a value in a
 * JAXBElement named after its element, with the value's class as declared type. Four elements are
 * substitution heads: AbstractFeldpruefung, AbstractBausteinpruefungen, Parameter and Pruefung.
 * Every other declaration names one of them as head, so an element reference to a head also
 * accepts its members on reading and writes the member's own name.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Erzeugt die Elemente der Pruefungsbeschreibung, auf die die Element-Referenzen der Klassen dieses
 * Pakets verweisen, samt ihrer Ersetzungsgruppen.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every annotation and every QName below uses this namespace, so elements read in any other
     * namespace match none of them.
     */
    private static final String NS = "pruefungen.definition.kernpruefung";

    /**
     * Head with no group above it; a reference to it also accepts Feldpruefung. Like every method
     * here it passes a null scope, which makes the element global.
     */
    @XmlElementDecl(namespace = NS, name = "AbstractFeldpruefung")
    public JAXBElement<AbstractFeldpruefung> createAbstractFeldpruefung(AbstractFeldpruefung value) {
        return new JAXBElement<AbstractFeldpruefung>(new QName(NS, "AbstractFeldpruefung"), AbstractFeldpruefung.class, null, value);
    }

    /**
     * Feldpruefung stands in for AbstractFeldpruefung, and a value wrapped here is written as
     * Feldpruefung, not under the head's name.
     */
    @XmlElementDecl(namespace = NS, name = "Feldpruefung", substitutionHeadNamespace = NS, substitutionHeadName = "AbstractFeldpruefung")
    public JAXBElement<Feldpruefung> createFeldpruefung(Feldpruefung value) {
        return new JAXBElement<Feldpruefung>(new QName(NS, "Feldpruefung"), Feldpruefung.class, null, value);
    }

    /**
     * Head whose only member in this registry is Bausteinpruefungen, the class that
     * AbstractBausteinpruefungen lists in XmlSeeAlso.
     */
    @XmlElementDecl(namespace = NS, name = "AbstractBausteinpruefungen")
    public JAXBElement<AbstractBausteinpruefungen> createAbstractBausteinpruefungen(AbstractBausteinpruefungen value) {
        return new JAXBElement<AbstractBausteinpruefungen>(new QName(NS, "AbstractBausteinpruefungen"), AbstractBausteinpruefungen.class, null, value);
    }

    /**
     * The local name in the annotation and in the QName must stay equal: reading matches the
     * annotation, writing uses the QName.
     */
    @XmlElementDecl(namespace = NS, name = "Bausteinpruefungen", substitutionHeadNamespace = NS, substitutionHeadName = "AbstractBausteinpruefungen")
    public JAXBElement<Bausteinpruefungen> createBausteinpruefungen(Bausteinpruefungen value) {
        return new JAXBElement<Bausteinpruefungen>(new QName(NS, "Bausteinpruefungen"), Bausteinpruefungen.class, null, value);
    }

    /**
     * Head of the group with the two members ParamFeld and DatumFeld.
     */
    @XmlElementDecl(namespace = NS, name = "Parameter")
    public JAXBElement<Parameter> createParameter(Parameter value) {
        return new JAXBElement<Parameter>(new QName(NS, "Parameter"), Parameter.class, null, value);
    }

    /**
     * ParamFeld stands in for Parameter; the declared type passed to JAXBElement must match the
     * type argument, ParamFeld.
     */
    @XmlElementDecl(namespace = NS, name = "ParamFeld", substitutionHeadNamespace = NS, substitutionHeadName = "Parameter")
    public JAXBElement<ParamFeld> createParamFeld(ParamFeld value) {
        return new JAXBElement<ParamFeld>(new QName(NS, "ParamFeld"), ParamFeld.class, null, value);
    }

    /**
     * DatumFeld is the other member of Parameter. The element name comes from the method chosen,
     * not from the value's class.
     */
    @XmlElementDecl(namespace = NS, name = "DatumFeld", substitutionHeadNamespace = NS, substitutionHeadName = "Parameter")
    public JAXBElement<DatumFeld> createDatumFeld(DatumFeld value) {
        return new JAXBElement<DatumFeld>(new QName(NS, "DatumFeld"), DatumFeld.class, null, value);
    }

    /**
     * Head of the largest group: ErweitertePruefung and every Pruefung... declaration below name
     * it, so a reference to Pruefung takes any of them.
     */
    @XmlElementDecl(namespace = NS, name = "Pruefung")
    public JAXBElement<Pruefung> createPruefung(Pruefung value) {
        return new JAXBElement<Pruefung>(new QName(NS, "Pruefung"), Pruefung.class, null, value);
    }

    /**
     * ErweitertePruefung is a member of Pruefung like the specific checks, not a head; nothing
     * here names it as head.
     */
    @XmlElementDecl(namespace = NS, name = "ErweitertePruefung", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<ErweitertePruefung> createErweitertePruefung(ErweitertePruefung value) {
        return new JAXBElement<ErweitertePruefung>(new QName(NS, "ErweitertePruefung"), ErweitertePruefung.class, null, value);
    }

    /**
     * An element named PruefungAbsendernummer, read where Pruefung is allowed, is unmarshalled to
     * this class.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungAbsendernummer", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungAbsendernummer> createPruefungAbsendernummer(PruefungAbsendernummer value) {
        return new JAXBElement<PruefungAbsendernummer>(new QName(NS, "PruefungAbsendernummer"), PruefungAbsendernummer.class, null, value);
    }

    /**
     * Declared beside PruefungAbsendernummer with its own class, so each is written only under the
     * name of the method that wrapped it.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungAbsendernummerGesondert", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungAbsendernummerGesondert> createPruefungAbsendernummerGesondert(PruefungAbsendernummerGesondert value) {
        return new JAXBElement<PruefungAbsendernummerGesondert>(new QName(NS, "PruefungAbsendernummerGesondert"), PruefungAbsendernummerGesondert.class, null, value);
    }

    /**
     * First of three PruefungAnzahlVorkommenZeichen declarations, Gleich, Mehr and Weniger, each a
     * separate member of Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungAnzahlVorkommenZeichenGleich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungAnzahlVorkommenZeichenGleich> createPruefungAnzahlVorkommenZeichenGleich(PruefungAnzahlVorkommenZeichenGleich value) {
        return new JAXBElement<PruefungAnzahlVorkommenZeichenGleich>(new QName(NS, "PruefungAnzahlVorkommenZeichenGleich"), PruefungAnzahlVorkommenZeichenGleich.class, null, value);
    }

    /**
     * Mehr variant; substitutionHeadNamespace must stay NS, since Pruefung is declared in that
     * namespace.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungAnzahlVorkommenZeichenMehr", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungAnzahlVorkommenZeichenMehr> createPruefungAnzahlVorkommenZeichenMehr(PruefungAnzahlVorkommenZeichenMehr value) {
        return new JAXBElement<PruefungAnzahlVorkommenZeichenMehr>(new QName(NS, "PruefungAnzahlVorkommenZeichenMehr"), PruefungAnzahlVorkommenZeichenMehr.class, null, value);
    }

    /**
     * Weniger variant, last of the three; its QName repeats the annotation's name exactly.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungAnzahlVorkommenZeichenWeniger", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungAnzahlVorkommenZeichenWeniger> createPruefungAnzahlVorkommenZeichenWeniger(PruefungAnzahlVorkommenZeichenWeniger value) {
        return new JAXBElement<PruefungAnzahlVorkommenZeichenWeniger>(new QName(NS, "PruefungAnzahlVorkommenZeichenWeniger"), PruefungAnzahlVorkommenZeichenWeniger.class, null, value);
    }

    /**
     * PruefungBausteinOptional joins Pruefung and, like its head, is global through the null
     * scope.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBausteinOptional", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBausteinOptional> createPruefungBausteinOptional(PruefungBausteinOptional value) {
        return new JAXBElement<PruefungBausteinOptional>(new QName(NS, "PruefungBausteinOptional"), PruefungBausteinOptional.class, null, value);
    }

    /**
     * Nothing here checks the value; null is passed on to JAXBElement as given.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBausteinZwingendNichtVorhanden", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBausteinZwingendNichtVorhanden> createPruefungBausteinZwingendNichtVorhanden(PruefungBausteinZwingendNichtVorhanden value) {
        return new JAXBElement<PruefungBausteinZwingendNichtVorhanden>(new QName(NS, "PruefungBausteinZwingendNichtVorhanden"), PruefungBausteinZwingendNichtVorhanden.class, null, value);
    }

    /**
     * Declared under the same head as the previous element, with its own class and element name.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBausteinZwingendVorhanden", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBausteinZwingendVorhanden> createPruefungBausteinZwingendVorhanden(PruefungBausteinZwingendVorhanden value) {
        return new JAXBElement<PruefungBausteinZwingendVorhanden>(new QName(NS, "PruefungBausteinZwingendVorhanden"), PruefungBausteinZwingendVorhanden.class, null, value);
    }

    /**
     * An element is recognised as a member of Pruefung on reading only when its declaration is in
     * this registry, as PruefungBeginntMit's is.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBeginntMit", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBeginntMit> createPruefungBeginntMit(PruefungBeginntMit value) {
        return new JAXBElement<PruefungBeginntMit>(new QName(NS, "PruefungBeginntMit"), PruefungBeginntMit.class, null, value);
    }

    /**
     * The long class name is used unchanged as the local name in NS.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBeginntMitZeichenfolgeGefolgtVonZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBeginntMitZeichenfolgeGefolgtVonZeichen> createPruefungBeginntMitZeichenfolgeGefolgtVonZeichen(PruefungBeginntMitZeichenfolgeGefolgtVonZeichen value) {
        return new JAXBElement<PruefungBeginntMitZeichenfolgeGefolgtVonZeichen>(new QName(NS, "PruefungBeginntMitZeichenfolgeGefolgtVonZeichen"), PruefungBeginntMitZeichenfolgeGefolgtVonZeichen.class, null, value);
    }

    /**
     * Each call builds a new JAXBElement around the given value.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBeginntNichtMitDreiGleichenZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBeginntNichtMitDreiGleichenZeichen> createPruefungBeginntNichtMitDreiGleichenZeichen(PruefungBeginntNichtMitDreiGleichenZeichen value) {
        return new JAXBElement<PruefungBeginntNichtMitDreiGleichenZeichen>(new QName(NS, "PruefungBeginntNichtMitDreiGleichenZeichen"), PruefungBeginntNichtMitDreiGleichenZeichen.class, null, value);
    }

    /**
     * When written, the element carries the name PruefungBestehtAus in NS.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungBestehtAus", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungBestehtAus> createPruefungBestehtAus(PruefungBestehtAus value) {
        return new JAXBElement<PruefungBestehtAus>(new QName(NS, "PruefungBestehtAus"), PruefungBestehtAus.class, null, value);
    }

    /**
     * First of three PruefungDatum declarations, GleichesDatum, LogischRichtig and VorDatum, each
     * its own member of Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungDatumGleichesDatum", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungDatumGleichesDatum> createPruefungDatumGleichesDatum(PruefungDatumGleichesDatum value) {
        return new JAXBElement<PruefungDatumGleichesDatum>(new QName(NS, "PruefungDatumGleichesDatum"), PruefungDatumGleichesDatum.class, null, value);
    }

    /**
     * Second date declaration; its declared type is PruefungDatumLogischRichtig, not a type shared
     * by the three.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungDatumLogischRichtig", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungDatumLogischRichtig> createPruefungDatumLogischRichtig(PruefungDatumLogischRichtig value) {
        return new JAXBElement<PruefungDatumLogischRichtig>(new QName(NS, "PruefungDatumLogischRichtig"), PruefungDatumLogischRichtig.class, null, value);
    }

    /**
     * Last date declaration; all three name Pruefung as head, not one another.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungDatumVorDatum", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungDatumVorDatum> createPruefungDatumVorDatum(PruefungDatumVorDatum value) {
        return new JAXBElement<PruefungDatumVorDatum>(new QName(NS, "PruefungDatumVorDatum"), PruefungDatumVorDatum.class, null, value);
    }

    /**
     * PruefungEndetMit stands in for Pruefung under its own element name.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungEndetMit", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungEndetMit> createPruefungEndetMit(PruefungEndetMit value) {
        return new JAXBElement<PruefungEndetMit>(new QName(NS, "PruefungEndetMit"), PruefungEndetMit.class, null, value);
    }

    /**
     * The Verboten...VorZeichen and NachZeichen declarations further down are separate members of
     * the same group, not variants of this one.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungErwarteterWertVorZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungErwarteterWertVorZeichen> createPruefungErwarteterWertVorZeichen(PruefungErwarteterWertVorZeichen value) {
        return new JAXBElement<PruefungErwarteterWertVorZeichen>(new QName(NS, "PruefungErwarteterWertVorZeichen"), PruefungErwarteterWertVorZeichen.class, null, value);
    }

    /**
     * The element name lives in these strings, so renaming the class leaves the name read and
     * written unchanged.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungFeldVorhanden", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungFeldVorhanden> createPruefungFeldVorhanden(PruefungFeldVorhanden value) {
        return new JAXBElement<PruefungFeldVorhanden>(new QName(NS, "PruefungFeldVorhanden"), PruefungFeldVorhanden.class, null, value);
    }

    /**
     * PruefungGleicherWert is one more member of Pruefung, declared the same way.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungGleicherWert", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungGleicherWert> createPruefungGleicherWert(PruefungGleicherWert value) {
        return new JAXBElement<PruefungGleicherWert>(new QName(NS, "PruefungGleicherWert"), PruefungGleicherWert.class, null, value);
    }

    /**
     * PruefungKleinerGleich, further down, is declared the same way under the same head.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungGroesserGleich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungGroesserGleich> createPruefungGroesserGleich(PruefungGroesserGleich value) {
        return new JAXBElement<PruefungGroesserGleich>(new QName(NS, "PruefungGroesserGleich"), PruefungGroesserGleich.class, null, value);
    }

    /**
     * Member of Pruefung with its own class PruefungGrundstellung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungGrundstellung", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungGrundstellung> createPruefungGrundstellung(PruefungGrundstellung value) {
        return new JAXBElement<PruefungGrundstellung>(new QName(NS, "PruefungGrundstellung"), PruefungGrundstellung.class, null, value);
    }

    /**
     * The three PruefungInWertelisten declarations that follow are separate members of Pruefung,
     * not members of PruefungInList.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungInList", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungInList> createPruefungInList(PruefungInList value) {
        return new JAXBElement<PruefungInList>(new QName(NS, "PruefungInList"), PruefungInList.class, null, value);
    }

    /**
     * First of the List, Map and Table variants, each its own element and class.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungInWertelistenList", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungInWertelistenList> createPruefungInWertelistenList(PruefungInWertelistenList value) {
        return new JAXBElement<PruefungInWertelistenList>(new QName(NS, "PruefungInWertelistenList"), PruefungInWertelistenList.class, null, value);
    }

    /**
     * Map variant; a value wrapped here is written as PruefungInWertelistenMap even where a
     * reference names Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungInWertelistenMap", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungInWertelistenMap> createPruefungInWertelistenMap(PruefungInWertelistenMap value) {
        return new JAXBElement<PruefungInWertelistenMap>(new QName(NS, "PruefungInWertelistenMap"), PruefungInWertelistenMap.class, null, value);
    }

    /**
     * Table variant, last of the three under Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungInWertelistenTable", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungInWertelistenTable> createPruefungInWertelistenTable(PruefungInWertelistenTable value) {
        return new JAXBElement<PruefungInWertelistenTable>(new QName(NS, "PruefungInWertelistenTable"), PruefungInWertelistenTable.class, null, value);
    }

    /**
     * Declared like PruefungGroesserGleich, under the same head.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungKleinerGleich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungKleinerGleich> createPruefungKleinerGleich(PruefungKleinerGleich value) {
        return new JAXBElement<PruefungKleinerGleich>(new QName(NS, "PruefungKleinerGleich"), PruefungKleinerGleich.class, null, value);
    }

    /**
     * PruefungLaenge is not the head of the two PruefungLaenge... declarations that follow; they
     * name Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungLaenge", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungLaenge> createPruefungLaenge(PruefungLaenge value) {
        return new JAXBElement<PruefungLaenge>(new QName(NS, "PruefungLaenge"), PruefungLaenge.class, null, value);
    }

    /**
     * Member of Pruefung, beside PruefungLaenge.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungLaengeGroesserGleich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungLaengeGroesserGleich> createPruefungLaengeGroesserGleich(PruefungLaengeGroesserGleich value) {
        return new JAXBElement<PruefungLaengeGroesserGleich>(new QName(NS, "PruefungLaengeGroesserGleich"), PruefungLaengeGroesserGleich.class, null, value);
    }

    /**
     * Member of Pruefung, beside PruefungLaenge and PruefungLaengeGroesserGleich.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungLaengeKleinerGleich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungLaengeKleinerGleich> createPruefungLaengeKleinerGleich(PruefungLaengeKleinerGleich value) {
        return new JAXBElement<PruefungLaengeKleinerGleich>(new QName(NS, "PruefungLaengeKleinerGleich"), PruefungLaengeKleinerGleich.class, null, value);
    }

    /**
     * Member of Pruefung; its declared type and its QName both use the name
     * PruefungNichtMehrfachAufeinanderfolgend.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungNichtMehrfachAufeinanderfolgend", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungNichtMehrfachAufeinanderfolgend> createPruefungNichtMehrfachAufeinanderfolgend(PruefungNichtMehrfachAufeinanderfolgend value) {
        return new JAXBElement<PruefungNichtMehrfachAufeinanderfolgend>(new QName(NS, "PruefungNichtMehrfachAufeinanderfolgend"), PruefungNichtMehrfachAufeinanderfolgend.class, null, value);
    }

    /**
     * PruefungNumerisch substitutes Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungNumerisch", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungNumerisch> createPruefungNumerisch(PruefungNumerisch value) {
        return new JAXBElement<PruefungNumerisch>(new QName(NS, "PruefungNumerisch"), PruefungNumerisch.class, null, value);
    }

    /**
     * First of two PruefungVerbotenerWert declarations, NachZeichen and VorZeichen, both under
     * Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVerbotenerWertNachZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVerbotenerWertNachZeichen> createPruefungVerbotenerWertNachZeichen(PruefungVerbotenerWertNachZeichen value) {
        return new JAXBElement<PruefungVerbotenerWertNachZeichen>(new QName(NS, "PruefungVerbotenerWertNachZeichen"), PruefungVerbotenerWertNachZeichen.class, null, value);
    }

    /**
     * The VorZeichen variant; it is independent of PruefungErwarteterWertVorZeichen above.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVerbotenerWertVorZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVerbotenerWertVorZeichen> createPruefungVerbotenerWertVorZeichen(PruefungVerbotenerWertVorZeichen value) {
        return new JAXBElement<PruefungVerbotenerWertVorZeichen>(new QName(NS, "PruefungVerbotenerWertVorZeichen"), PruefungVerbotenerWertVorZeichen.class, null, value);
    }

    /**
     * First of six PruefungVersicherungsnummer declarations: this one plus Bereich, Geburtsdatum,
     * Gueltig, Pruefziffer and Vollstaendig, all members of Pruefung.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummer", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummer> createPruefungVersicherungsnummer(PruefungVersicherungsnummer value) {
        return new JAXBElement<PruefungVersicherungsnummer>(new QName(NS, "PruefungVersicherungsnummer"), PruefungVersicherungsnummer.class, null, value);
    }

    /**
     * Bereich variant; it names Pruefung as head, not PruefungVersicherungsnummer.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummerBereich", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummerBereich> createPruefungVersicherungsnummerBereich(PruefungVersicherungsnummerBereich value) {
        return new JAXBElement<PruefungVersicherungsnummerBereich>(new QName(NS, "PruefungVersicherungsnummerBereich"), PruefungVersicherungsnummerBereich.class, null, value);
    }

    /**
     * Geburtsdatum variant, with its own class and element name.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummerGeburtsdatum", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummerGeburtsdatum> createPruefungVersicherungsnummerGeburtsdatum(PruefungVersicherungsnummerGeburtsdatum value) {
        return new JAXBElement<PruefungVersicherungsnummerGeburtsdatum>(new QName(NS, "PruefungVersicherungsnummerGeburtsdatum"), PruefungVersicherungsnummerGeburtsdatum.class, null, value);
    }

    /**
     * Gueltig variant, under the same head as the others.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummerGueltig", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummerGueltig> createPruefungVersicherungsnummerGueltig(PruefungVersicherungsnummerGueltig value) {
        return new JAXBElement<PruefungVersicherungsnummerGueltig>(new QName(NS, "PruefungVersicherungsnummerGueltig"), PruefungVersicherungsnummerGueltig.class, null, value);
    }

    /**
     * Pruefziffer variant, under the same head as the others.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummerPruefziffer", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummerPruefziffer> createPruefungVersicherungsnummerPruefziffer(PruefungVersicherungsnummerPruefziffer value) {
        return new JAXBElement<PruefungVersicherungsnummerPruefziffer>(new QName(NS, "PruefungVersicherungsnummerPruefziffer"), PruefungVersicherungsnummerPruefziffer.class, null, value);
    }

    /**
     * Vollstaendig variant, the last of the six.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungVersicherungsnummerVollstaendig", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungVersicherungsnummerVollstaendig> createPruefungVersicherungsnummerVollstaendig(PruefungVersicherungsnummerVollstaendig value) {
        return new JAXBElement<PruefungVersicherungsnummerVollstaendig>(new QName(NS, "PruefungVersicherungsnummerVollstaendig"), PruefungVersicherungsnummerVollstaendig.class, null, value);
    }

    /**
     * Last member of Pruefung here. A further check type needs its own method like this, naming
     * Pruefung as head, or its element is not accepted in the group.
     */
    @XmlElementDecl(namespace = NS, name = "PruefungZusammenhaengendeZeichen", substitutionHeadNamespace = NS, substitutionHeadName = "Pruefung")
    public JAXBElement<PruefungZusammenhaengendeZeichen> createPruefungZusammenhaengendeZeichen(PruefungZusammenhaengendeZeichen value) {
        return new JAXBElement<PruefungZusammenhaengendeZeichen>(new QName(NS, "PruefungZusammenhaengendeZeichen"), PruefungZusammenhaengendeZeichen.class, null, value);
    }
}

