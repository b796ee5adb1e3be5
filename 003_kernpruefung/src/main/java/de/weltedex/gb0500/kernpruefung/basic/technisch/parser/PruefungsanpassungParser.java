/*
 * Applies the adjustments attached to each field check of a Pruefungsmenge to that check's
 * Pruefungsdefinition, editing its list of units in place. Every element of the set must hold an
 * AbstractFeldpruefung, otherwise the whole run stops with an IllegalStateException. For each
 * check with adjustments, four steps run on the same list in a fixed order: insert-before,
 * overwrite, append, deactivate. Each step sees the list as left by the steps before it, so a
 * deactivation can remove a unit that an earlier step inserted or put in by overwriting.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.AbstractFeldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsanpassungen;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsdefinition;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungseinheit;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungseinheitAnhaengen;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungseinheitDeaktivieren;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungseinheitEinfuegenVor;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungseinheitUeberschreiben;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsmenge;

import jakarta.xml.bind.JAXBElement;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PruefungsanpassungParser {

  private static final Logger LOGGER = Logger.getLogger(PruefungsanpassungParser.class.getName());

  public void executePruefungsanpassungen(final Pruefungsmenge pruefungsmenge) {
    for (final JAXBElement<?> feldpruefung : pruefungsmenge.getAbstractFeldpruefungOrAbstractBausteinpruefungen()) {
      // The check comes before any adjustment of the current element, but elements handled in
      // earlier loop passes stay changed when a later element fails.
      if (!(feldpruefung.getValue() instanceof AbstractFeldpruefung)) {
        throw new IllegalStateException("Bei der Durchfuehrung von Pruefungsanpassungen wurde ein Pruefungsanteil identifiziert " +
                "der keiner Feldpruefung entspricht.");
      }
      final AbstractFeldpruefung pruefungsanteil = (AbstractFeldpruefung) feldpruefung.getValue();
      final Pruefungsanpassungen pruefungsanpassungen = pruefungsanteil.getPruefungsanpassungen();
      // Checks without adjustments keep their definition unchanged.
      if (pruefungsanpassungen != null) {
        final Pruefungsdefinition pruefungsdefinition = pruefungsanteil.getPruefungsdefinition();
        addBeforePruefungen(pruefungsdefinition, pruefungsanpassungen.getEinfuegenVor());
        overridePruefungen(pruefungsdefinition, pruefungsanpassungen.getUeberschreiben());
        appendPruefungen(pruefungsdefinition, pruefungsanpassungen.getAnhaengen());
        deletePruefungen(pruefungsdefinition, pruefungsanpassungen.getDeaktivieren());
      }
    }
  }

  private void addBeforePruefungen(final Pruefungsdefinition pruefungsdefinition, final List<PruefungseinheitEinfuegenVor> addBefores) {
    for (final PruefungseinheitEinfuegenVor addBefore : addBefores) {
      // The null test only keeps getId from failing in the log message; the insertion below runs
      // whether or not the reference is null.
      if (LOGGER.isLoggable(Level.FINE) && addBefore.getPruefungseinheitRef() != null) {
        LOGGER.log(Level.FINE, "Setzte '" + addBefore.getPruefungseinheit().size() + "' Pruefungseinheit(en) vor Pruefungseinheit '" +
                addBefore.getPruefungseinheitRef().getId() + "' ein");
      }
      // indexOf finds the first unit equal to the reference; if none matches it yields -1, and the
      // add below then throws IndexOutOfBoundsException.
      final int indexOfOriginal = pruefungsdefinition.getPruefungseinheit().indexOf(addBefore.getPruefungseinheitRef());
      // Inserting from the last unit to the first at one fixed index keeps the given order: for
      // [A, R] and units [X, Y] before R the index is 1, Y gives [A, Y, R], then X gives [A, X, Y,
      // R].
      for (int i = addBefore.getPruefungseinheit().size() - 1; i >= 0; i--) {
        final Pruefungseinheit einfuegen = (Pruefungseinheit) addBefore.getPruefungseinheit().get(i);
        pruefungsdefinition.getPruefungseinheit().add(indexOfOriginal, einfuegen);
      }
    }
  }

  private void overridePruefungen(final Pruefungsdefinition pruefungsdefinition, final List<PruefungseinheitUeberschreiben> overrides) {
    for (final PruefungseinheitUeberschreiben override : overrides) {
      if (LOGGER.isLoggable(Level.FINE) && override.getPruefungseinheitRef() != null) {
        LOGGER.log(Level.FINE, "Ueberschreibe Pruefungseinheit '" + override.getPruefungseinheitRef().getId() + "' mit Pruefungseinheit '" +
                override.getPruefungseinheit().getId() + "'");
      }
      // Only the first unit equal to the reference is replaced; with no match the index is -1 and
      // set throws IndexOutOfBoundsException.
      final int indexOfOriginal = pruefungsdefinition.getPruefungseinheit().indexOf(override.getPruefungseinheitRef());
      pruefungsdefinition.getPruefungseinheit().set(indexOfOriginal, override.getPruefungseinheit());
    }
  }

  /**
   * Unlike the other three adjustments, appending is a single optional element rather than a list,
   * so it needs the null check.
   */
  private void appendPruefungen(final Pruefungsdefinition pruefungsdefinition, final PruefungseinheitAnhaengen append) {
    if (append != null) {
      for (final Pruefungseinheit pruefEinheit : append.getPruefungseinheit()) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Haenge Pruefungseinheit '" + pruefEinheit.getId() + "' an");
        }
        pruefungsdefinition.getPruefungseinheit().add(pruefEinheit);
      }
    }
  }

  private void deletePruefungen(final Pruefungsdefinition pruefungsdefinition, final List<PruefungseinheitDeaktivieren> deactivates) {
    for (final PruefungseinheitDeaktivieren deactivate : deactivates) {
      if (LOGGER.isLoggable(Level.FINE) && deactivate.getPruefungseinheitRef() != null) {
        LOGGER.log(Level.FINE, "Loesche Pruefungseinheit '" + deactivate.getPruefungseinheitRef().getId() + "'");
      }
      // remove(Object) drops only the first equal unit and leaves the list unchanged when none
      // matches, so deactivating an absent unit is silently ignored.
      pruefungsdefinition.getPruefungseinheit().remove(deactivate.getPruefungseinheitRef());
    }
  }

}
