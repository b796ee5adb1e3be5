package de.weltedex.gb0500.kernpruefung.basic.technisch.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Diese Klasse stellt den Properties Reader.
 * Die Datei wird zuerst als Classpath-Resource und danach im Dateisystem gesucht.
 */
public final class PropertiesReader {
  private static final Logger LOGGER = Logger.getLogger(PropertiesReader.class.getName());

  /**
   * Stays null until loadProperties succeeds, so getProperties returns null before that.
   */
  private Properties properties;
  private final File propFile;
  private final String filename;

  /**
   * Legt einen Reader fuer die uebergebene Properties Datei an.
   * Diese Properties Datei kann sich im Classpath befinden oder als Pfadangabe zur Verfügung gestellt werden.
   *
   * @param filename Name der Property-Datei
   */
  public PropertiesReader(final String filename) {
    this.filename = filename;
    propFile = new File(filename);
    properties = null;
  }

  /**
   * Prueft ob die Properties Datei als Classpath-Resource oder im Dateisystem vorhanden ist.
   *
   * @throws IOException wenn das Properties-File nicht gefunden wurde.
   */
  public void exists() throws IOException {
    // A name without a leading slash is resolved relative to this class's package on the
    // classpath. A null stream is allowed in try-with-resources and is then not closed. A stream
    // that is found is opened only to test presence.
    try (InputStream inputStream = PropertiesReader.class.getResourceAsStream(filename)) {
      // The file counts as missing only when neither the classpath nor the file system has it.
      if (inputStream == null && !propFile.exists()) {
        final String msg = String.format("Properties File: %s nicht gefunden.", filename);
        throw new FileNotFoundException(msg);
      }
    }
  }

  /**
   * Laedt die Haupteigenschaften aus dem Properties-File.
   *
   * @throws IOException Fehler beim Laden
   */
  public void loadProperties() throws IOException {
    // Reads through a UTF-8 reader, because Properties.load(InputStream) would assume ISO-8859-1.
    // If opening the stream fails, the previously loaded properties are kept.
    try (InputStream inputStream = getInputStream();
         InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);) {
      properties = new Properties();
      properties.load(reader);
    }
  }

  /**
   * Uses the same lookup order as exists(): classpath first, then the file system path from the
   * constructor. The caller closes the returned stream.
   */
  private InputStream getInputStream() throws FileNotFoundException {
    InputStream inputStream = PropertiesReader.class.getResourceAsStream(filename);
    if (inputStream == null) {
      try {
        inputStream = new FileInputStream(propFile);
      } catch (final FileNotFoundException ex) {
        final String msg = String.format("Properties Datei mit dem Namen %s nicht vorhanden. Error: %s", filename, ex.getMessage());
        LOGGER.fine(msg);
        throw new FileNotFoundException(msg);
      }
    }
    return inputStream;
  }

  public Properties getProperties() {
    return properties;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PropertiesReader that = (PropertiesReader) o;
    // Includes the loaded properties, so the same reader compares differently before and after
    // loadProperties.
    return Objects.equals(properties, that.properties) &&
            Objects.equals(propFile, that.propFile) &&
            Objects.equals(filename, that.filename);
  }

  @Override
  public int hashCode() {
    return Objects.hash(properties, propFile, filename);
  }
}
