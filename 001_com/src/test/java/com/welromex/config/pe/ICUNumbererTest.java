/*
 * Tests ICU-based numbering and collation. getNumberer picks a class from the locale and an
 * optional modifier string. The numberer spells numbers as cardinals or ordinals in a requested
 * case, and uses the configured default language when a locale is unsupported. The collator is
 * built straight from a UCA collation URI.
 */
package com.welromex.config.pe;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.expr.sort.UcaCollatorUsingIcu;

import java.util.Locale;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.AbstractNumberer;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;

class ICUNumbererTest {

    private final Configuration config = new ProfessionalConfiguration();

    @Test
    void spellsOutEnglish() {
        ICUNumbererPE en = ICUNumbererPE.getNumberer(Locale.ENGLISH, null, config);
        // Without a modifier, English compound numbers are joined by spaces, not hyphens.
        assertInstanceOf(ICUNumbererEnUnhyphenated.class, en);
        assertEquals("eighty seven", en.toWords("", 87));
        // Title case capitalises every word, including the inserted and.
        assertEquals("One Hundred and Twenty One", en.toWords("", 121, AbstractNumberer.TITLE_CASE));
        assertEquals("EIGHTY SEVENTH", en.toOrdinalWords("", 87, AbstractNumberer.UPPER_CASE));
        // 1021 takes st because its last two digits are 21.
        assertEquals("st", en.ordinalSuffix("", 1021));
        assertEquals("nd", en.ordinalSuffix("", 2));
        // The hyphen modifier selects hyphenated compounds.
        ICUNumbererPE hyphen = ICUNumbererPE.getNumberer(Locale.ENGLISH, "hyphen", config);
        assertEquals("eighty-seven", hyphen.toWords("", 87));
        // Day 1 is Monday, and the two numbers after it bound the name's length, so 1..9 keeps the
        // full day name while 1..3 cuts September to Sep.
        assertEquals("Monday", hyphen.dayName(1, 1, 9));
        assertEquals("Sep", hyphen.monthName(9, 1, 3));
    }

    @Test
    void spellsOutGermanAndAdjustsOrdinalEndings() {
        ICUNumbererPE de = ICUNumbererPE.getNumberer(Locale.GERMAN, null, config);
        assertInstanceOf(ICUNumberer_de.class, de);
        // German compounds are joined with soft hyphens, U+00AD.
        assertEquals("ein\u00adund\u00adzwanzig", de.toWords("", 21));
        // The text after the hyphen is the ending, so -er and -en replace the ordinal's ending.
        assertEquals("zweiter", de.toOrdinalWords("-er", 2, AbstractNumberer.LOWER_CASE));
        assertEquals("zweiten", de.toOrdinalWords("-en", 2, AbstractNumberer.LOWER_CASE));
        // An ending the rules don't know still replaces the suffix, and upper case is applied
        // afterwards.
        assertEquals("ZWEITX", de.toOrdinalWords("-x", 2, AbstractNumberer.UPPER_CASE));
        // A form such as 2=zweites gives the word for that number directly, with title case
        // applied on top.
        assertEquals("Zweites", de.toOrdinalWords("2=zweites", 2, AbstractNumberer.TITLE_CASE));
    }

    @Test
    void digitsOrdinalSchemeKeepsWordsSpelledOut() {
        // The do modifier keeps cardinal and ordinal words spelled out while ordinal suffixes
        // still work.
        ICUNumbererPE n = ICUNumbererPE.getNumberer(Locale.ENGLISH, "do", config);
        assertEquals("seven", n.toWords("", 7));
        assertEquals("seventh", n.toOrdinalWords("", 7, AbstractNumberer.LOWER_CASE));
        assertEquals("rd", n.ordinalSuffix("", 3));
    }

    @Test
    void unsupportedLanguageFallsBackToTheDefault() {
        // This default language is what a locale without rules, such as qq, falls back to.
        config.setDefaultLanguage("en");
        ICUNumbererPE n = ICUNumbererPE.getNumberer(new Locale("qq"), null, config);
        // defaultedLocale reports the locale that was actually used.
        assertEquals(Locale.ENGLISH, n.defaultedLocale());
        assertEquals("seven", n.toWords("", 7));
    }

    @Test
    void collatesWithIcu() throws XPathException {
        // Primary strength ignores accents and case, so Äpfel and apfel compare equal and get
        // equal collation keys.
        UcaCollatorUsingIcu primary = new UcaCollatorUsingIcu("http://www.w3.org/2013/collation/UCA?lang=de;strength=primary");
        assertTrue(primary.comparesEqual(StringView.of("Äpfel"), StringView.of("apfel")));
        assertEquals(primary.getCollationKey(StringView.of("Äpfel")), primary.getCollationKey(StringView.of("apfel")));
        UcaCollatorUsingIcu numeric = new UcaCollatorUsingIcu("http://www.w3.org/2013/collation/UCA?numeric=yes");
        // numeric=yes compares digit runs as numbers, so a9 sorts before a10.
        assertTrue(numeric.compareStrings(StringView.of("a9"), StringView.of("a10")) < 0);
        // An invalid strength value in the URI is rejected as soon as the collator is built.
        assertThrows(XPathException.class, () -> new UcaCollatorUsingIcu("http://www.w3.org/2013/collation/UCA?strength=hard"));
    }
}
