package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension;

/**
 * Wandelt den Text eines Attributs in ein einzelnes Zeichen und zurueck.
 */
public final class StringCharConverter {

    private StringCharConverter() {
    }

    /**
     * Ein fehlender oder leerer Text ergibt null, ein laengerer Text ist kein einzelnes Zeichen.
     */
    public static Character parseString(final String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Longer text is rejected rather than cut down to its first character.
        if (value.length() > 1) {
            throw new IllegalArgumentException("Es wurde ein einzelnes Zeichen erwartet: '" + value + "'");
        }
        return value.charAt(0);
    }

    public static String printString(final Character value) {
        // null stays null, so an absent character writes no text.
        return value == null ? null : value.toString();
    }
}
