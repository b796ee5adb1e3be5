package com.welromex.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Receiver used for canonical XML output that inserts a newline between each top-level
 * comment or processing instruction and the document element.
 */
public class OuterNewlineInserter extends ProxyReceiver {

    /**
     * Depth of open elements. Zero means the current event lies outside any element.
     */
    private int level = 0;
    /**
     * Becomes false at the first start tag and is never reset. This separates nodes before the
     * document element from nodes after it.
     */
    private boolean beforeFirstElement = true;
    private final static UnicodeString NEWLINE = BMPString.of("\n");

    /**
     * Create the outputter
     * @param next the target outputter
     */

    public OuterNewlineInserter(XMLEmitter next) {
        super(next);
    }

    /**
     * Start the document
     *
     * @exception XPathException if any error occurs
     */

    @Override
    public void open() throws XPathException {
        // open is forwarded unchanged, and no newline is written at the start of the document.
        nextReceiver.open();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
    throws XPathException {
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
        // The depth is raised after forwarding, so the element's content is seen at level 1 or
        // more.
        level++;
        beforeFirstElement = false;
    }

    @Override
    public void endElement() throws XPathException {
        // After the document element closes, the depth is back to 0, so trailing comments and PIs
        // count as top level.
        level--;
        nextReceiver.endElement();
    }

    /**
     * Notify a processing instruction
     *
     * @param target the PI target name
     * @param data   the contents of the processing instruction
     * @param locationId the location of the processing instruction
     * @param properties additional properties
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */
    @Override
    public void processingInstruction(String target, UnicodeString data,
                                         Location locationId, int properties) throws XPathException {
        // After the document element, the newline goes before the node, separating it from the
        // preceding end tag.
        if (level == 0 && !beforeFirstElement) {
            characters(NEWLINE, locationId, 0);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
        // Before the document element, the newline follows the node. For example, comment,
        // element, PI gives "<!--c-->\n<e/>\n<?p?>".
        if (level == 0 && beforeFirstElement) {
            characters(NEWLINE, locationId, 0);
        }
    }

        /**
     * Notify a comment.
     *
     * @param chars      The content of the comment
     * @param locationId the location of the comment
     * @param properties additional properties
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void comment(UnicodeString chars, Location locationId, int properties)
            throws XPathException {
        // Comments follow the same before/after rule as processing instructions.
        if (level == 0 && !beforeFirstElement) {
            characters(NEWLINE, locationId, 0);
        }
        nextReceiver.comment(chars, locationId, properties);
        if (level == 0 && beforeFirstElement) {
            characters(NEWLINE, locationId, 0);
        }
    }


}
