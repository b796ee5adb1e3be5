/*
 * Streams min() and max() over the atomized first argument, keeping only the current extreme
 * instead of the whole sequence. getFeedMaker returns this streamer for operand 0 and makeItemFeed
 * builds a MinimaxFeed for it. open resets the per-run state. append turns untyped values into
 * doubles, records whether a double, float or NaN was seen, rejects unordered types, and compares
 * each later value with the best so far using a comparer made on the second value. close applies
 * numeric promotion and the common supertype, then sends at most one item downstream. For max, the
 * comparer is wrapped in a descending one, so the same "less than" test keeps the largest value.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CollatingFunctionFree;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;

/**
 * A streamer class used for the functions min() and max().
 */

public class MinimaxStreamer extends StreamingAdjunct implements FeedMaker {

    public MinimaxStreamer() {}


    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only operand 0, the sequence being reduced, is handled by MinimaxFeed; any other
        // operand, such as the collation argument read in append, gets the default feed maker.
        return arg==0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Each call creates a new feed, so the running extreme and flags of one feed are never
        // seen by another.
        return new MinimaxFeed(getExpression(), out, context);
    }

    /**
     * Feed for the maximum or minimum values.
     */

    private static class MinimaxFeed extends AtomicItemFeed {

        /**
         * Holds the best value so far: the smallest for min(), or the first under the descending
         * comparer for max(). It is null until the first accepted value, and it stays null for
         * empty input.
         */
        private AtomicValue min;
        /**
         * Created lazily on the second accepted value, because a single value needs no comparison.
         * open does not reset it, so a reopened feed keeps using the first comparer.
         */
        private AtomicComparer atomicComparer;
        /**
         * The three flags drive the type adjustments in close: any NaN makes the result NaN, and
         * any double, or failing that any float, sets the result type.
         */
        private boolean foundDouble;
        private boolean foundFloat;
        private boolean foundNaN;
        /**
         * Running common supertype of all accepted values; close casts the result to it.
         */
        private AtomicType lowestCommonSuperType;
        private boolean ignoreNaN;

        public MinimaxFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            SystemFunctionCall call = (SystemFunctionCall)getExpression();
            SystemFunction fn = call.getTargetFunction();
            // Only a Minimax target can ask for NaN to be ignored; for the collation-taking
            // variant this is always false.
            ignoreNaN = fn instanceof Minimax && ((Minimax)call.getTargetFunction()).isIgnoreNaN();
            min = null;
            foundDouble = false;
            foundFloat = false;
            foundNaN = false;
            lowestCommonSuperType = null;
            // The downstream feed is opened now, but it receives its single item only in close.
            getResultFeed().open(terminator);
        }

        @Override
        public void append(Item item) throws XPathException {


            // After the first error, later items are ignored rather than compared.
            if (!hasFailed()) {

                // The cast depends on the input already being atomized by the AtomicItemFeed base.
                AtomicValue value = (AtomicValue) item;

                TypeHierarchy th = getContext().getConfiguration().getTypeHierarchy();

                // Untyped atomic values are compared as doubles. For example, untyped "3" becomes
                // 3.0e0, and foundDouble then forces the final result to xs:double.
                if (value.isUntypedAtomic()) {
                    try {
                        StringToDouble converter = getContext().getConfiguration().getConversionRules().getStringToDoubleConverter();
                        value = new DoubleValue(converter.stringToNumber(value.getUnicodeStringValue()));
                        foundDouble = true;
                    } catch (NumberFormatException e) {
                        // A string that cannot be read as a number raises FORG0001, and the item
                        // is dropped without changing the running state.
                        dynamicError(new XPathException("Failure converting " + Err.wrap(value.getUnicodeStringValue()) + " to a number")
                                .withErrorCode("FORG0001")
                                .withXPathContext(getContext()));
                        return;
                    }
                } else if (value instanceof DoubleValue) {
                    foundDouble = true;
                } else if (value instanceof FloatValue) {
                    foundFloat = true;
                }

                // NaN is checked before orderability, so NaN is either skipped or recorded and
                // still takes part in the comparisons below.
                if (value.isNaN()) {
                    if (ignoreNaN) {
                        return;
                    } else {
                        foundNaN = true;
                    }
                } else if (!value.getPrimitiveType().isOrdered(false)) {
                    XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type")
                            .withErrorCode("FORG0006")
                            .withXPathContext(getContext());
                    de.setIsTypeError(true);
                    dynamicError(de);
                    return;
                }

                // The first value needs no comparison; its type starts the running supertype.
                if (min == null) {
                    min = value;
                    lowestCommonSuperType = value.getItemType();
                } else {
                    if (atomicComparer == null) {
                        SystemFunctionCall call = (SystemFunctionCall) getExpression();
                        SystemFunction targetFunction = call.getTargetFunction();
                        boolean isMax = false;
                        if (targetFunction instanceof Minimax) {
                            atomicComparer = ((Minimax) targetFunction).getAtomicComparer(getContext());
                            isMax = targetFunction instanceof Minimax.Max;
                        } else {
                            // Non-Minimax targets take a collation as their last argument. The
                            // name is evaluated here and looked up in the configuration, and max
                            // is detected from the function's local name.
                            assert (targetFunction instanceof CollatingFunctionFree);
                            Expression collationArg = call.getArg(call.getArity()-1);
                            String collationName = collationArg.evaluateAsString(getContext()).toString();
                            StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                            if (collator == null) {
                                dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                            }
                            atomicComparer = new GenericAtomicComparer(collator, getContext());
                            isMax = targetFunction.getFunctionName().getLocalPart().equals("max");
                        }
                        // The descending wrapper flips the sign of each comparison, so the "< 0"
                        // test below keeps the larger value.
                        if (isMax) {
                            atomicComparer = new DescendingComparer(atomicComparer);
                        }
                    }

                    // Widens as values arrive. For example, xs:integer followed by xs:decimal
                    // gives xs:decimal, because integer derives from decimal.
                    lowestCommonSuperType = (AtomicType) Type.getCommonSuperType(lowestCommonSuperType, value.getItemType(), th);

                    try {
                        // Only strictly smaller values replace the current one, so on ties the
                        // earliest value is kept. For max(2, 5, 5), the first 5 is the result.
                        if (atomicComparer.compareAtomicValues(value, min)<0) {
                            min = value;
                        }
                    } catch (XPathException err) {
                        dynamicError(err);
                    } catch (ClassCastException err) {
                        // The comparer throws ClassCastException for values it cannot compare with
                        // each other, such as a string and a number; this becomes a FORG0006 type
                        // error.
                        XPathException de = new XPathException("Cannot compare " + min.getItemType() + " with " + value.getItemType())
                                .withErrorCode("FORG0006")
                                .withXPathContext(getContext());
                        de.setIsTypeError(true);
                        dynamicError(de);
                    }
                }
            }

        }

        @Override
        public void close() throws XPathException {
            if(!hasFailed()) {
                // For empty input, nothing is appended and only close is passed on, which gives
                // the empty sequence.
                if(min != null){
                    if (foundNaN) {
                        // A float NaN is used so that the double promotion below can still turn it
                        // into a double NaN when a double was seen.
                        min = FloatValue.NaN;
                    }
                    ConversionRules rules = getContext().getConfiguration().getConversionRules();
                    // Promotion trace: for min(1, 2.5e0), min ends as integer 1, foundDouble is
                    // set, and the result becomes 1.0e0. Double takes precedence over float.
                    if (foundDouble) {
                        if (!(min instanceof DoubleValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.DOUBLE, rules);
                        }
                    } else if (foundFloat) {
                        if (!(min instanceof FloatValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.FLOAT, rules);
                        }
                    }

                    if (lowestCommonSuperType != NumericType.getInstance()) {
                        // the min()/max() function cannot return a subtype
                        min = Converter.convert(min, lowestCommonSuperType, rules);
                    }

                    getNextOutputter().append(min);
                }
                getNextOutputter().close();
            }
        }
    }
}
