package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.pool;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Pool namensraumfaehiger {@link DocumentBuilder}. Ein DocumentBuilder ist nicht threadsicher, daher
 * wird jeder nur von einem Aufrufer zur Zeit verwendet.
 */
public class DocumentBuilderPool {

  private final DocumentBuilderFactory factory;
  private final Queue<DocumentBuilder> pool = new ConcurrentLinkedQueue<>();

  public DocumentBuilderPool() {
    factory = DocumentBuilderFactory.newInstance();
    // Without this, elements carry no namespace URI, and namespaced lookups on the parsed
    // documents find nothing.
    factory.setNamespaceAware(true);
  }

  /**
   * Liefert einen freien DocumentBuilder aus dem Pool oder legt einen neuen an.
   */
  public DocumentBuilder borrowDocumentBuilder() throws ParserConfigurationException {
    final DocumentBuilder builder = pool.poll();
    if (builder != null) {
      return builder;
    }
    // The factory is not thread-safe, so creating a builder is serialized. A builder taken from
    // the queue skips the lock.
    synchronized (factory) {
      return factory.newDocumentBuilder();
    }
  }

  /**
   * Setzt den DocumentBuilder zurueck und gibt ihn in den Pool. null wird ignoriert.
   */
  public void returnDocumentBuilder(final DocumentBuilder builder) {
    // reset() clears the previous caller's state before the builder is reused. The pool is
    // unbounded and keeps every builder returned to it.
    if (builder != null) {
      builder.reset();
      pool.offer(builder);
    }
  }
}
