/*
 * Evaluates <, >, <= or >= between a streamed operand and a pulled operand and writes a single
 * boolean. On the first streamed item, the pulled operand is read fully into a list while its
 * numeric minimum and maximum are tracked; untyped values that parse as numbers count toward
 * these. A numeric streamed value needs one comparison: against the minimum for > and >=, or
 * against the maximum for < and <=. Other streamed values are compared with every pulled value.
 * The first success writes true, an empty pulled operand writes false at once, and close writes
 * false if nothing was decided. With early exit allowed, a decided result also closes the output
 * and terminates.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.NumericComparer;
import net.sf.saxon.expr.sort.NumericComparer11;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringToDouble11;
import net.sf.saxon.value.Whitespace;

/**
 * ItemFeed that implements the general comparison operators "&lt;","&gt;","&lt;=", and "&gt;="
 * at runtime, using the minimum and maximum of the numeric pulled values where possible.
 */
public class GeneralComparisonMinimaxFeed extends AtomicItemFeed {

    private WatchManager watchManager;
    
    /**
     * Used only for non-numeric streamed values; the numeric path uses a local NumericComparer11
     * instead.
     */
    private AtomicComparer comparer;

    /**
     * List of the values of the pulled operand
     */
    private List<AtomicValue> unstreamedValues;

    /**
     * Smallest numeric pulled value, or null when no pulled value is numeric. It is set while the
     * pulled operand is read.
     */
    private NumericValue minUnstreamedNumeric;


    private NumericValue maxUnstreamedNumeric;


    /**
     * The operator
     */
    private int operator;

    /**
     * Applied to comparer results in the non-numeric path. It is built from the operator after any
     * inversion.
     */
    private Predicate<Integer> predicate;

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
     * Create a new GeneralComparisonMinimaxFeed
     *
     * @param expr      The expression
     * @param pushedArg The number of the operand to be pushed: 0 or 1
     * @param result    the next feed
     * @param context   the dynamic evaluation context
     */

    public GeneralComparisonMinimaxFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result,
                                        XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        GeneralComparison gc = (GeneralComparison) getExpression();
        comparer = gc.getAtomicComparer();
        operator = gc.getSingletonOperator();
        // When the right-hand operand is streamed, the operator is inverted so every comparison
        // reads streamed-first; for example, a < b with b streamed becomes b > a.
        if (pushedArg == 1) {
            operator = Token.inverse(operator);
        }
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        // Any operator other than the four handled by makeTest raises IllegalArgumentException
        // here, at construction time.
        predicate = makeTest(operator);
    }

    /**
     * The operator codes are mapped to tests on a comparison result, for example a result of 1
     * passes the test for Token.FGT but fails that for Token.FLT.
     */
    private static Predicate<Integer> makeTest(int operator) {
        switch (operator) {
            case Token.FGT:
                return i -> i > 0;
            case Token.FLT:
                return i -> i < 0;
            case Token.FGE:
                return i -> i >= 0;
            case Token.FLE:
                return i -> i <= 0;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        done = false;
    }

    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();

            // The pulled operand is evaluated lazily, once, until close resets this list to null.
            if (unstreamedValues == null) {
                unstreamedValues = new ArrayList<>();
                SequenceIterator unstreamed = pullOperand.iterate(context);
                Item it;
                while ((it = unstreamed.next()) != null) {
                    AtomicValue val = (AtomicValue) it;
                    unstreamedValues.add(val);
                    if (val.isUntypedAtomic()) {
                        String str = Whitespace.trim(val.getStringValue());
                        // Only strings made of signs, digits, dots and exponent letters are tried
                        // as numbers. The list keeps the original untyped value, because it was
                        // added before this replacement.
                        if (str.matches("^[-+0-9\\.eE]*$")) {
                            NumericValue nv = NumericValue.parseNumber(str);
                            // A NaN result leaves the value untyped, so it takes no part in the
                            // bounds.
                            if (!nv.isNaN()) {
                                val = nv;
                            }
                        }
                    }
                    if (val instanceof NumericValue) {
                        // The first numeric value seeds both bounds; for example, pulled values
                        // "3", 7 and 1 end with a minimum of 1 and a maximum of 7.
                        if (minUnstreamedNumeric == null) {
                            minUnstreamedNumeric = (NumericValue)val;
                            maxUnstreamedNumeric = (NumericValue)val;
                        } else {
                            NumericComparer comp = NumericComparer11.getInstance();
                            if (comp.compareAtomicValues(val, minUnstreamedNumeric) < 0) {
                                minUnstreamedNumeric = (NumericValue) val;
                            }
                            if (comp.compareAtomicValues(val, maxUnstreamedNumeric) > 0) {
                                maxUnstreamedNumeric = (NumericValue) val;
                            }
                        }
                    }
                }

                // An empty pulled operand makes the result false whatever is streamed.
                if (unstreamedValues.isEmpty()) {
                    reportDone(false);
                    return;
                }
            }

            AtomicValue streamedVal = (AtomicValue)item;
            // An untyped streamed value becomes a double only when some pulled value is numeric,
            // so that it can be checked against the bounds.
            if (streamedVal.isUntypedAtomic() && minUnstreamedNumeric != null) {
                streamedVal = new DoubleValue(StringToDouble11.getInstance().stringToNumber(streamedVal.getUnicodeStringValue()));
            }
            if (streamedVal instanceof NumericValue) {
                NumericComparer comparer = NumericComparer11.getInstance();
                switch (operator) {
                    case Token.FGT:
                        // Beating the smallest pulled number is enough; for example, streamed 5
                        // against pulled 3 and 9 compares 5 with 3 and succeeds.
                        if (comparer.compareAtomicValues(streamedVal, minUnstreamedNumeric) > 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case Token.FLT:
                        // For example, streamed 5 against pulled 3 and 9 compares 5 with the
                        // maximum 9 and succeeds.
                        if (comparer.compareAtomicValues(streamedVal, maxUnstreamedNumeric) < 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case Token.FGE:
                        if (comparer.compareAtomicValues(streamedVal, minUnstreamedNumeric) >= 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case Token.FLE:
                        if (comparer.compareAtomicValues(streamedVal, maxUnstreamedNumeric) <= 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            } else {
                // Each stored pulled value is compared in turn, stopping at the first one the
                // predicate accepts.
                for (AtomicValue unstreamedVal : unstreamedValues) {
                    int comp = comparer.compareAtomicValues(streamedVal, unstreamedVal);
                    if (predicate.test(comp)) {
                        reportDone(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Setting done makes later appends no-ops and stops close from writing a second boolean.
     */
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

    /**
     * False is written when no item decided the result, including when nothing was streamed. State
     * is cleared only if early exit has not already closed the output.
     */
    public void close() throws XPathException {
        if (!done) {
            getNextOutputter().append(BooleanValue.FALSE);
        }
        if (!closed) {
            super.close();
            unstreamedValues = null;
            minUnstreamedNumeric = null;
            maxUnstreamedNumeric = null;
            done = false;
        }
    }
}
