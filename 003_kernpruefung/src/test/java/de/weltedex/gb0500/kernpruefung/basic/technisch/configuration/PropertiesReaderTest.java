/*
 * Tests how PropertiesReader locates a file: the classpath before the file system, the file system
 * when the path is not on the classpath, UTF-8 decoding, and FileNotFoundException from both
 * exists and loadProperties when nothing is found.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

class PropertiesReaderTest {

  /**
   * Liegt als Datei relativ zum Modulverzeichnis und, relativ zum Paket des Readers, auch im Classpath.
   */
  private static final String BEIDE = "src/test/resources/kernpruefung.properties";

  /**
   * The relative path resolves both ways, and the test expects the classpath copy, whose quelle
   * value is classpath, to win.
   */
  @Test
  void classpathVorDateisystem() throws Exception {
    final PropertiesReader reader = new PropertiesReader(BEIDE);
    reader.exists();
    reader.loadProperties();
    assertEquals("classpath", reader.getProperties().getProperty("quelle"));
  }

  @Test
  void dateisystemWennNichtImClasspathUndUtf8() throws Exception {
    // An absolute path cannot match a classpath resource, so the file-system copy is read. The
    // umlaut check proves the file is decoded as UTF-8.
    final PropertiesReader reader = new PropertiesReader(new java.io.File(BEIDE).getAbsolutePath());
    reader.exists();
    reader.loadProperties();
    assertEquals("dateisystem", reader.getProperties().getProperty("quelle"));
    assertEquals("Prüfung", reader.getProperties().getProperty("umlaut"));
  }

  @Test
  void fehlendeDateiWirdGemeldet() {
    // Both methods are checked separately, because each one has to report the missing file on its
    // own.
    final PropertiesReader reader = new PropertiesReader("fehlt.properties");
    assertThrows(FileNotFoundException.class, reader::exists);
    assertThrows(FileNotFoundException.class, reader::loadProperties);
  }
}
