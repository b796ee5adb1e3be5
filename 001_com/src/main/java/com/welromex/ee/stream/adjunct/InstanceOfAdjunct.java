/*
 * Streams an "instance of" test: items reaching the feed at the outermost nesting level are
 * checked one by one against the required item type and cardinality, and a single boolean goes to
 * the next outputter. The adjunct only builds the feed around its expression, and the feed does
 * all the checking. The first mismatch emits false at once and, if the watch manager allows early
 * exit, closes downstream and terminates upstream. Otherwise close() applies the empty-sequence
 * rule and emits the final result. Document and element events are turned into synthetic nodes so
 * that node tests can be applied without buffering content.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.GroundedItemFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class InstanceOfAdjunct extends InspectionAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager,
                                 ItemFeed out,
                                 XPathContext context)
            throws XPathException {
        return new InstanceOfFeed(watchManager, getExpression(), out, context);
    }


    /**
     * The expression passed in must be an InstanceOfExpression, because the constructor casts it
     * to read the required type and cardinality.
     */
    private static class InstanceOfFeed
            extends  GroundedItemFeed {
        WatchManager watchManager;
        ItemType itemType;
        /**
         * Nesting depth of open documents and elements; only events arriving at depth 0 are
         * top-level items of the tested sequence.
         */
        int level;
        /**
         * Number of top-level items tested so far; it stops increasing once a mismatch is found.
         */
        int count;
        int cardinality;
        boolean matchesSoFar;
        /**
         * Set when append() has already closed downstream early, so close() does not close it a
         * second time.
         */
        boolean closed;

        InstanceOfFeed(WatchManager watchManager,
                       Expression exp,
                       ItemFeed result,
                       XPathContext context) {
            super(exp, result, context);
            this.watchManager = watchManager;
            itemType = ((InstanceOfExpression) exp).getRequiredItemType();
            cardinality = ((InstanceOfExpression) exp).getRequiredCardinality();
            matchesSoFar = true;
        }

        /**
         * Notify the start of a sequence of events.
         *
         * @param terminator An object used to send close signals up the feed
         *                   network. If a downstream destination wishes not to receive further items,
         *                   it can fire the {@code terminate()} method. On receiving a {@code terminate()}
         *                   signal, the outputter should invoke {@code close()} of that
         *                   outputter, and return immediately.
         * @throws XPathException If an error occurs.
         */
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Resetting the counters lets a feed that is opened again start a fresh test.
            count = 0;
            level = 0;
            matchesSoFar = true;
        }

        /**
         * Output an individual item to some destination
         *
         * @param item the value to be appended
         * @throws XPathException if any failure occurs processing the item
         */
        @Override
        public void append(Item item) throws XPathException {
            // Once matchesSoFar is false, later items are ignored, so false is emitted at most
            // once.
            if (level == 0 && matchesSoFar) {
                if (!itemType.matches(item, getContext().getConfiguration().getTypeHierarchy())) {
                    matchesSoFar = false;
                }
                count++;
                // A second item is enough to fail a cardinality that does not allow many. For
                // example, with exactly-one cardinality and two matching elements, count reaches 2
                // and the result is false.
                if (count == 2 && !Cardinality.allowsMany(cardinality)) {
                    matchesSoFar = false;
                }
                if (!matchesSoFar) {
                    getNextOutputter().append(BooleanValue.FALSE);
                    // With early exit, upstream stops sending events, and the closed flag keeps
                    // close() from closing downstream again.
                    if (watchManager.allowsEarlyExit()) {
                        closed = true;
                        getNextOutputter().close();
                        getTerminator().terminate();
                    }
                }
            }
        }

        /**
         * Close the output
         *
         * @throws XPathException if any failure occurs
         */
        @Override
        public void close() throws XPathException {
            if (matchesSoFar) {
                // An empty input (count 0) passes every item-type check, so only the cardinality
                // decides the result: false if zero items are not allowed, true otherwise.
                if (count == 0 && !Cardinality.allowsZero(cardinality)) {
                    matchesSoFar = false;
                }
                getNextOutputter().append(BooleanValue.get(matchesSoFar));
            }
            // When a mismatch was already emitted, close() sends no second boolean and only closes
            // downstream if early exit did not.
            if (!closed) {
                getNextOutputter().close();
            }
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // A document node is tested as one item; everything inside it arrives at level 1 or
            // deeper and is not tested.
            if (level == 0) {
                // not entirely satisfactory, generating a synthetic document node
                // for the sake of a document-node() test
                Orphan orphan = new Orphan(getConfiguration());
                orphan.setNodeKind(Type.DOCUMENT);
                this.append(orphan);
            }
            level++;
        }

        @Override
        public void endDocument() throws XPathException {
            level--;
        }

        @Override
        public void startElement(NodeName elemName,
                                 SchemaType type,
                                 Location location,
                                 int properties)
                throws XPathException {
            // The synthetic element carries only the name and type annotation, with an empty
            // string value, because its content has not been read yet.
            if (level == 0 && matchesSoFar) {
                // not entirely satisfactory, generating a synthetic element
                // for the sake of a element(E) or element(*) test
                Orphan orphan = new Orphan(getConfiguration());
                orphan.setNodeKind(Type.ELEMENT);
                orphan.setNodeName(elemName);
                orphan.setTypeAnnotation(type);
                orphan.setStringValue(EmptyUnicodeString.getInstance());
                this.append(orphan);
            }
            level++;
        }

        @Override
        public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
            // Namespace, attribute, text, processing-instruction and comment events go to the
            // superclass only at top level; inside a document or element they belong to the
            // synthetic node already tested.
            if (level == 0) {
                super.namespace(prefix, namespaceUri, properties);
            }
        }

        @Override
        public void attribute(NodeName attName,
                              SimpleType typeCode,
                              String value,
                              Location location,
                              int properties) throws XPathException {
            if (level == 0) {
                super.attribute(attName, typeCode, value, location, properties);
            }
        }

        @Override
        public void endElement()
                throws XPathException {
            level--;
        }

        @Override
        public void characters(UnicodeString chars, Location location, int properties)
                throws XPathException {
            if (level == 0) {
                super.characters(chars, location, properties);
            }
        }

        @Override
        public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
            if (level == 0) {
                super.processingInstruction(name, data, location, properties);
            }
        }

        @Override
        public void comment(UnicodeString content, Location location, int properties)
                throws XPathException {
            if (level == 0) {
                super.comment(content, location, properties);
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            // The attribute and namespace maps are not used, because the synthetic element needs
            // only its name and type.
            startElement(elemName, type, location, properties);
        }
    }

}
