/*
 * Converts check descriptions between XML and the JAXB model rooted at Pruefungsmenge, in both
 * directions. One static JAXBContext, built for Pruefungsmenge when the class is initialised, is
 * shared by all instances. Each call creates its own Unmarshaller or Marshaller from it. A
 * JAXBException is wrapped in a KernpruefungSystemRuntimeException, so callers see only unchecked
 * exceptions.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import de.weltedex.gb0500.kernpruefung.basic.technisch.aufruf.KernpruefungSystemRuntimeException;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.IFeldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.AbstractFeldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsmenge;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class PruefungsstrukturUnmarshaller {

  /**
   * Written once by the static initializer; every method reads it without further checks.
   */
  private static JAXBContext context = null;

  static {
    initJaxbContext();
  }

  private static void initJaxbContext() {
    try {
      context = JAXBContext.newInstance(Pruefungsmenge.class);
    } catch (final JAXBException e) {
      // Thrown during class initialisation, so the first use of the class fails with an
      // ExceptionInInitializerError and every later use fails too.
      throw new KernpruefungSystemRuntimeException(
              "Der JAXBContext fuer die Pruefungsbeschreibungsgrammatik konnte nicht initialisiert werden", e);
    }
  }

  public Pruefungsmenge unmarshal(final String xmlBlueprint) {
    Pruefungsmenge blueprint = null;
    Reader blueprintReader = null;
    try {
      // A JAXBContext may be shared between threads, but an Unmarshaller may not, so a fresh one
      // is taken per call.
      final Unmarshaller unmarshaller = context.createUnmarshaller();
      blueprintReader = new StringReader(xmlBlueprint);
      // The cast is not covered by the catch: XML whose root maps to another type ends in an
      // unwrapped ClassCastException.
      blueprint = (Pruefungsmenge) unmarshaller.unmarshal(blueprintReader);

    } catch (final JAXBException je) {
      throw new KernpruefungSystemRuntimeException("Pruefungsbeschreibung konnte nicht gemarshalled werden", je);
    } finally {
      // closeQuietly ignores a null reader, which occurs when createUnmarshaller fails before the
      // reader is created.
      IOUtils.closeQuietly(blueprintReader);
    }

    return blueprint;
  }

  public Pruefungsmenge unmarshal(final Document xmlBlueprint) {
    Pruefungsmenge blueprint = null;
    try {
      final Unmarshaller unmarshaller = context.createUnmarshaller();
      blueprint = (Pruefungsmenge) unmarshaller.unmarshal(xmlBlueprint);
    } catch (final JAXBException je) {
      throw new KernpruefungSystemRuntimeException("Pruefungsbeschreibung konnte nicht gemarshalled werden", je);
    }
    return blueprint;
  }

  /**
   * Uses the context built for Pruefungsmenge, so only field-check types that JAXB reaches from
   * that root class can be read here.
   */
  public AbstractFeldpruefung unmarshalFeldpruefung(final String feldpruefung) {
    AbstractFeldpruefung blueprint = null;
    try {
      final Unmarshaller unmarshaller = context.createUnmarshaller();
      blueprint = (AbstractFeldpruefung) unmarshaller.unmarshal(new StringReader(feldpruefung));
    } catch (final JAXBException je) {
      throw new KernpruefungSystemRuntimeException("Feldpruefung konnte nicht gemarshalled werden", je);
    }
    return blueprint;
  }

  public String marshalFeldpruefung(final IFeldpruefung feldpruefung) {
    String blueprint = null;
    try {
      final StringWriter stringWriter = new StringWriter();
      final Marshaller marshaller = context.createMarshaller();
      // The encoding is written into the XML declaration; the result is still a Java String taken
      // from the StringWriter.
      marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      marshaller.marshal(feldpruefung, stringWriter);
      blueprint = stringWriter.toString();
    } catch (final JAXBException je) {
      throw new KernpruefungSystemRuntimeException("Feldpruefung konnte nicht gemarshalled werden", je);
    }

    return blueprint;
  }

}
