/*
 * Value key pairing an XPath expression with the XdmItem it is evaluated on, for a cache of
 * results per item. Equality and hash both use the two fields through equals, and either field may
 * be null.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.cache;

import java.util.Objects;

import net.sf.saxon.s9api.XdmItem;

/**
 * Schluessel des XPath-Caches: der XPath-Ausdruck zusammen mit dem Item, auf dem er ausgewertet wird.
 */
public final class XPathKey {

  private final String xpath;
  private final XdmItem item;

  public XPathKey(final String xpath, final XdmItem item) {
    this.xpath = xpath;
    this.item = item;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final XPathKey that = (XPathKey) o;
    // Keys match only when the expression strings are equal and the items are equal by their own
    // equals.
    return Objects.equals(xpath, that.xpath) && Objects.equals(item, that.item);
  }

  @Override
  public int hashCode() {
    return Objects.hash(xpath, item);
  }
}
