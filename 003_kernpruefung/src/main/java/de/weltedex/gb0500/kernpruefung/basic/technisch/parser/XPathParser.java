/*
 * Evaluates XPath expressions with Saxon over DOM records, sharing one Processor and one caching
 * XPathCompiler per instance. getDocument turns a DOM Document into the XdmNode that the other
 * methods take as context item. declareNamespaces changes the shared compiler, so prefixes must be
 * declared before expressions that use them are evaluated. getItems evaluates an expression as a
 * whole; getAtMostOneItem adds a rule of at most one result and a cache held in the caller's
 * DatensatzContext. getItemsFromXpath walks the compiled expression tree instead, returning
 * node-valued parts of an expression whose own result is atomic. Saxon failures are logged at
 * SEVERE and rethrown as ParserException.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.cache.XPathKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class XPathParser {

  private static final Logger LOGGER = Logger.getLogger(XPathParser.class.getName());
  private static final String XPATH_ERROR_MESSAGE = "Xpath konnte nicht gelesen werden: ";

  /**
   * The false argument asks for the unlicensed edition's feature set.
   */
  private final Processor proc = new Processor(false);
  private final XPathCompiler xpathCompiler;

  public XPathParser() {
    // Routes every error that Saxon reports through this configuration into this class's logger at
    // SEVERE.
    proc.getUnderlyingConfiguration().setErrorReporterFactory(c -> new LoggingErrorReporter());
    xpathCompiler = proc.newXPathCompiler();
    // With caching on, an XPath string compiled once is reused on later calls instead of being
    // compiled again.
    xpathCompiler.setCaching(true);
  }

  public XdmNode getDocument(final Document doc) {
    return proc.newDocumentBuilder().wrap(doc);
  }

  public void declareNamespaces(final Map<String, String> namespaces) {
    for (Map.Entry<String, String> ns : namespaces.entrySet()) {
      xpathCompiler.declareNamespace(ns.getKey(), ns.getValue());
    }
  }

  public XdmValue getItems(final XdmItem doc, final String xpath) throws ParserException {
    try {
      // Compiles the expression, or takes it from the cache, and evaluates it with doc as context
      // item, returning the whole result sequence.
      return xpathCompiler.evaluate(xpath, doc);
    } catch (final SaxonApiException e) {
      final String msg = XPATH_ERROR_MESSAGE + xpath;
      LOGGER.log(Level.SEVERE, msg, e);
      throw new ParserException(msg, e);
    }
  }

  public List<XdmItem> getItemsFromXpath(final XdmItem doc, final String xpath) throws ParserException {
    List<XdmItem> itemsFromXpath = new ArrayList<>();
    try {
      final XPathExecutable compiledXpath = xpathCompiler.compile(xpath);
      final XPathExpression underlyingExpression = compiledXpath.getUnderlyingExpression();
      // The dynamic context binds doc as context item, so relative paths in the expression start
      // from it.
      final XPathDynamicContext dynamicContext = underlyingExpression.createDynamicContext(doc.getUnderlyingValue());
      final XPathContext context = dynamicContext.getXPathContextObject();
      final Expression expression = underlyingExpression.getInternalExpression();
      // Only the operands of the top expression are searched; the top expression itself is never
      // evaluated.
      itemsFromXpath = getItemsFromXpath(expression.operands(), context, xpath);
    } catch (final SaxonApiException e) {
      final String msg = XPATH_ERROR_MESSAGE + xpath;
      LOGGER.log(Level.SEVERE, msg, e);
      throw new ParserException(msg, e);
    } catch (final XPathException e) {
      final String msg = XPATH_ERROR_MESSAGE + xpath;
      LOGGER.log(Level.SEVERE, msg, e);
      throw new ParserException(msg, e);
    }
    return itemsFromXpath;
  }

  public XdmItem getAtMostOneItem(final XdmItem doc, final String xpath, final DatensatzContext datensatzContext)
          throws ParserException {
    final Map<XPathKey, XdmItem> itemByXPathCache = datensatzContext.getItemByXPathCache();
    // The key pairs the expression text with the context item, so one expression used on different
    // nodes gets separate cache entries.
    final XPathKey key = new XPathKey(xpath, doc);
    XdmItem xdmItem = itemByXPathCache.get(key);
    if (xdmItem == null) {
      final XdmValue xdmValue = getItems(doc, xpath);
      // Only a single hit is cached; with no hit null is returned without an entry, so the same
      // lookup is evaluated again every time.
      if (xdmValue.size() == 1) {
        xdmItem = xdmValue.itemAt(0);
        if (LOGGER.isLoggable(Level.FINE)) {
          final String msgCRLF = String.format("Item gefunden: %s; Ausgangsbasis: %s, XPath: %s", xdmItem, doc, xpath);
          final String msgTab = StringUtils.remove(msgCRLF, '\n');
          final String msg = StringUtils.remove(msgTab, '\t');
          LOGGER.fine(msg);
        }
        itemByXPathCache.put(key, xdmItem);
      } else {
        // Two or more hits break the rule of at most one item and fail the lookup.
        if (xdmValue.size() != 0) {
          throw new ParserException("Es wurde maximal ein Item erwartet, aber es wurden folgende Items gefunden: " + xdmValue.toString());
        }
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Kein Item gefunden; Ausgangsbasis: " + doc + ", XPath: " + xpath);
        }
      }
    } else {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(Level.FINE, "Item aus Cache geladen: " + xdmItem + "; Ausgangsbasis: " + doc + ", XPath: " + xpath);
      }
    }
    return xdmItem;
  }

  /**
   * Liefert das erste Item zurueck, das aus dem XPath ermittelt wird. Der XPath enthaelt ein atomares Item, welches nicht aufgeloest wird.
   */
  public XdmItem getAtMostOneItemFromAtomicXpath(final XdmItem doc, final String xpath) throws ParserException {
    final List<XdmItem> itemsFromXpath = getItemsFromXpath(doc, xpath);
    if (itemsFromXpath.isEmpty()) {
      throw new ParserException("Es wurde mindestens ein Item im XPath-Ausdruck erwartet, aber es wurde kein Item gefunden. XPath: " + xpath);
    }
    // Unlike getAtMostOneItem, several hits are allowed here: they are only logged, and the first
    // one in tree-walk order is used.
    if (itemsFromXpath.size() > 1 && LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info("Es wurde exakt ein Item im XPath-Ausdruck erwartet, aber es wurden folgende Items gefunden: " + Arrays.toString(itemsFromXpath.toArray()) +
              "; XPath: " + xpath + ". Es wird nur der erste XPath-Ausdruck verwendet. Die weiteren Felder werden bzgl. Folgefehler nicht beachtet.");
    }
    return itemsFromXpath.get(0);
  }

  /**
   * Durchlaeuft die Operanden des XPath-Ausdrucks rekursiv und sammelt die auswertbaren Knoten.
   * Sobald ein Knoten gefunden wurde, werden die bis dahin gesammelten Items geliefert.
   */
  private List<XdmItem> getItemsFromXpath(final Iterable<Operand> checkedOperands, final XPathContext context, final String xpath)
          throws XPathException {
    List<XdmItem> items = new ArrayList<>();
    for (final Operand operand : checkedOperands) {
      final Expression childExpression = operand.getChildExpression();
      final ItemType itemType = childExpression.getItemType();
      // Only parts typed as nodes or as generic items are evaluated; atomic parts such as literals
      // or arithmetic go straight to the recursion below.
      if (Type.isNodeType(itemType) || Type.ITEM_TYPE.equals(itemType)) {
        final Item evaluatedItem = childExpression.evaluateItem(context);
        // Parts whose evaluation gives an atomic value or null are searched further through their
        // own operands.
        if (evaluatedItem instanceof NodeInfo) {
          final XdmValue wrappedValue = XdmValue.wrap(evaluatedItem);
          if (wrappedValue instanceof XdmItem) {
            final XdmItem xdmItem = (XdmItem) wrappedValue;
            items.add(xdmItem);
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, "Item aus Xpath-Ausdruck extrahiert: '" + xpath + "' - " + wrappedValue);
            }
            // Ends only this level of the recursion; the caller adds these items to its own list
            // and goes on with its remaining operands. For string-length(/a/b), the operand /a/b
            // is a node part and gives [b] here.
            return items;
          }
        }
      }
      // Parts that were not node-valued are searched through their own operands, and whatever they
      // yield is added to this level's list.
      items.addAll(getItemsFromXpath(childExpression.operands(), context, xpath));
    }
    return items;
  }

  /**
   * As an inner class it writes to the outer class's logger, so Saxon errors are logged under the
   * XPathParser logger name.
   */
  private class LoggingErrorReporter implements ErrorReporter {

    private static final String ERROR_MESSAGE = "Fehler bei Zuweisung der Pruefung";

    @Override
    public void report(final XmlProcessingError error) {
      // Only the cause is passed to the logger; the message is always the fixed text above.
      LOGGER.log(Level.SEVERE, ERROR_MESSAGE, error.getCause());
    }

  }

}
