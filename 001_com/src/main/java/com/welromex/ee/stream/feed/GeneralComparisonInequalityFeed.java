package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * ItemFeed that implements the general comparison operator "!=" at runtime.
 * The result is true as soon as a streamed value is found that differs from one of the
 * values of the pulled operand.
 */
public class GeneralComparisonInequalityFeed extends AtomicItemFeed {

    private WatchManager watchManager;

    private final StringCollator collator;

    /**
     * The match key of the first streamed value
     */
    private AtomicMatchKey firstStreamed = null;

    /**
     * The first streamed value, if it is of type untypedAtomic
     */
    private StringValue firstUntypedStreamed = null;

    /**
     * Flag set when the result has been determined
     */
    private boolean done = false;

    /**
     * Flag set when the output has been closed
     */

    private boolean closed = false;

    /**
     * The operand that is pulled
     */
    private final Expression pullOperand;

    /**
     * The value of the implicit timezone, used when computing match keys
     */
    private final int implicitTimezone;

    /**
     * Create a new GeneralComparisonInequalityFeed
     *
     * @param expr      The expression
     * @param pushedArg The number of the operand to be pushed: 0 or 1
     * @param result    the next feed
     * @param context   the dynamic evaluation context
     */

    public GeneralComparisonInequalityFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result,
                                           XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        GeneralComparison gc = (GeneralComparison) getExpression();
        collator = gc.getStringCollator();
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        implicitTimezone = context.getImplicitTimezone();
    }

    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        done = false;
        firstStreamed = null;
        firstUntypedStreamed = null;
    }

    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            ConversionRules rules = context.getConfiguration().getConversionRules();

            AtomicValue next = (AtomicValue) item;

            AtomicMatchKey ks1 = next.getXPathMatchKey(collator, implicitTimezone);

            final BuiltInAtomicType matchType;
            if (next instanceof NumericValue) {
                matchType = BuiltInAtomicType.DOUBLE;
            } else {
                matchType = ((AtomicValue) item).getPrimitiveType();
            }

            // Only the first streamed value is checked against the pulled operand; later values
            // need only differ from the first, since if all pulled values equal the first, any
            // differing streamed value also differs from them.
            if (firstStreamed == null) {
                // remember the streamed value
                firstStreamed = ks1;
                if (next.isUntypedAtomic()) {
                    firstUntypedStreamed = (StringValue) next;
                }
                // read through the pulled values and check whether any of them differs from firstStreamed

                SequenceIterator comparand = pullOperand.iterate(context);
                boolean existsUnstreamed = false;
                AtomicValue val;
                while ((val = (AtomicValue) comparand.next()) != null) {
                    existsUnstreamed = true;
                    // Every pulled value is checked for comparability with the streamed type,
                    // raising XPTY0004 on a mismatch.
                    if (!Type.isGenerallyComparable(matchType, val.getPrimitiveType(), false)) {
                        throw new XPathException("Comparison between " + matchType + " and " + val.getPrimitiveType() +
                                                         " is not allowed", "XPTY0004", getExpression().getLocation());
                    }

                    if (val.isUntypedAtomic()) {
                        // An untyped pulled value is converted to the streamed value's type before
                        // its key is compared.
                        AtomicValue cval = Converter.convert(val, matchType, rules);
                        AtomicMatchKey ku1 = cval.getXPathMatchKey(collator, implicitTimezone);
                        if (!ku1.equals(ks1)) {
                            reportDone(true);
                            break;
                        }
                    } else {
                        AtomicMatchKey ku2 = val.getXPathMatchKey(collator, implicitTimezone);
                        if (firstUntypedStreamed == null && !ks1.equals(ku2)) {
                            reportDone(true);
                            break;
                        } else if (firstUntypedStreamed != null) {
                            AtomicValue cval = Converter.convert(firstUntypedStreamed,
                                    val instanceof NumericValue ? BuiltInAtomicType.DOUBLE : val.getPrimitiveType(), rules);
                            AtomicMatchKey ks2 = cval.getXPathMatchKey(collator, implicitTimezone);
                            if (!ku2.equals(ks2)) {
                                reportDone(true);
                                break;
                            }
                        }
                    }
                }
                // An empty pulled operand makes the result false straight away, whatever is
                // streamed.
                if (!existsUnstreamed) {
                    reportDone(false);
                }

            } else if (!ks1.equals(firstStreamed)) {
                reportDone(true);
            }
        }
    }

    private void reportDone(boolean result) throws XPathException {
        Outputter out = getNextOutputter();
        done = true;
        out.append(BooleanValue.get(result));
        if (watchManager.allowsEarlyExit()) {
            closed = true;
            out.close();
            getTerminator().terminate();
        }
    }

    public void close() throws XPathException {
        // Reaching the end without any differing pair yields false.
        if (!done) {
            getNextOutputter().append(BooleanValue.FALSE);
        }
        if (!closed) {
            super.close();
            firstStreamed = null;
            firstUntypedStreamed = null;
        }
    }

}
