package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.cache.XPathKey;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.XdmItem;

/**
 * Kontext eines einzelnen Datensatzes. Haelt den Cache der per XPath gefundenen Items, der nur fuer
 * diesen Datensatz gilt.
 */
public class DatensatzContext {

  /**
   * A HashMap, so lookups depend on the equals and hashCode of XPathKey. Each new context starts
   * empty.
   */
  private final Map<XPathKey, XdmItem> itemByXPathCache = new HashMap<>();

  public Map<XPathKey, XdmItem> getItemByXPathCache() {
    return itemByXPathCache;
  }
}
