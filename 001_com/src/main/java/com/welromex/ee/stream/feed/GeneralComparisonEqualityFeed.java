package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * ItemFeed that implements the general comparison operator "=" at runtime.
 * The pushed operand returns a sequence of atomic values.
 * We read the pulled operand and put the match keys of its values in lookup tables, one per primitive type,
 * converting untyped values to each of the types encountered. Equality can then be evaluated quickly.
 * Match keys are computed using the collator.
 */
public class GeneralComparisonEqualityFeed extends AtomicItemFeed {

    private WatchManager watchManager;

    private final StringCollator collator;

    /**
     * Lookup table used to store the atomic values from the pulled operand, having been converted to the same primitive
     * type as the pushed operand; the table is indexed first by the fingerprint of this primitive type,
     * and then by the XPath match key.
     */
    private IntHashMap<Set<AtomicMatchKey>> lookupTable;

    /**
     * Special list to accumulate untyped values, which may have to be converted to a variety of different types
     * depending on what turns up at run-time.
     */
    private List<StringValue> untypedValues;

    /**
     * Flag set when the result has been determined
     */
    private boolean done = false;

    /**
     * The operand that is pulled
     */
    private final Expression pullOperand;

    private final int implicitTimezone;

    private boolean closed;

    /**
     * Create a new GeneralComparisonEqualityFeed
     *
     * @param watchManager the WatchManager
     * @param expr         The expression
     * @param pushedArg    The number of the operand to be pushed: 0 or 1
     * @param result       the next feed
     * @param context      the dynamic evaluation context
     */

    public GeneralComparisonEqualityFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result, XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        // The expression is assumed to be a GeneralComparison; pushedArg 0 means the left operand
        // is streamed, so the right one is pulled, and vice versa.
        GeneralComparison gc = (GeneralComparison) getExpression();
        collator = gc.getStringCollator();
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        implicitTimezone = context.getImplicitTimezone();
    }

    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        done = false;
        lookupTable = null;
    }


    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            ConversionRules rules = context.getConfiguration().getConversionRules();

            AtomicValue next = (AtomicValue) item;

            // Match key of the streamed value, computed once with the comparison's collator and
            // implicit timezone so it is comparable with the stored keys.
            AtomicMatchKey k1 = next.getXPathMatchKey(collator, implicitTimezone);

            final BuiltInAtomicType matchType;
            // All numeric values share the double table so that, for example, integer 3 and double
            // 3.0e0 are looked up in the same set.
            if (next instanceof NumericValue) {
                matchType = BuiltInAtomicType.DOUBLE;
            } else {
                matchType = ((AtomicValue) item).getPrimitiveType();
            }

            // The pulled operand is read only on the first streamed item; later items reuse the
            // tables built here.
            if (lookupTable == null) {
                lookupTable = new IntHashMap<>(4);
                untypedValues = new ArrayList<>(4);
                Set<AtomicMatchKey> strings = new HashSet<>(10);
                // Fixed key for the table holding untyped values compared as strings; it always
                // exists, so the table is never empty once built.
                lookupTable.put(631, strings);
                Set<AtomicMatchKey> typed = null;
                // An untyped first item gets no typed table here; untyped values are probed
                // against every table instead.
                if (!next.isUntypedAtomic()) {
                    typed = new HashSet<>(10);
                    lookupTable.put(matchType.getFingerprint(), typed);
                }
                SequenceIterator comparand = pullOperand.iterate(context);
                AtomicValue val;
                while ((val = (AtomicValue) comparand.next()) != null) {
                    if (val.isUntypedAtomic()) {
                        untypedValues.add((StringValue) val);

                        strings.add(((StringValue) val).getXPathMatchKey(collator, implicitTimezone));
                        if (typed != null) {
                            // Each untyped pulled value is also converted to the streamed value's
                            // type; a failed conversion throws from Converter.convert.
                            AtomicValue cval = Converter.convert(val, matchType, rules);
                            typed.add(cval.getXPathMatchKey(collator, implicitTimezone));
                            if (matchType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                                strings.add(val.getXPathMatchKey(collator, implicitTimezone));
                            }
                        }

                    } else {
                        BuiltInAtomicType prim;
                        if (val instanceof NumericValue) {
                            prim = BuiltInAtomicType.DOUBLE;
                        } else {
                            prim = val.getPrimitiveType();
                        }

                        Set<AtomicMatchKey> keys = lookupTable.get(prim.getFingerprint());
                        if (keys == null) {
                            keys = new HashSet<>(10);
                            lookupTable.put(prim.getFingerprint(), keys);
                        }
                        keys.add(val.getXPathMatchKey(collator, implicitTimezone));
                    }
                }

                // Untyped values are converted into every table present after the scan, including
                // tables created by later typed values in the pulled sequence.
                for (StringValue untypedVal : untypedValues) {
                    IntIterator types = lookupTable.keyIterator();
                    while (types.hasNext()) {
                        int type = types.next();
                        Set<AtomicMatchKey> keys = lookupTable.get(type);
                        BuiltInAtomicType atomicType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        keys.add(Converter.convert(untypedVal, atomicType, rules).getXPathMatchKey(
                                collator, implicitTimezone));
                    }
                }

                // The strings table is always created first, so this empty-table test cannot be
                // true here; the pulled operand being empty is therefore not caught in this
                // branch.
                if (lookupTable.size() == 0 && untypedValues.isEmpty()) {
                    // special case - empty comparand
                    Outputter out = getNextOutputter();
                    done = true;
                    out.append(BooleanValue.FALSE);
                    lookupTable = null;
                    if (watchManager.allowsEarlyExit()) {
                        closed = true;
                        out.close();
                        getTerminator().terminate();
                    }
                }

            } else {
                // make sure there is a table for this type, including the converted untyped values
                Set<AtomicMatchKey> typed = lookupTable.get(matchType.getFingerprint());
                // A new primitive type appearing mid-stream gets a table built from the saved
                // untyped values, since typed pulled values of other types cannot equal it.
                if (typed == null) {
                    typed = new HashSet<>(10);
                    lookupTable.put(matchType.getFingerprint(), typed);
                    for (StringValue val : untypedValues) {
                        AtomicValue cval = Converter.convert(val, matchType, rules);
                        typed.add(cval.getXPathMatchKey(collator, implicitTimezone));
                    }
                }
            }


            // probe each of the tables (vertically) for each type of value (horizontally)

            Set<AtomicMatchKey> lookup = lookupTable.get(matchType.getFingerprint());

            // An untyped streamed value is converted to each table's type in turn and probed
            // there, stopping at the first hit.
            if (next.isUntypedAtomic()) {
                AtomicValue testValue;
                IntIterator types = lookupTable.keyIterator();
                while (types.hasNext() && !done) {
                    int t = types.next();
                    testValue = Converter.convert(next, (AtomicType) BuiltInType.getSchemaType(t), rules);
                    lookup = lookupTable.get(t);
                    if (lookup != null) {
                        testValue(lookup, testValue.getXPathMatchKey(collator, implicitTimezone));
                    }
                }
            } else {
                // check comparable

                IntIterator types = lookupTable.keyIterator();
                while (types.hasNext() && !done) {
                    int t = types.next();
                    // The strings table is skipped in the comparability check because untyped
                    // values can be compared with anything.
                    if (t != 631) {
                        BuiltInAtomicType u = (BuiltInAtomicType) BuiltInType.getSchemaType(t);
                        // Raises XPTY0004 if any pulled type cannot be compared with the streamed
                        // type, even when a match would otherwise be found.
                        if (matchType != u && !Type.isGuaranteedComparable(matchType, u, false)) {
                            throw new XPathException("Comparison between " +
                                    matchType.getDisplayName() + " and " +
                                    u.getDisplayName() + " is not allowed",
                                    "XPTY0004", getExpression().getLocation());

                        }
                    }
                }
                testValue(lookup, k1);
            }
        }
    }

    /**
     * A hit fixes the result as true; the tables are released at once because no further lookups
     * are needed.
     */
    private void testValue(Set<AtomicMatchKey> lookup, AtomicMatchKey k) throws XPathException {
        Outputter out = getNextOutputter();
        if (lookup.contains(k)) {
            done = true;
            out.append(BooleanValue.TRUE);
            lookupTable = null;
            if (watchManager.allowsEarlyExit()) {
                closed = true;
                out.close();
                getTerminator().terminate();
            }
        }
    }


    public void close() throws XPathException {
        // No match across the whole stream yields false.
        if (!done) {
            getNextOutputter().append(BooleanValue.FALSE);
        }
        // When early exit already closed the outputter, it is not closed a second time.
        if (!closed) {
            super.close();
            lookupTable = null;
        }
    }

}
