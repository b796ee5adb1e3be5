/*
 * Tests KernpruefungenXml.KOMMUNIKATIONSDATEN.gehoertDatensatzZumTyp. The test expects a record
 * name in lower case and a procedure mark in mixed case to be accepted. It expects a null name, an
 * empty mark, and a name and mark that are not listed for the type (SVA here, BS for DXBR) to be
 * rejected.
 */
package de.weltedex.gb0500.kernpruefung.krips.enums;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KernpruefungenXmlTest {

  @Test
  void datensatzGehoertZumTypNurMitKennungUndVerfahren() {
    final KripsKernpruefungTyp typ = KernpruefungenXml.KOMMUNIKATIONSDATEN;
    assertTrue(typ.gehoertDatensatzZumTyp("kommunikationsdaten", "a1a"));
    assertFalse(typ.gehoertDatensatzZumTyp("KOMMUNIKATIONSDATEN", "SVA"));
    assertFalse(KernpruefungenXml.DXBR.gehoertDatensatzZumTyp("DXBR", "BS"));
    assertFalse(typ.gehoertDatensatzZumTyp(null, "ARV"));
    assertFalse(typ.gehoertDatensatzZumTyp("KOMMUNIKATIONSDATEN", ""));
  }
}
