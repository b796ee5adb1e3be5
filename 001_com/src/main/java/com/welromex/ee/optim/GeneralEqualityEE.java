package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.functions.InsertBefore;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.TwoItemIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Subclass of GeneralComparison for the '=' operator. The difference between this class and
 * the general case is that two sequences of atomic values are compared using a hash join.
 */
public class GeneralEqualityEE extends GeneralComparison {

    public GeneralEqualityEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    /**
     * Optimize the expression. Where one operand is a multi-valued variable reference and the other
     * does not depend on the focus, the comparison is rewritten as exists(filter).
     *
     * @param visitor           provides access to supporting functions
     * @param contextItemType   the type of the context item at the point where the expression
     *                          is invoked.
     */
    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType)
            throws XPathException {

        // The parent check stops the rewrite from recursing. The predicate it builds is itself a
        // GeneralEqualityEE whose parent is a FilterExpression.
        if (singletonOperator == Token.FEQ && !(getParentExpression() instanceof FilterExpression)) {

            // rewrite $v = expression as exists($v[. = expression])

            Expression lhs = getLhsExpression();
            Expression rhs = getRhsExpression();
            // The left operand is tried as the variable first, then the operands are swapped.
            Expression e2 = tryIndexedComparison(lhs, rhs);

            if (e2 != null) {
                // The replacement is newly built, so it must be type-checked before being
                // optimized.
                return e2.typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            }
            e2 = tryIndexedComparison(rhs, lhs);
            if (e2 != null) {
                return e2.typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            }
        }
        return super.optimize(visitor, contextItemType);
    }

    private Expression tryIndexedComparison(Expression lhs, Expression rhs) {
        // The right operand becomes a predicate evaluated with each item of the variable as
        // context item. A focus-dependent right operand would change meaning, so it is excluded.
        if (lhs instanceof VariableReference && Cardinality.allowsMany(lhs.getCardinality())
                && (rhs.getDependencies() & (StaticProperty.DEPENDS_ON_CONTEXT_ITEM |
                StaticProperty.DEPENDS_ON_FOCUS | StaticProperty.DEPENDS_ON_POSITION
                | StaticProperty.DEPENDS_ON_LAST)) == 0) {
            // For example, $v = f() becomes exists($v[. = f()]).
            Expression predicate = new GeneralEqualityEE(new ContextItemExpression(), Token.EQUALS, rhs);
            Expression filterExp = new FilterExpression(lhs, predicate);
            return SystemFunction.makeCall("exists", getRetainedStaticContext(), filterExp);
        }
        return null;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // State derived during analysis is carried over so the copy compares exactly as the
        // original does.
        GeneralEqualityEE gc = new GeneralEqualityEE(getLhsExpression().copy(rebindings), operator,
                                                     getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, gc);
        gc.setRetainedStaticContext(getRetainedStaticContext());
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        gc.runtimeCheckNeeded = runtimeCheckNeeded;
        gc.comparisonCardinality = comparisonCardinality;
        return gc;
    }

    /**
     * Determine the effective boolean value of the expression, using the elaborator.
     *
     * @param c The XPath dynamic context, supplied for the evaluation
     * @return a boolean representing the value of the expression
     * @throws XPathException if a dynamic error occurs in evaluation
     */

    @Override
    public boolean effectiveBooleanValue(XPathContext c) throws XPathException {
        // Evaluation goes through the elaborator returned by getElaborator, so the hash-join path
        // applies here too.
        return makeElaborator().elaborateForBoolean().eval(c);
    }

    private static SequenceIterator prependTwo(Item stored0, Item stored1, SequenceIterator remainder) {
        // Position 1 puts the two already-read items back in front of the rest, so the hash join
        // sees each sequence complete and in order.
        return new InsertBefore.InsertIterator(remainder, new TwoItemIterator(stored0, stored1), 1);
    }

    /**
     * Get a GeneralComparison that compares the same operands but with the operators reversed,
     * (suitable for inverting the order of the operands)
     */
    @Override
    protected GeneralComparison getInverseComparison() {
        // Operands are swapped and the operator is inverted, so the result keeps the same meaning.
        GeneralEqualityEE gc = new GeneralEqualityEE(getRhsExpression(), Token.inverse(operator), getLhsExpression());
        gc.setRetainedStaticContext(getRetainedStaticContext());
        return gc;
    }

    /**
     * Get the name used to identify this kind of expression.
     */

    @Override
    protected String tag() {
        return "gcEE";
    }

    @Override
    public Elaborator getElaborator() {
        return new GeneralEqualityElaboratorEE();
    }

    public static class GeneralEqualityElaboratorEE extends GeneralComparisonElaborator {

        /**
         * At most two items are peeked from each side to choose a strategy. An empty side gives
         * false, a match on the first pair gives true, a single item on either side gives a linear
         * scan, and otherwise a hash join is used.
         */
        @Override
        public boolean evaluateManyToMany(SequenceIterator lhsIter, SequenceIterator rhsIter,
                                          int singletonOperator, AtomicComparer comparer, boolean runTimeCheckNeeded,
                                          RetainedStaticContext staticContext, Location loc, XPathContext context)
                throws XPathException {

            // Compare each item in one sequence with each item in the other

            Item lhsFirstItem = lhsIter.next();
            // An empty left side returns false without reading the right side.
            if (lhsFirstItem == null) {
                return false;
            }
            Item rhsFirstItem = rhsIter.next();
            if (rhsFirstItem == null) {
                lhsIter.close();
                return false;
            }
            // we have two non-null items; compare them before looking for further items

            if (compareOneToOne((AtomicValue) lhsFirstItem, (AtomicValue) rhsFirstItem, comparer, runTimeCheckNeeded,
                                loc, staticContext, context)) {
                lhsIter.close();
                rhsIter.close();
                return true;
            }
            // The first pair is compared before more items are read, so an early match avoids
            // further reads.
            Item rhsSecondItem = rhsIter.next();
            if (rhsSecondItem == null) {
                // we have a single value comparison on the RHS, but a multi-value one on the LHS
                return compareManyToOne(lhsIter, (AtomicValue) rhsFirstItem, comparer, runTimeCheckNeeded, loc,
                                        staticContext, context);
            }

            Item lhsSecondItem = lhsIter.next();
            // The left side has exactly one item, which has been compared with rhsFirstItem only.
            if (lhsSecondItem == null) {
                // We have a single value on the LHS but multiple values on the RHS.
                // Start by comparing the two items we have already peeked. If that fails, continue using
                // compareOneToMany with the rest of the RHS.
                if (compareOneToOne((AtomicValue) lhsFirstItem, (AtomicValue) rhsSecondItem, comparer, runTimeCheckNeeded,
                                    loc, staticContext, context)) {
                    lhsIter.close();
                    rhsIter.close();
                    return true;
                } else {
                    return compareOneToMany((AtomicValue) lhsFirstItem, rhsIter, comparer, runTimeCheckNeeded, loc,
                                            staticContext, context);
                }
            }

            // both operands have at least two items: use a hash join
            return hashJoin(prependTwo(lhsFirstItem, lhsSecondItem, lhsIter),
                            prependTwo(rhsFirstItem, rhsSecondItem, rhsIter),
                            staticContext, context, comparer, loc);
        }

        private boolean compareOneToOne(AtomicValue lhsValue, AtomicValue rhsValue,
                                        AtomicComparer comparer, boolean needsRunTimeCheck,
                                        Location loc, RetainedStaticContext staticContext,
                                        XPathContext context) throws XPathException {
            // The runtime check is done only when static analysis could not prove the types
            // comparable.
            if (needsRunTimeCheck &&
                    !UType.isGenerallyComparable(lhsValue.getUType(), rhsValue.getUType())) {
                throw new XPathException("Cannot compare " +
                                                 Type.displayTypeName(lhsValue) + " to " +
                                                 Type.displayTypeName(rhsValue))
                        .withErrorCode("XPTY0004")
                        .withLocation(loc)
                        .asTypeError();
            }

            // The comparer is bound to the dynamic context so that, for example, the implicit
            // timezone applies.
            return GeneralComparison.compare(lhsValue, Token.FEQ, rhsValue, comparer.provideContext(context), false,
                                             context, staticContext);
        }

        private boolean compareManyToOne(SequenceIterator lhsIter, AtomicValue rhsValue,
                                         AtomicComparer comparer, boolean needsRunTimeCheck, Location loc,
                                         RetainedStaticContext staticContext,
                                         XPathContext context) throws XPathException {
            AtomicValue lhsValue;
            // On false the iterator has been read to its end, so only the early exit closes it.
            while ((lhsValue = (AtomicValue) lhsIter.next()) != null) {
                if (compareOneToOne(
                        lhsValue, rhsValue, comparer, needsRunTimeCheck, loc, staticContext, context)) {
                    lhsIter.close();
                    return true;
                }
            }
            return false;
        }

        private boolean compareOneToMany(AtomicValue lhsValue, SequenceIterator rhsIter,
                                         AtomicComparer comparer, boolean needsRunTimeCheck, Location loc,
                                         RetainedStaticContext staticContext,
                                         XPathContext context) throws XPathException {
            AtomicValue rhsValue;
            while ((rhsValue = (AtomicValue)rhsIter.next()) != null) {
                if (compareOneToOne(lhsValue, rhsValue, comparer, needsRunTimeCheck, loc, staticContext, context)) {
                    rhsIter.close();
                    return true;
                }
            }
            return false;
        }

        /**
         * Items are read alternately from both sequences. Values of the chosen hashable type are
         * probed against the other side's hash set and then added to their own. Other values are
         * kept as strays and compared one by one with later items from the other side. The first
         * match returns true.
         */
        private boolean hashJoin(SequenceIterator iter0, SequenceIterator iter1,
                                 RetainedStaticContext staticContext, XPathContext context,
                                 AtomicComparer comparer, Location loc) throws XPathException {
            AtomicValue first0 = (AtomicValue) iter0.next();
            if (first0 == null) {
                iter1.close();
                return false;
            }
            AtomicValue first1 = (AtomicValue) iter1.next();
            if (first1 == null) {
                iter0.close();
                return false;
            }
            // make an atomic comparer that supplies the current implicit timezone
            ConversionRules rules = context.getConfiguration().getConversionRules();
            final AtomicComparer boundComparer = comparer.provideContext(context);

            UType u0 = first0.getItemType().getUType();
            // All numeric types are collapsed so that, for example, an xs:integer and an xs:double
            // share one hash table.
            if (UType.NUMERIC.subsumes(u0)) {
                u0 = UType.NUMERIC; // to ensure that types are treated as equal
            }
            UType u1 = first1.getItemType().getUType();
            if (UType.NUMERIC.subsumes(u1)) {
                u1 = UType.NUMERIC;
            }
            // The hashable type is fixed from the first items only. If the first left item is
            // untypedAtomic, the right item's type is used. For example, untypedAtomic against
            // xs:integer gives NUMERIC.
            UType hashableType;
            if (u0.equals(u1)) {
                hashableType = u0;
            } else if (u0.equals(UType.UNTYPED_ATOMIC)) {
                hashableType = u1;
            } else {
                hashableType = u0;
            }
            StringConverter untypedConverter;
            // Under NUMERIC, untypedAtomic values are converted as doubles.
            if (hashableType.equals(UType.NUMERIC)) {
                untypedConverter = rules.getStringToDoubleConverter();
            } else {
                untypedConverter =
                        ((BuiltInAtomicType) hashableType.toItemType()).getStringConverter(rules);
            }

            // Now we take an iterator over each operand and build a hash index for the two operands

            final StringCollator collator = comparer.getCollator();
            int implicitTimezone = context.getImplicitTimezone();
            // map0 is created eagerly because the right-side probe uses it unconditionally. map1
            // is created on first use.
            HashSet<AtomicMatchKey> map0 = new HashSet<>(20);
            HashSet<AtomicMatchKey> map1 = null;
            List<AtomicValue> strays0 = null;
            List<AtomicValue> strays1 = null;

            boolean exhausted0 = false;
            boolean exhausted1 = false;
            // Alternating lets a match near the start of either sequence end the loop before the
            // other sequence is fully read.
            do {
                     if (!exhausted0) {
                         // we process alternate items from each sequence
                         // first get an item from the first sequence

                         UType u0Dynamic = u0;
                         AtomicValue av0Dynamic = first0;
                         // An untypedAtomic value is converted to the hashable type so that it can
                         // be hashed. A failed conversion raises FORG0001.
                         if (u0Dynamic == UType.UNTYPED_ATOMIC && hashableType != UType.UNTYPED_ATOMIC) {
                             u0Dynamic = hashableType;

                             ConversionResult result =
                                     untypedConverter.convertString(av0Dynamic.getUnicodeStringValue());
                             if (result instanceof ValidationFailure) {
                                 String message = "Failure converting untypedAtomic value to " + hashableType +
                                         " during comparison operation. " +
                                         ((ValidationFailure) result).getMessage();
                                 XPathException e = new XPathException(message, "FORG0001", context)
                                         .withLocation(loc);
                                 throw e;
                             }
                             av0Dynamic = (AtomicValue) result;
                         }
                         if (u0Dynamic == hashableType) {
                             // If the type of this value matches others, compile a match key

                             AtomicMatchKey mk0 = av0Dynamic.getXPathMatchKey(collator, implicitTimezone);
                             // The probe happens before insertion, so a value is matched only
                             // against the other sequence.
                             if (map1 != null && map1.contains(mk0)) {
                                 iter0.close();
                                 iter1.close();
                                 return true;
                             }
                             // we need to fill a hash index for both iterators, but once we've finished
                             // one, we no longer need to fill the hash table, so no point adding entries to it
                             if (!exhausted1) {
                                 map0.add(mk0);
                             }
                         } else if (hashableType != UType.UNTYPED_ATOMIC) {
                             // reject a value that cannot be compared with values of the hashed type
                             if (!UType.isPossiblyComparable(u0Dynamic, hashableType, false)) {
                                 String message = "Cannot compare " + u0Dynamic + " to " + hashableType;
                                 XPathException e = new XPathException(message, "XPTY0004", context)
                                         .withLocation(loc);
                                 throw e;
                             }
                         }

                         // u0 is the unconverted type, so untypedAtomic and other non-hashable
                         // values are compared against the right side's strays using the original
                         // value.
                         if ((u0 != hashableType || u0 == UType.UNTYPED_ATOMIC) && strays1 != null) {
                             // if this value cannot be matched in the hash table, compare it individually

                             for (AtomicValue item : strays1) {
                                 // An untypedAtomic value hashed as untypedAtomic has already been
                                 // matched against the other side's untypedAtomic values.
                                 if (u0 == hashableType && item.getUType() == UType.UNTYPED_ATOMIC) {
                                     continue;
                                 }
                                 // Comparison errors are rethrown as FORG0001 when one side is
                                 // untypedAtomic, otherwise as XPTY0004.
                                 try {
                                     if (GeneralComparison.compare(first0, Token.FEQ, item, boundComparer,
                                                 false, context, staticContext)) {
                                         return true;
                                     }
                                 } catch (XPathException e) {
                                     BuiltInAtomicType prim0 = first0.getPrimitiveType();
                                     BuiltInAtomicType prim1 = item.getPrimitiveType();
                                     XPathException err;
                                     if (prim0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                         err = new XPathException(
                                                 "Cannot convert untypedAtomic value to type of second operand (" +
                                                 prim1 + ")").withErrorCode("FORG0001");
                                     } else if (prim1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                         err = new XPathException(
                                                 "Cannot convert untypedAtomic value to type of first operand (" +
                                                 prim0 + ")").withErrorCode("FORG0001");
                                     } else {
                                         err = new XPathException(
                                                 "Cannot compare " + prim0 + " to " + prim1).withErrorCode("XPTY0004");
                                     }
                                     throw err.withXPathContext(context).withLocation(loc);
                                 }
                             }
                         }
                         // untypedAtomic values are always kept as strays, because comparing them
                         // with a value of another type converts to that other type, which the
                         // hash keys do not capture.
                         if (u0 != hashableType || u0 == UType.UNTYPED_ATOMIC) {
                             // Strays are only needed while the other sequence can still supply
                             // items to compare.
                             if (!exhausted1) {
                                 if (strays0 == null) {
                                     strays0 = new ArrayList<>(10);
                                 }
                                 strays0.add(first0);
                             }
                         }
                         // The next item's type is recomputed, with numerics collapsed again.
                         // hashableType itself never changes.
                         first0 = (AtomicValue) iter0.next();
                         if (first0 == null) {
                             exhausted0 = true;
                         } else {
                             u0 = first0.getItemType().getUType();
                             if (UType.NUMERIC.subsumes(u0)) {
                                 u0 = UType.NUMERIC; // to ensure that types are treated as equal
                             }
                         }
                     }

                     // This mirrors the left-side step with the roles of the two sequences
                     // swapped.
                     if (!exhausted1) {
                         // we process alternate items from each sequence
                         // first get an item from the second sequence

                         UType u1Dynamic = u1;
                         AtomicValue av1Dynamic = first1;
                         if (u1Dynamic == UType.UNTYPED_ATOMIC && hashableType != UType.UNTYPED_ATOMIC) {
                             u1Dynamic = hashableType;

                             ConversionResult result =
                                     untypedConverter.convertString(av1Dynamic.getUnicodeStringValue());
                             if (result instanceof ValidationFailure) {
                                 String message = "Failure converting untypedAtomic value to " + hashableType +
                                         " during comparison operation. " +
                                         ((ValidationFailure) result).getMessage();
                                 XPathException e = new XPathException(message, "FORG0001", context)
                                         .withLocation(loc);
                                 throw e;
                             }
                             av1Dynamic = (AtomicValue) result;
                         }

                         if (u1Dynamic == hashableType) {
                             // If the type of this value matches others, compile a match key
                             AtomicMatchKey mk1 = av1Dynamic.getXPathMatchKey(collator, implicitTimezone);
                             // map0 is never null, so no guard is needed here.
                             if (map0.contains(mk1)) {
                                 iter0.close();
                                 iter1.close();
                                 return true;
                             }
                             // we need to fill a hash index for both iterators, but once we've finished
                             // one, we no longer need to fill the map, so no point adding entries to it
                             if (!exhausted0) {
                                 if (map1 == null) {
                                     map1 = new HashSet<>(20);
                                 }
                                 map1.add(mk1);
                             }
                         }

                         if ((u1 != hashableType || u1 == UType.UNTYPED_ATOMIC) && strays0 != null) {
                             // if this value cannot be matched in the hash table, compare it individually

                             for (AtomicValue av : strays0) {
                                 if (u1 == hashableType && av.getUType() == UType.UNTYPED_ATOMIC) {
                                     continue;
                                 }
                                 try {
                                     // Equality is symmetric, so the reversed argument order does
                                     // not change the outcome.
                                     if (GeneralComparison.compare(first1, Token.FEQ, av, boundComparer, false, context, staticContext)) {
                                         return true;
                                     }
                                 } catch (XPathException e) {
                                     BuiltInAtomicType prim1 = first1.getPrimitiveType();
                                     BuiltInAtomicType prim0 = av.getPrimitiveType();
                                     XPathException err;
                                     if (prim0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                         err = new XPathException(
                                                 "Cannot convert untypedAtomic value to type of second operand (" +
                                                 prim1 + ")").withErrorCode("FORG0001");
                                     } else if (prim1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                         err = new XPathException(
                                                 "Cannot convert untypedAtomic value to type of first operand (" +
                                                 prim0 + ")").withErrorCode("FORG0001");
                                     } else {
                                         err = new XPathException(
                                                 "Cannot compare " + prim0 + " to " + prim1).withErrorCode("XPTY0004");
                                     }
                                     throw err.withXPathContext(context).withLocation(loc);
                                 }
                             }
                         }
                         if (u1 != hashableType || u1 == UType.UNTYPED_ATOMIC) {
                             if (!exhausted0) {
                                 if (strays1 == null) {
                                     strays1 = new ArrayList<>(10);
                                 }
                                 strays1.add(first1);
                             }
                         }
                         first1 = (AtomicValue) iter1.next();
                         if (first1 == null) {
                             exhausted1 = true;
                         } else {
                             u1 = first1.getItemType().getUType();
                             if (UType.NUMERIC.subsumes(u1)) {
                                 u1 = UType.NUMERIC;
                             }
                         }
                     }
                } while (!(exhausted0 && exhausted1));

            // Both sequences are exhausted with no hash or stray match.
            return false;
        }

    }
}
