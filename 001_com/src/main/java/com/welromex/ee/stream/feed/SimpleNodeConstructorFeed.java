package com.welromex.ee.stream.feed;

import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.AbstractUniStringConsumer;
import net.sf.saxon.str.UniStringConsumer;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

/**
 * Feed for a simple node constructor (attribute, text, processing instruction or comment). Text without
 * disabled output escaping is written straight through; otherwise the content is buffered until close().
 */

public class SimpleNodeConstructorFeed extends ItemFeed {

    private UnicodeBuilder buffer;
    private final boolean disableOutputEscaping;
    private boolean isSimpleText;

    public SimpleNodeConstructorFeed(Expression expr, ItemFeed result, XPathContext context) {
        super(expr, result, context);
        buffer = new UnicodeBuilder();
        // Disabled output escaping can only come from a ValueOf instruction.
        disableOutputEscaping = expr instanceof ValueOf && ((ValueOf) expr).isDisableOutputEscaping();
        SimpleNodeConstructor constructor = (SimpleNodeConstructor) getExpression();
        int kind = constructor.getItemType().getPrimitiveType();
        // Text without disabled escaping needs no whole value, so it can be written as it arrives.
        // This flag is fixed here and never changes afterwards.
        if (kind == Type.TEXT && !disableOutputEscaping) {
            isSimpleText = true;
        }
    }

    /**
     * Process a new item: simple text is written directly, anything else is buffered.
     *
     * @param item the item to be appended
     */
    @Override
    public void append(Item item) throws XPathException {
        // Once the feed has failed, further items are dropped.
        if (!hasFailed()) {
            if (isSimpleText) {
                try {
                    getNextOutputter().characters(item.getUnicodeStringValue(), Loc.NONE, ReceiverOption.NONE);
                } catch (XPathException e) {
                    // Downstream errors are reported through dynamicError rather than propagated.
                    dynamicError(e);
                }
            } else {
                // Item string values are concatenated with no separator.
                buffer.accept(item.getUnicodeStringValue());
            }
        }
    }



    /**
     * Get an UnicodeStringReceiver for receiving the content of a text or comment node or of an attribute
     *
     * @param latent if true, we are creating a text or attribute node whose content is contained in a parent
     *               node, for example the text or attribute nodes of a document; if false, we are creating
     *               a freestanding node whose string value is a stand-alone string (such as a text node constructed
     *               using xsl:value-of)
     * @param loc    the location used when writing simple text
     * @return a StringReceiver to which the content is to be written.
     */

    @Override
    public UniStringConsumer getStringReceiver(boolean latent, Location loc) {
        // This follows the same split as append(): simple text bypasses the buffer, and every
        // other kind collects into it.
        if (isSimpleText) {
            return new AbstractUniStringConsumer() {
                @Override
                public UniStringConsumer accept(UnicodeString chars) throws XPathException {
                    try {
                        getNextOutputter().characters(chars, loc, ReceiverOption.NONE);
                    } catch (XPathException e) {
                        dynamicError(e);
                    }
                    return this;
                }
            };
        } else {
            return super.getStringReceiver(latent, loc);
        }
    }



    /**
     * Method called at the end of an expressionFeed, which is not necessarily the end of the ItemFeed
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if a downstream error occurs
     */

    @Override
    public void close() throws XPathException {
        // After a failure nothing is written and super.close() is not called.
        if (!hasFailed()) {
            SimpleNodeConstructor constructor = (SimpleNodeConstructor) getExpression();
            int kind = constructor.getItemType().getPrimitiveType();
            switch (kind) {
                case Type.ATTRIBUTE:
                    try {
                        // The name is evaluated only at close, and the complete buffered value is
                        // written as xs:untypedAtomic.
                        getNextOutputter().attribute(constructor.evaluateNodeName(getContext()), BuiltInAtomicType.UNTYPED_ATOMIC,
                                                     buffer.toString(), Loc.NONE, ReceiverOption.NONE);
                    } catch (XPathException e) {
                        dynamicError(e);
                    }
                    break;
                case Type.TEXT:
                    // Simple text was already written piece by piece, so it must not be written
                    // again here.
                    if (!isSimpleText) {
                        try {
                            int options = disableOutputEscaping ? ReceiverOption.DISABLE_ESCAPING : ReceiverOption.NONE;
                            getNextOutputter().characters(buffer.toUnicodeString(), Loc.NONE, options);
                        } catch (XPathException e) {
                            dynamicError(e);
                        }
                    }
                    break;
                case Type.PROCESSING_INSTRUCTION:
                    try {
                        // Only the local part of the evaluated name is used as the processing
                        // instruction target.
                        getNextOutputter().processingInstruction(constructor.evaluateNodeName(getContext()).getLocalPart(),
                                                                 buffer.toUnicodeString(), Loc.NONE, ReceiverOption.NONE);
                    } catch (XPathException e) {
                        dynamicError(e);
                    }
                    break;
                case Type.COMMENT:
                    try {
                        getNextOutputter().comment(buffer.toUnicodeString(), Loc.NONE, ReceiverOption.NONE);
                    } catch (XPathException e) {
                        dynamicError(e);
                    }
                    break;
                default:
                    // Any other kind is an internal inconsistency, so it is thrown directly rather
                    // than reported through dynamicError.
                    throw new IllegalArgumentException("Unknown node kind " + kind);
            }
            // Clearing the buffer means a later round of items after this close starts from empty
            // content.
            buffer.clear();
            super.close();
        }
    }

}
