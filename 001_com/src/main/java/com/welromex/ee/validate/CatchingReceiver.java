/*
 * Wraps the next receiver so that each event call catches an XPathException from downstream,
 * reports it to the ErrorReporter as an XmlProcessingException, and sets the failed flag. After
 * the first failure every later event, including close(), is dropped without being forwarded, so
 * at most one error is reported per instance and callers never see a checked exception from these
 * methods. The flag is only ever set, never cleared, so one instance serves one event stream.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.SchemaType;

/**
 * A ProxyReceiver that converts exceptions into calls on the ErrorReporter
 */
public class CatchingReceiver extends ProxyReceiver {

    /**
     * Receives each caught failure; fixed at construction and used by every override.
     */
    private final ErrorReporter listener;
    /**
     * Checked before every forward; for example, if startElement fails, the matching endElement,
     * endDocument and close calls are all skipped, so downstream never sees an unbalanced tail
     * after the error.
     */
    private boolean failed = false;

    public CatchingReceiver(Receiver next, ErrorReporter listener) {
        super(next);
        this.listener = listener;
    }


    /**
     * Every override below follows this same guard, forward, catch and report pattern; a new event
     * method added here needs the same shape or it would bypass the failed check.
     */
    @Override
    public void open() {
        if (!failed) {
            try {
                super.open();
            } catch (XPathException err) {
                // The flag is set before reporting, so even if the reporter throws an unchecked
                // exception, later events are still suppressed.
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }

    }

    @Override
    public void close() {
        if (!failed) {
            try {
                super.close();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void startDocument(int properties) {
        if (!failed) {
            try {
                super.startDocument(properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void endDocument() {
        if (!failed) {
            try {
                super.endDocument();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    /**
     * A failure here leaves the element open downstream; the suppressed endElement is intended,
     * since no further events reach the next receiver.
     */
    @Override
    public void startElement(/*@NotNull*/ NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) {
        if (!failed) {
            try {
                super.startElement(elemName, type, attributes, namespaces, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void endElement() {
        if (!failed) {
            try {
                super.endElement();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void characters(/*@NotNull*/ UnicodeString chars, Location locationId, int properties) {
        if (!failed) {
            try {
                super.characters(chars, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void processingInstruction(String target, /*@NotNull*/ UnicodeString data, Location locationId, int properties) {
        if (!failed) {
            try {
                super.processingInstruction(target, data, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    @Override
    public void comment(/*@NotNull*/ UnicodeString chars, Location locationId, int properties) {
        if (!failed) {
            try {
                super.comment(chars, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    /**
     * The item is forwarded unchanged, even when it is null, so any null handling is left to the
     * next receiver.
     */
    @Override
    public void append(/*@Nullable*/ Item item,
                       /*@NotNull*/ Location locationId, int copyNamespaces) {
        if (!failed) {
            try {
                super.append(item, locationId, copyNamespaces);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

}
