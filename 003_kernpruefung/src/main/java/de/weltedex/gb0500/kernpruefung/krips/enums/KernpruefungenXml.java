/*
 * Maps each kind of data structure, recognised by its identifier, to a check key and to the fully
 * qualified name of the class that configures its checks. Each enum constant holds a list of
 * structure identifiers, a list of accepted procedure codes and a class name, all taken from the
 * nested Constants holder. Callers ask a constant through gehoertDatensatzZumTyp whether a record
 * name and a procedure code belong to it, and it answers true only when both appear in its lists.
 * The getters hand out the stored lists and strings, and the key from getKernpruefungSchuessel is
 * the constant's own name.
 */
package de.weltedex.gb0500.kernpruefung.krips.enums;

import java.util.Arrays;
import java.util.List;

/**
 * enums für die Identifizierung einer Datenstruktur aufgrund seiner Bausteinkennung.
 * Je Datenstruktur ein Eintrag.
 *
 */
public enum KernpruefungenXml implements KripsKernpruefungTyp {


    /**
     * Each constant's identifier list holds exactly one entry and no two constants share one, so
     * for a given record name at most one constant can match; this constant is the only one that
     * accepts two procedure codes, ARV and A1A.
     */
    KOMMUNIKATIONSDATEN(Constants.KOMMUNIKATIONSDATEN_KENNUNGEN, Constants.KOMMUNIKATIONSDATEN_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.kommunikationsdaten.KernpruefungKommunikationsdaten"),


    /**
     * BAUSTEINEFELDER is the only constant with the procedure code EXBAU, so it matches only
     * records that arrive with that code.
     */
    BAUSTEINEFELDER(Constants.BAUSTEINEFELDER_KENNUNGEN, Constants.BAUSTEINEFELDER_VERFAHREN,

            "de.weltedex.gb0500.kernpruefung.struktur.bausteinefelder.KernpruefungBausteineFelder"),


    A1_ABLEHNUNG(Constants.A1_ABLEHNUNG_KENNUNGEN, Constants.A1_ABLEHNUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1ablehnung.KernpruefungA1Ablehnung"),


    /**
     * Many constants share the procedure code A1A, and only the identifier list tells them apart,
     * so a new A1A constant needs an identifier that no other constant lists.
     */
    A1_ANTRAG_BEAMTE(Constants.A1_ANTRAG_BEAMTE_KENNUNGEN, Constants.A1_ANTRAG_BEAMTE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragbeamte.KernpruefungA1AntragBeamte"),

    A1_ANTRAG_ENTSENDUNG(Constants.A1_ANTRAG_ENTSENDUNG_KENNUNGEN, Constants.A1_ANTRAG_ENTSENDUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragentsendung.KernpruefungA1AntragEntsendung"),


    /**
     * The enum name and the identifier differ here: this constant matches the record name
     * GME1_ANTRAG, not A1_ANTRAG_GME1, and A1_ANTRAG_GME5 below likewise matches GME5_ANTRAG.
     */
    A1_ANTRAG_GME1(Constants.A1_ANTRAG_GME1_KENNUNGEN, Constants.A1_ANTRAG_GME1_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antraggme1.KernpruefungA1AntragGme1"),


    A1_ANTRAG_GME5(Constants.A1_ANTRAG_GME5_KENNUNGEN, Constants.A1_ANTRAG_GME5_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antraggme5.KernpruefungA1AntragGme5"),


    A1_ANTRAG_SEELEUTE(Constants.A1_ANTRAG_SEELEUTE_KENNUNGEN, Constants.A1_ANTRAG_SEELEUTE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragseeleute.KernpruefungA1AntragSeeleute"),


    A1_AUSNAHMEVEREINBARUNG(Constants.A1_AUSNAHMEVEREINBARUNG_KENNUNGEN, Constants.A1_AUSNAHMEVEREINBARUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1ausnahmevereinbarung.KernpruefungA1Ausnahmevereinbarung"),


    A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER(Constants.A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER_KENNUNGEN,
            Constants.A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1ausnahmevereinbarungarbeitgeber.KernpruefungA1AusnahmevereinbarungArbeitgeber"),


    A1_BEWILLIGUNG(Constants.A1_BEWILLIGUNG_KENNUNGEN, Constants.A1_BEWILLIGUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1bewilligung.KernpruefungA1Bewilligung"),


    /**
     * This constant's identifier is A1_SELBSTSTAENDIGE; a record named A1_ANTRAG_SELBSTSTAENDIGE
     * matches the next constant, A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE, instead, because contains
     * compares whole strings.
     */
    A1_ANTRAG_SELBSTSTAENDIGE(Constants.A1_ANTRAG_SELBSTSTAENDIGE_KENNUNGEN, Constants.A1_ANTRAG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragselbststaendige.KernpruefungA1AntragSelbststaendige"),


    A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE(Constants.A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE_KENNUNGEN,
            Constants.A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragantragselbststaendige.KernpruefungA1AntragAntragSelbststaendige"),




    /**
     * The class name is kept only as text, so the compiler does not check that it names an
     * existing class; renaming that class requires changing this string as well.
     */
    A1_ANTRAG_FLUG_UND_KABINEN_BESATZUNGEN(Constants.A1_ANTRAG_FLUG_UND_KABINEN_BESATZUNGEN_KENNUNGEN,
            Constants.A1_ANTRAG_FLUG_UND_KABINEN_BESATZUNGEN_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antragflugundkabinenbesatzung.KernpruefungA1AntragFlUnKa"),



    A1_ANTRAG_GME_EIN_ARBEITGEBER(Constants.A1_ANTRAG_GME_EIN_ARBEITGEBER_KENNUNGEN,
            Constants.A1_ANTRAG_GME_EIN_ARBEITGEBER_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antraggmeeinarbeitgeber.KernpruefungA1AntragGmeEinArbeitgeber"),


    A1_ANTRAG_GME_GLOBAL(Constants.A1_ANTRAG_GME_GLOBAL_KENNUNGEN,
            Constants.A1_ANTRAG_GME_GLOBAL_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antraggmeglobal.KernpruefungA1AntragGmeGlobal"),


    A1_ANTRAG_GRENZGAENGER(Constants.A1_ANTRAG_GRENZGAENGER_KENNUNGEN,
            Constants.A1_ANTRAG_GRENZGAENGER_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1antraggrenzgaenger.KernpruefungA1AntragGrenzgaenger"),


    /**
     * Matches only the exact record name A1_AUSNAHMEVEREINBARUNG_ERWERBTSTAETIGE_UND_RENTNER with
     * code A1A, since matching has no partial or prefix step.
     */
    A1_ANTRAG_AV_ERW_UND_RENT(Constants.A1_ANTRAG_AV_ERW_UND_RENT_KENNUNGEN,
            Constants.A1_ANTRAG_AV_ERW_UND_RENT_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1averwerbstaetigeundrentner.KernpruefungA1AntragAVErwUndRent"),




    /**
     * This constant and A1_ABLEHNUNG_SELBSTSTAENDIGE match A1_BEWILLIGUNG_106A and
     * A1_ABLEHNUNG_106A under code A1S, the same code that A1_BEWILLIGUNG and A1_ABLEHNUNG use.
     */
    A1_BEWILLIGUNG_SELBSTSTAENDIGE(Constants.A1_BEWILLIGUNG_SELBSTSTAENDIGE_KENNUNGEN,
            Constants.A1_BEWILLIGUNG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1bewilligungselbststaendige.KernpruefungA1BewilligungSelbststaendige"),


    A1_ABLEHNUNG_SELBSTSTAENDIGE(Constants.A1_ABLEHNUNG_SELBSTSTAENDIGE_KENNUNGEN,
            Constants.A1_ABLEHNUNG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.a1ablehnungselbststaendige.KernpruefungA1AblehnungSelbststaendige"),


    /* DXRR */

    DXRR(Constants.DXRR_KENNUNGEN, Constants.DXRR_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.dxrr.KernpruefungDxrr"),

    /* DXEB */

    DXEB(Constants.DXEB_KENNUNGEN, Constants.DXEB_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.dxeb.KernpruefungDxeb"),


    /* DXAR */

    DXAR(Constants.DXAR_KENNUNGEN, Constants.DXAR_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.dxar.KernpruefungDxar"),


    /* DXBR */

    DXBR(Constants.DXBR_KENNUNGEN, Constants.DXBR_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.dxbr.KernpruefungDxbr"),

    /* SVA */


    SVA_ANTRAG_ENTSENDUNG(Constants.SVA_ANTRAG_ENTSENDUNG_KENNUNGEN, Constants.SVA_ANTRAG_ENTSENDUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svaantragentsendung.KernpruefungSvaAntragEntsendung"),


    SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE(Constants.SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE_KENNUNGEN,
            Constants.SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svaantragentsendungselbststaendige.KernpruefungSvaAntragEntsendungSelbststaendige"),


    /**
     * SVA_ANTRAG_ENTSENDUNG, SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE, this constant and
     * SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE accept the code SVA, while the two constants after
     * them accept SVS.
     */
    SVA_ANTRAG_AV(Constants.SVA_ANTRAG_AV_KENNUNGEN, Constants.SVA_ANTRAG_AV_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svaantragav.KernpruefungSvaAntragAv"),


    SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE(Constants.SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE_KENNUNGEN,
            Constants.SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svaausnahmevereinbarungselbststaendige.KernpruefungSvaAusnahmevereinbarungSelbststaendige"),


    /**
     * The identifier is GENEHMIGUNG_SVA, with SVA at the end, and the code is SVS, so a record
     * named SVA_GENEHMIGUNG or sent with code SVA does not match this constant.
     */
    SVA_GENEHMIGUNG(Constants.SVA_GENEHMIGUNG_KENNUNGEN, Constants.SVA_GENEHMIGUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svagenehmigung.KernpruefungSvaGenehmigung"),


    /**
     * The semicolon ends the constant list; a new constant goes before it, and the Constants
     * fields it names must exist for the enum to compile.
     */
    SVA_ABLEHNUNG(Constants.SVA_ABLEHNUNG_KENNUNGEN, Constants.SVA_ABLEHNUNG_VERFAHREN,
            "de.weltedex.gb0500.kernpruefung.struktur.svaablehnung.KernpruefungSvaAblehnung");


    /**
     * Identifiers that a record name is compared against; every entry in Constants is upper case,
     * which gehoertDatensatzZumTyp relies on when it upper-cases its input.
     */
    private final List<String> kennungen;
    /**
     * Accepted procedure codes, also written in upper case for the same comparison.
     */
    private final List<String> verfahrensMerkmale;
    /**
     * Fully qualified class name held as a plain string; nothing in this enum loads or checks the
     * class.
     */
    private final String klassenName;

    /**
     * Konstrukor.
     *
     * @param kennungen      Liste an Namen, die in der Datenstruktur als Bausteinkennung (Beginn bzw. Ende)
     *                       auftreten können.
     * @param verfahrensMerkmale Liste an möglichen Verfahrenskennungen.
     * @param klassenName    Name der zugehörigen Java-Klasse für die Konfiguration
     *                       der Prüfungen.
     */
    KernpruefungenXml(final List<String> kennungen, final List<String> verfahrensMerkmale,
                      final String klassenName) {

        // The lists are stored as given, not copied; they come from Arrays.asList, so they are
        // fixed in size, and add or remove on them throws UnsupportedOperationException.
        this.kennungen = kennungen;
        this.verfahrensMerkmale = verfahrensMerkmale;
        this.klassenName = klassenName;
    }

    @Override
    public String getKlassenName() {

        return klassenName;
    }

    /**
     * Returns the stored list itself, so every caller receives the same instance for a given
     * constant.
     */
    @Override
    public List<String> getDatenstrukturKennungen() {

        return kennungen;
    }

    @Override
    public List<String> getVerfahrensMerkmale() {

        return verfahrensMerkmale;
    }

    /**
     * The key is the constant's declared name from name(), for example A1_ANTRAG_GME1 rather than
     * its identifier GME1_ANTRAG, so renaming a constant changes the key callers receive.
     */
    @Override
    public String getKernpruefungSchuessel() {

        return name();
    }

    /**
     * Both arguments must be non-empty; the record name is upper-cased and looked up in kennungen,
     * the code is upper-cased and looked up in verfahrensMerkmale, and both lookups must succeed.
     */
    @Override
    public boolean gehoertDatensatzZumTyp(final String datensatzName, final String vfmm) {

        // A null or empty record name returns false before any upper-casing, so null never reaches
        // toUpperCase.
        if (datensatzName == null || datensatzName.isEmpty()) {

            return false;
        }

        // The same guard applies to the code: on A1_ABLEHNUNG, the pair ("A1_ABLEHNUNG", "")
        // yields false even though the name would match.
        if (vfmm == null || vfmm.isEmpty()) {

            return false;
        }

        // Worked example on A1_ABLEHNUNG: ("a1_ablehnung", "a1s") becomes ("A1_ABLEHNUNG", "A1S")
        // and returns true, while ("a1_ablehnung", "A1A") fails on the code and returns false;
        // because && stops on the first false, the code is only checked once the name is found.
        return kennungen.contains(datensatzName.toUpperCase()) && verfahrensMerkmale.contains(vfmm.toUpperCase());
    }

    /**
     * Konstanten für diese Klasse.
     */
    private static final class Constants {

        /**
         * The lists live in this nested holder because an enum constant's arguments may not refer
         * to static fields declared later in the enum itself; the holder is initialised on first
         * access, while the constants are being built, so its fields are ready in time.
         */
        private static final List<String> KOMMUNIKATIONSDATEN_KENNUNGEN = Arrays.asList("KOMMUNIKATIONSDATEN");
        /**
         * The order of codes in this list has no effect, since matching uses contains.
         */
        private static final List<String> KOMMUNIKATIONSDATEN_VERFAHREN = Arrays.asList("ARV", "A1A");

        private static final List<String> BAUSTEINEFELDER_KENNUNGEN = Arrays.asList("BAUSTEINEFELDER");
        private static final List<String> BAUSTEINEFELDER_VERFAHREN = Arrays.asList("EXBAU");


        private static final List<String> A1_ABLEHNUNG_KENNUNGEN = Arrays.asList("A1_ABLEHNUNG");
        private static final List<String> A1_ABLEHNUNG_VERFAHREN = Arrays.asList("A1S");

        private static final List<String> A1_ANTRAG_BEAMTE_KENNUNGEN = Arrays.asList("A1_ANTRAG_BEAMTE");
        private static final List<String> A1_ANTRAG_BEAMTE_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_ENTSENDUNG_KENNUNGEN = Arrays.asList("A1_ANTRAG_ENTSENDUNG");
        private static final List<String> A1_ANTRAG_ENTSENDUNG_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_GME1_KENNUNGEN = Arrays.asList("GME1_ANTRAG");
        private static final List<String> A1_ANTRAG_GME1_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_GME5_KENNUNGEN = Arrays.asList("GME5_ANTRAG");
        private static final List<String> A1_ANTRAG_GME5_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_SEELEUTE_KENNUNGEN = Arrays.asList("A1_ANTRAG_SEELEUTE");
        private static final List<String> A1_ANTRAG_SEELEUTE_VERFAHREN = Arrays.asList("A1A");


        private static final List<String> A1_AUSNAHMEVEREINBARUNG_KENNUNGEN = Arrays.asList("A1_AUSNAHMEVEREINBARUNG");
        private static final List<String> A1_AUSNAHMEVEREINBARUNG_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER_KENNUNGEN = Arrays.asList("A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER");
        private static final List<String> A1_AUSNAHMEVEREINBARUNG_ARBEITGEBER_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_BEWILLIGUNG_KENNUNGEN = Arrays.asList("A1_BEWILLIGUNG");
        private static final List<String> A1_BEWILLIGUNG_VERFAHREN = Arrays.asList("A1S");

        private static final List<String> A1_ANTRAG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("A1_SELBSTSTAENDIGE");
        /**
         * Two similar identifiers sit side by side: A1_SELBSTSTAENDIGE belongs to
         * A1_ANTRAG_SELBSTSTAENDIGE and A1_ANTRAG_SELBSTSTAENDIGE belongs to
         * A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE, and swapping them would swap the constant a record
         * lands in.
         */
        private static final List<String> A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("A1_ANTRAG_SELBSTSTAENDIGE");
        private static final List<String> A1_ANTRAG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("A1A");
        private static final List<String> A1_ANTRAG_ANTRAG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("A1A");


        private static final List<String> A1_BEWILLIGUNG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("A1_BEWILLIGUNG_106A");
        private static final List<String> A1_BEWILLIGUNG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("A1S");

        private static final List<String> A1_ABLEHNUNG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("A1_ABLEHNUNG_106A");
        private static final List<String> A1_ABLEHNUNG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("A1S");



        /**
         * The order of field declarations in this holder does not matter to the enum, which reads
         * the fields only after the holder is fully initialised.
         */
        private static final List<String> A1_ANTRAG_FLUG_UND_KABINEN_BESATZUNGEN_VERFAHREN =Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_FLUG_UND_KABINEN_BESATZUNGEN_KENNUNGEN = Arrays.asList("ANTRAG_FLUG_UND_KABINENBESATZUNGEN");



        private static final List<String> A1_ANTRAG_GME_EIN_ARBEITGEBER_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_GME_EIN_ARBEITGEBER_KENNUNGEN = Arrays.asList("ANTRAG_GME_EIN_ARBEITGEBER");


        private static final List<String> A1_ANTRAG_GME_GLOBAL_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_GME_GLOBAL_KENNUNGEN = Arrays.asList("ANTRAG_GME_GLOBAL");

        private static final List<String> A1_ANTRAG_GRENZGAENGER_VERFAHREN = Arrays.asList("A1A");

        private static final List<String> A1_ANTRAG_GRENZGAENGER_KENNUNGEN = Arrays.asList("A1_ANTRAG_GRENZGAENGER");




        private static final List<String> A1_ANTRAG_AV_ERW_UND_RENT_VERFAHREN = Arrays.asList("A1A");

        /**
         * Record names must equal this string after upper-casing, so its exact spelling decides
         * which names match.
         */
        private static final List<String> A1_ANTRAG_AV_ERW_UND_RENT_KENNUNGEN= Arrays.asList("A1_AUSNAHMEVEREINBARUNG_ERWERBTSTAETIGE_UND_RENTNER");



        private static final List<String> DXRR_KENNUNGEN = Arrays.asList("DXRR");
        private static final List<String> DXRR_VERFAHREN = Arrays.asList("ARV");

        private static final List<String> DXEB_KENNUNGEN = Arrays.asList("DXEB");
        private static final List<String> DXEB_VERFAHREN = Arrays.asList("ARV");

        private static final List<String> DXAR_KENNUNGEN = Arrays.asList("DXAR");
        /**
         * DXAR uses the code RVA, while DXRR and DXEB above use ARV, so the same code with its
         * letters reordered matches a different constant.
         */
        private static final List<String> DXAR_VERFAHREN = Arrays.asList("RVA");

        /**
         * DXBR matches the record name DXBR_MELDUNG under code BS; a record named just DXBR
         * matches no constant.
         */
        private static final List<String> DXBR_KENNUNGEN = Arrays.asList("DXBR_MELDUNG");
        private static final List<String> DXBR_VERFAHREN = Arrays.asList("BS");

        private static final List<String> SVA_ANTRAG_ENTSENDUNG_KENNUNGEN = Arrays.asList("SVA_ANTRAG_ENTSENDUNG");
        private static final List<String> SVA_ANTRAG_ENTSENDUNG_VERFAHREN = Arrays.asList("SVA");

        private static final List<String> SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE");
        private static final List<String> SVA_ANTRAG_ENTSENDUNG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("SVA");

        private static final List<String> SVA_ANTRAG_AV_KENNUNGEN = Arrays.asList("SVA_ANTRAG_AV");
        private static final List<String> SVA_ANTRAG_AV_VERFAHREN = Arrays.asList("SVA");

        private static final List<String> SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE_KENNUNGEN = Arrays.asList("SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE");
        private static final List<String> SVA_AUSNAHMEVEREINBARUNG_SELBSTSTAENDIGE_VERFAHREN = Arrays.asList("SVA");

        private static final List<String> SVA_GENEHMIGUNG_KENNUNGEN = Arrays.asList("GENEHMIGUNG_SVA");
        private static final List<String> SVA_GENEHMIGUNG_VERFAHREN = Arrays.asList("SVS");

        /**
         * Like the approval entry, the identifier puts SVA last and the code is SVS rather than
         * SVA.
         */
        private static final List<String> SVA_ABLEHNUNG_KENNUNGEN = Arrays.asList("ABLEHNUNG_SVA");
        private static final List<String> SVA_ABLEHNUNG_VERFAHREN = Arrays.asList("SVS");

    }
}
