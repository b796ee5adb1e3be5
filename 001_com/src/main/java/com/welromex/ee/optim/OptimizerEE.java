/*
 * Extends the base optimizer with extra compile-time rewrites. Value comparisons become cheaper
 * forms such as not(), boolean(), exists() over a tail, or comparisons against a string or integer
 * constant. Long literal lists in general comparisons become map lookups, and filters over
 * document paths or variables become key() calls or indexed filters. Choose chains become switch
 * expressions, or-chains of equalities become general comparisons, user function calls are
 * inlined, and xsl:number becomes an accumulator. It also checks streamability of templates and
 * functions and rewrites saxon:stream(). Most rewrites are gated by isOptionSet bits from the
 * superclass, many only for target edition "EE". Methods signal no change by returning their
 * input, or null in some, and callers must handle whichever one a method uses.
 */
package com.welromex.ee.optim;

import com.welromex.ee.parallel.MultithreadedForEach;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.TemplateRuleEE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.CompareToConstant;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.CompareToStringConstant;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UntypedSequenceConverter;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.compat.GeneralComparison10;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.UntypedNumericComparer;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.GenerateId_1;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.functions.Subsequence_2;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternThatSetsCurrent;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This subclass of Optimizer contains additional optimizations available with Saxon-EE
 */
public class OptimizerEE extends Optimizer {
    /**
     * Construct an Optimizer
     *
     * @param config the Saxon configuration
     */
    public OptimizerEE(Configuration config) {
        // The superclass keeps the configuration as config, which later methods read for feature
        // flags, collations, the type hierarchy and fresh slot managers.
        super(config);
    }


    /**
     * Optimize a value comparison
     * @param vc the value comparison expression to be optimized
     * @param visitor the expression visitor
     * @param contextInfo the static context item
     * @return the optimized expression, or the original expression if no optimization was performed
     * @throws XPathException if an error is found
     */

    @Override
    public Expression optimizeValueComparison(
            /*@NotNull*/ ValueComparison vc, ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // Rewrites are tried in a fixed order and the first that applies returns: superclass
        // result, constant folding, count() bounds, string-length() against zero, tests against
        // the empty string, comparison with a string or integer constant, boolean equality, and
        // generate-id() equality. If none applies, vc itself is returned.
        Expression lhs = vc.getLhsExpression();
        Expression rhs = vc.getRhsExpression();
        int operator = vc.getOperator();
        // The rewrites to not(), boolean() and CompareToStringConstant compare strings by
        // codepoint, so they are allowed only when the default collation of vc is the codepoint
        // collation.
        boolean stringComparisonOptimizationPermitted =
            vc.getRetainedStaticContext().getDefaultCollationName().equals(NamespaceConstant.CODEPOINT_COLLATION_URI);

        // The superclass result is used only when it is a different expression; null or vc itself
        // means it made no change, and the edition-specific rewrites follow.
        Expression superResult = super.optimizeValueComparison(vc, visitor, contextInfo);
        if (superResult != null && superResult != vc) {
            return superResult;
        }

        // These stay null for a side that is not a literal, which makes isZero and the later
        // instanceof tests false for that side.
        Sequence lhsValue = null;
        Sequence rhsValue = null;
        if (lhs instanceof Literal) {
            lhsValue = ((Literal) lhs).getGroundedValue();
        }
        if (rhs instanceof Literal) {
            rhsValue = ((Literal) rhs).getGroundedValue();
        }

        // With both sides literal and this option bit set, the comparison is folded now; an empty
        // result becomes the empty-sequence literal. If evaluation needs a dynamic context, vc is
        // returned at once and the later rewrites are not tried.
        if (isOptionSet(32768) && lhsValue != null && rhsValue != null) {
            try {
                AtomicValue result = vc.evaluateItem(visitor.getStaticContext().makeEarlyEvaluationContext());
                return Literal.makeLiteral(result == null ? EmptySequence.getInstance() : result, vc);
            } catch (NoDynamicContextException e) {
                return vc;
            }
        }

        // See if we can improve the comparison.

        if (!isOptionSet(256)) {
            return vc;
        }

        // count() against an atomic literal on either side. optimizeCount gets inverted=true when
        // count() is on the right, so it can flip the operator. A non-null rewrite is optimized
        // again because it contains new calls such as empty(), exists() or subsequence().
        if (lhs.isCallOn(Count.class) && Literal.isAtomic(rhs)) {
            Expression rewritten = optimizeCount(vc, visitor, false);
            if (rewritten != null) {
                return rewritten.optimize(visitor, contextInfo);
            }
        } else if (rhs.isCallOn(Count.class) && Literal.isAtomic(lhs)) {
            Expression rewritten = optimizeCount(vc, visitor, true);
            if (rewritten != null) {
                return rewritten.optimize(visitor, contextInfo);
            }
        }

        // A string length is never negative. So with string-length($s) on the left and zero on the
        // right, = and <= mean the string is empty and become not($s), > and != become
        // boolean($s), < is always false and >= always true.
        if (lhs.isCallOn(StringLength_1.class) && isZero(rhsValue)) {
            assert lhs instanceof SystemFunctionCall;
            Expression arg = ((SystemFunctionCall) lhs).getArg(0);
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FLE:
                    return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), arg);
                case Token.FGT:
                case Token.FNE:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), arg);
                case Token.FLT:
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                case Token.FGE:
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                default:
                    break;
            }
        }
        // Mirror of the case above with zero on the left: 0 = len and 0 >= len become not(arg), 0
        // < len and 0 != len become boolean(arg), 0 > len is always false and 0 <= len always
        // true.
        if (rhs.isCallOn(StringLength_1.class) && isZero(lhsValue)) {
            assert rhs instanceof SystemFunctionCall;
            Expression arg = ((SystemFunctionCall) rhs).getArg(0);
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FGE:
                    return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), arg);
                case Token.FLT:
                case Token.FNE:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), arg);
                case Token.FGT:
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                case Token.FLE:
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                default:
                    break;
            }
        }
        // primitive type of the left-hand operand; the three codes tested are the string-like primitive types
        int rtype = lhs.getItemType().getPrimitiveType();
        // A string-like left operand compared with the literal "", allowed only when the
        // comparison does not yield true for an empty operand and the codepoint collation applies.
        // $s = "" and $s <= "" become not($s) only when $s is exactly one item, since not(()) is
        // true. $s > "" and $s != "" become boolean($s). The other operators fall through to the
        // next rules.
        if ((rtype == 513 ||
                rtype == 529 ||
                rtype == 631) &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                rhs instanceof Literal &&
                ((Literal) rhs).getGroundedValue() instanceof StringValue &&
                ((StringValue) ((Literal) rhs).getGroundedValue()).isEmpty() &&
                stringComparisonOptimizationPermitted) {
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FLE:
                    if (lhs.getCardinality() == StaticProperty.EXACTLY_ONE) {
                        return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), lhs);
                    }
                    break;
                case Token.FGT:
                case Token.FNE:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), lhs);
                default:
                    break;
            }
        }
        // primitive type of the right-hand operand
        int ltype = rhs.getItemType().getPrimitiveType();
        // Same test with "" on the left. "" >= $s means $s is empty. "" > $s can never hold
        // because no string sorts below the empty string. "" < $s means $s is non-empty.
        if ((ltype == 513 ||
                ltype == 529 ||
                ltype == 631) &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                lhs instanceof Literal &&
                ((Literal) lhs).getGroundedValue() instanceof StringValue &&
                ((StringValue) ((Literal) lhs).getGroundedValue()).isEmpty() &&
                stringComparisonOptimizationPermitted) {
            switch (vc.getOperator()) {
                case Token.FEQ:
                case Token.FGE:
                    if (rhs.getCardinality() == StaticProperty.EXACTLY_ONE) {
                        return SystemFunction.makeCall("not", vc.getRetainedStaticContext(), rhs);
                    }
                    break;
                case Token.FGT:
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                case Token.FLT:
                    return SystemFunction.makeCall("boolean", vc.getRetainedStaticContext(), rhs);
                default:
                    break;
            }
        }
        // A literal string on the right and one string-like item on the left become
        // CompareToStringConstant, which holds the literal as a Unicode string and keeps the
        // operator unchanged.
        if (rhsValue instanceof StringValue &&
                lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                stringComparisonOptimizationPermitted &&
                BuiltInAtomicType.isStringLike(lhs.getItemType())) {
            return new CompareToStringConstant(lhs, vc.getOperator(), ((StringValue) rhsValue).getUnicodeStringValue());
        }
        // With the literal on the left the operands swap places, so the operator is inverted:
        // "abc" lt $x becomes a constant comparison meaning $x gt "abc".
        if (lhsValue instanceof StringValue &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                vc.getResultWhenEmpty() != BooleanValue.TRUE &&
                stringComparisonOptimizationPermitted &&
                BuiltInAtomicType.isStringLike(rhs.getItemType())) {
            return new CompareToStringConstant(rhs, Token.inverse(vc.getOperator()), ((StringValue) lhsValue).getUnicodeStringValue());
        }

        // The same idea for an Int64Value literal against one numeric item, producing
        // CompareToIntegerConstant. Other integer kinds and non-integer numeric literals are not
        // Int64Value and skip this rule.
        if (rhsValue instanceof Int64Value &&
                lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                NumericType.isNumericType(lhs.getItemType())) {
            return new CompareToIntegerConstant(lhs, vc.getOperator(), ((Int64Value) rhsValue).longValue());
        }
        // Left-literal form of the integer case: 5 lt $n is rebuilt with the inverted operator,
        // meaning $n gt 5.
        if (lhsValue instanceof Int64Value &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                NumericType.isNumericType(rhs.getItemType())) {
            return new CompareToIntegerConstant(rhs, Token.inverse(vc.getOperator()), ((Int64Value) lhsValue).longValue());
        }

        // both operands are xs:boolean
        if (ltype == 514 &&
                rtype == 514 &&
                (operator == Token.FEQ || operator == Token.FNE) &&
                lhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                rhs.getCardinality() == StaticProperty.EXACTLY_ONE &&
                (lhs instanceof Literal || rhs instanceof Literal)) {
            // One side of a single-boolean eq/ne is a literal, so the literal is dropped and the
            // other operand is kept. Whichever side is the literal, the other operand is the one
            // rewritten.
            Literal literal = (Literal) (lhs instanceof Literal ? lhs : rhs);
            Expression other = (lhs instanceof Literal ? rhs : lhs);
            // negate is true when the operator and the literal disagree. $b eq false() and $b ne
            // true() become not($b), while $b eq true() and $b ne false() return $b itself.
            boolean negate = (operator == Token.FEQ) != ((BooleanValue) literal.getGroundedValue()).getBooleanValue();
            if (negate) {
                Expression fn = SystemFunction.makeCall("not", vc.getRetainedStaticContext(), other);
                assert fn != null;
                ExpressionTool.copyLocationInfo(vc, fn);
                return fn.optimize(visitor, contextInfo);
            } else {
                return other;
            }
        }

        // generate-id(a) eq generate-id(b) can only become a node identity test when neither
        // argument may yield several nodes. Other operators and other cardinalities fall through
        // to return vc.
        if ((lhs.isCallOn(GenerateId_1.class) &&
                rhs.isCallOn(GenerateId_1.class))) {
            assert lhs instanceof SystemFunctionCall;
            SystemFunctionCall f0 = (SystemFunctionCall) lhs;
            assert rhs instanceof SystemFunctionCall;
            SystemFunctionCall f1 = (SystemFunctionCall) rhs;

            if (!Cardinality.allowsMany(f0.getArg(0).getCardinality()) &&
                    !Cardinality.allowsMany(f1.getArg(0).getCardinality()) &&
                    operator == Token.FEQ) {
                // The IdentityComparison is flagged with setGenerateIdEmulation, takes vc's
                // location, and is type-checked and optimized before it replaces vc.
                IdentityComparison id = new IdentityComparison(f0.getArg(0), Token.IS, f1.getArg(0));
                id.setGenerateIdEmulation(true);
                ExpressionTool.copyLocationInfo(vc, id);
                return id.typeCheck(visitor, contextInfo).optimize(visitor, contextInfo);
            }
        }

        return vc;
    }

    /**
     * Test whether a value is a numeric value equal to zero
     *
     * @param v The value to be tested
     * @return true if the value is a NumericValue that compares equal to zero
     */
    private static boolean isZero(Sequence v) {
        // Null and non-numeric values give false. compareTo(0L) treats integer 0, decimal 0.0 and
        // double 0e0 alike as zero.
        return (v instanceof NumericValue) && ((NumericValue) v).compareTo(0L) == 0;
    }

    /**
     * Optimize expressions of the form count(seq) &gt;= 5, count(seq) &gt; 3, etc.
     * Also detects some tests using empty().
     *
     * @param vc       the ValueComparison expression to be optimized.
     * @param visitor  the expression visitor
     * @param inverted true for the forms 5 &lt;= count(seq), 3 &lt; count(seq).
     * @return an expression that can be used as a replacement, or null if
     * no optimization is possible
     */

    private Expression optimizeCount(/*@NotNull*/ ValueComparison vc, ExpressionVisitor visitor, boolean inverted) throws XPathException {
        // The caller has already checked that one side is a count() call and the other an atomic
        // literal, so both casts hold. The counted sequence is passed through unordered(), because
        // only its length matters.
        SystemFunctionCall countFn = (SystemFunctionCall) (inverted ? vc.getRhsExpression() : vc.getLhsExpression());
        Expression sequence = countFn.getArg(0);
        sequence = sequence.unordered(true, false);
        AtomicValue literalOperand = (AtomicValue) ((Literal) (inverted ? vc.getLhsExpression() : vc.getRhsExpression())).getGroundedValue();
        // op is normalised to the form count(seq) op N. For 5 <= count(seq) with inverted true, it
        // becomes count(seq) >= 5.
        int op = (inverted ? Token.inverse(vc.getOperator()) : vc.getOperator());
        // Against zero, = and <= reduce to empty() and != and > to exists(). >= is always true,
        // and the only operator left, <, is always false, because a count is never negative.
        if (isZero(literalOperand)) {
            // count(x)=0, count(x)!=0, etc
            if (op == Token.FEQ || op == Token.FLE) {
                Expression result = SystemFunction.makeCall("empty", vc.getRetainedStaticContext(), sequence);
                trace("Rewrite count()=0 as:", result);
                return result;
            } else if (op == Token.FNE || op == Token.FGT) {
                // both are effectively "exists()"
                Expression result = SystemFunction.makeCall("exists", vc.getRetainedStaticContext(), sequence);
                trace("Rewrite count()>0 as:", result);
                return result;
            } else if (op == Token.FGE) {
                return Literal.makeLiteral(BooleanValue.TRUE, vc);
            } else {
                return Literal.makeLiteral(BooleanValue.FALSE, vc);
            }

        } else if (literalOperand instanceof NumericValue) {

            // A non-zero numeric bound is made a whole number. Integers are used as they are. NaN
            // compares unequal to everything, so only != gives true. Whole-valued doubles and
            // decimals such as 3.0e0 become 3. Fractional values follow the comments below: e.g.
            // count(x) > 2.7 becomes count(x) >= 3.
            long operand;
            if (literalOperand instanceof IntegerValue) {
                operand = ((IntegerValue) literalOperand).longValue();
            } else if (literalOperand.isNaN()) {
                return Literal.makeLiteral(BooleanValue.get(op == Token.FNE), vc);
            } else if (((NumericValue) literalOperand).isWholeNumber()) {
                operand = ((NumericValue) literalOperand).longValue();
            } else {
                // count(x)=2.7e0 --> false()
                // count(x)!=2.7e0 --> true()
                // count(x)<2.7e0 --> count(x) <= 2
                // count(x)<=2.7e0 --> count(x) <= 2
                // count(x)>2.7e0 --> count(x) >= 3
                // count(x)>=2.7e0 --> count(x) >= 3
                if (op == Token.FEQ) {
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                } else if (op == Token.FNE) {
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                } else if (op == Token.FGT || op == Token.FGE) {
                    // Rounding the bound up or down while changing the operator to >= or <= keeps
                    // the meaning: count(x) < 2.7 holds for counts 0, 1 and 2, which is exactly
                    // count(x) <= 2.
                    operand = ((NumericValue) literalOperand).ceiling().longValue();
                    op = Token.FGE;
                } else {
                    operand = ((NumericValue) literalOperand).floor().longValue();
                    op = Token.FLE;
                }
            }

            // count()>=-6 returns true()
            if (operand < 0L) {
                if (op == Token.FEQ || op == Token.FLE || op == Token.FLT) {
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                } else {
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                }
            }

            // count()<=999999999999999999999999999 returns true()
            if (operand > Integer.MAX_VALUE) {
                if (op == Token.FEQ || op == Token.FGE || op == Token.FGT) {
                    return Literal.makeLiteral(BooleanValue.FALSE, vc);
                } else {
                    return Literal.makeLiteral(BooleanValue.TRUE, vc);
                }

            }

            if (sequence instanceof TailExpression || sequence.isCallOn(Subsequence_2.class)) {
                // no rewrite when the operand is already a tail or subsequence
                return null;
            }

            // For >= N, the test becomes exists() over the tail of the sequence from item N. So
            // count(x) >= 3 checks that x has an item at position 3, and count(x) > 3 starts the
            // tail at 4. Only that many items need to be read, not the whole sequence.
            switch (op) {
                case Token.FGE:
                case Token.FGT: {
                    TailExpression tail = new TailExpression(sequence, (int) (op == Token.FGE ? operand : operand + 1));
                    ExpressionTool.copyLocationInfo(vc, tail);
                    Expression result = SystemFunction.makeCall("exists", vc.getRetainedStaticContext(), tail);
                    ExpressionTool.copyLocationInfo(vc, result);
                    trace("Rewrite count()>=N as:", result);
                    return result;
                }
                // For =, !=, < and <=, the count is capped. count(subsequence(x, 1, N+1)) is
                // compared with N, so at most N+1 items are read. With N = 2, a 10-item x yields
                // count 3, which gives the same answer as 10 for each of these four operators.
                case Token.FEQ:
                case Token.FNE:
                case Token.FLT:
                case Token.FLE: {
                    Expression ss = SystemFunction.makeCall("subsequence", vc.getRetainedStaticContext(), sequence,
                            Literal.makeLiteral(Int64Value.PLUS_ONE, vc),
                            Literal.makeLiteral(Int64Value.makeIntegerValue(operand + 1), vc));
                    Expression ct = SystemFunction.makeCall("count", vc.getRetainedStaticContext(), ss);
                    CompareToIntegerConstant ctic = new CompareToIntegerConstant(ct, op, operand);
                    trace("Rewrite count()~N as:", ctic);
                    ExpressionTool.copyLocationInfo(vc, ctic);
                    return ctic;
                }
                default:
                    return null;
            }
        }
        // A non-numeric literal, such as a string, gets no rewrite, and null tells the caller to
        // keep the comparison.
        return null;
    }

    /**
     * Optimize a general comparison
     *
     * @param visitor                 the expression visitor
     * @param gc                      the expression to be optimized
     * @param backwardsCompatible     a boolean flag indicating whether XPath 1.0 backwards compatibility rules apply
     * @param contextItemType the type of the context item
     * @return the optimized expression, or the original expression where no optimization is possible
     */

    @Override
    public Expression optimizeGeneralComparison(
            ExpressionVisitor visitor, /*@NotNull*/ GeneralComparison gc,
            boolean backwardsCompatible, ContextItemStaticInfo contextItemType) {
        // An already rewritten GeneralEqualityEE is returned as it is, so repeated optimization
        // passes do not wrap it again. Every rewrite here needs target edition "EE".
        if (gc instanceof GeneralEqualityEE) {
            return gc;
        }
        if (!"EE".equals(visitor.getTargetEdition())) {
            return gc;
        }
        // Only the = operator is rewritten, and only when at least one side may hold several
        // values. A comparison of two singletons is returned unchanged.
        if (gc.getOperator() == Token.EQUALS) {

            // we're interested only in cases where one side or the other side contains many values.
            Expression lhs = gc.getLhsExpression();
            Expression rhs = gc.getRhsExpression();
            boolean many0 = Cardinality.expectsMany(lhs);
            boolean many1 = Cardinality.expectsMany(rhs);
            if (!many0 && !many1) {
                return gc;
            }
            // Map lookup is tried only with no collator or the codepoint collator, and only for a
            // literal side with more than 8 items. A long literal on the right takes precedence;
            // the left side is tried only when the right is not such a literal. If makeMapTest
            // returns null, GeneralEqualityEE is used instead.
            if (gc.getStringCollator() == null || gc.getStringCollator() == CodepointCollator.getInstance()) {
                if (rhs instanceof Literal && ((Literal) rhs).getGroundedValue().getLength() > 8) {
                    Expression mapTest = makeMapTest(visitor, lhs, (Literal) rhs, contextItemType);
                    if (mapTest != null) {
                        return mapTest;
                    }
                } else if (lhs instanceof Literal && ((Literal) lhs).getGroundedValue().getLength() > 8) {
                    Expression mapTest = makeMapTest(visitor, rhs, (Literal) lhs, contextItemType);
                    if (mapTest != null) {
                        return mapTest;
                    }
                }
            }
            // GeneralEqualityEE takes over gc's operands, static context, atomic comparer,
            // comparison cardinality and runtime-check flag, so its typing decisions match the
            // comparison it replaces.
            GeneralEqualityEE gcee = new GeneralEqualityEE(lhs, gc.getOperator(), rhs);
            gcee.setRetainedStaticContext(gc.getRetainedStaticContext());
            gcee.setAtomicComparer(gc.getAtomicComparer());
            gcee.setComparisonCardinality(gc.getComparisonCardinality());
            gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
            return gcee;
        }
        return gc;
    }

    /**
     * Builds exp = (literal items) as a lookup in a constant map whose keys are the literal's
     * items, each mapped to true. An all-string literal becomes a DictionaryMap keyed by string
     * value. Other literals go into a HashTrieMap, which accepts no node or function item, no
     * date/time without a timezone, no NaN, no untypedAtomic and no QName-like value. Any refused
     * item, or any XPathException while building, gives null so the caller can fall back.
     */
    private Expression makeMapTest(ExpressionVisitor visitor, Expression exp, Literal literal, ContextItemStaticInfo contextInfo) {
        try {
            boolean allStrings = true;
            for (Item item : literal.getGroundedValue().asIterable()) {
                if (!(item instanceof StringValue)) {
                    allStrings = false;
                    break;
                }
            }
            MapItem map;
            if (!allStrings) {
                HashTrieMap trie = new HashTrieMap();
                for (Item item : literal.getGroundedValue().asIterable()) {
                    if (!(item instanceof AtomicValue)) {
                        return null;
                    }
                    if (item instanceof CalendarValue && !((CalendarValue) item).hasTimezone()) {
                        return null;
                    }
                    if (((AtomicValue) item).isNaN()) {
                        return null;
                    }
                    if (((AtomicValue) item).isUntypedAtomic()) {
                        return null;
                    }
                    if (item instanceof QualifiedNameValue) {
                        return null;
                    }
                    trie.initialPut((AtomicValue) item, BooleanValue.TRUE);
                }
                map = trie;
            } else {
                DictionaryMap dict = new DictionaryMap();
                for (Item item : literal.getGroundedValue().asIterable()) {
                    dict.initialPut(item.getStringValue(), BooleanValue.TRUE);
                }
                map = dict;
            }
            TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();

            SystemFunction containsFn;
            // When keys are not all strings and exp may yield untypedAtomic values, the vendor
            // function map-untyped-contains is chosen instead of map:contains.
            if (!allStrings && th.relationship(exp.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT) {
                containsFn = VendorFunctionSetHE.getInstance().makeFunction("map-untyped-contains", 2);
            } else {
                containsFn = MapFunctionSet.getInstance(31).makeFunction("contains", 2);
            }
            Expression test;
            // One-item exp becomes contains(map, exp). Otherwise the test is
            // exists(exp[contains(map, .)]), true when any item of exp is a key, which keeps the
            // "some item matches" meaning of =.
            if (exp.getCardinality() == StaticProperty.EXACTLY_ONE) {
                test = containsFn.makeFunctionCall(Literal.makeLiteral(map, exp), exp);
            } else {
                Expression contains = containsFn.makeFunctionCall(Literal.makeLiteral(map, exp), new ContextItemExpression());
                FilterExpression fe = new FilterExpression(exp, contains);
                test = SystemFunction.makeCall("exists", exp.getRetainedStaticContext(), fe);
            }
            assert test != null;
            // The new test gets exp's static context and is type-checked and optimized here, so
            // the caller receives a finished replacement.
            test.setRetainedStaticContext(exp.getRetainedStaticContext());
            test = test.typeCheck(visitor, contextInfo);
            test = test.optimize(visitor, contextInfo);
            return test;
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Try to optimize a call on saxon:stream().
     *
     * @param visitor     the expression visitor
     * @param cisi        the context item static information
     * @param select      the streamed input
     * @return a rewrite of the expression if one is found
     * @throws XPathException in the event of a type error
     */
    @Override
    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo cisi, Expression select) throws XPathException {
        // A non-null superclass result wins. Otherwise each refusal below issues warning SXWN9024
        // through streamingNotPossible and returns null.
        Expression superResult = super.optimizeSaxonStreamFunction(visitor, cisi, select);
        if (superResult != null) {
            return superResult;
        }

        // Try to improve a saxon:stream function call by rewriting for streaming

        if (!config.getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            // Multithreading must be allowed in the configuration before the streaming rewrite is
            // attempted.
            streamingNotPossible("Cannot use saxon:stream(): multithreading is not enabled", select, visitor);
            return null;
        }
        // Only a path expression can be streamed. A DocumentSorter gets its own message, because
        // the path it wraps is not known to be in document order.
        if (!(select instanceof SlashExpression)) {
            if (select instanceof DocumentSorter) {
                streamingNotPossible("Cannot use saxon:stream(): expression is not provably in document order", select, visitor);
            } else {
                streamingNotPossible("Cannot use saxon:stream(): not a path expression", select, visitor);
            }
            return null;
        }
        SlashExpression pexp = (SlashExpression) select;
        Expression start = pexp.getFirstStep();
        // The first step must be doc() or document() with exactly one argument. The cast on the
        // next line relies on this check.
        if (!(start.isCallOn(Doc.class) || start.isCallOn(DocumentFn.class)) || ((SystemFunctionCall) start).getArity() != 1) {
            streamingNotPossible("Cannot use saxon:stream(): path must start with call on doc#1 or document#1", select, visitor);
            return null;
        }
        SystemFunctionCall documentExp = (SystemFunctionCall) start;

        // The steps after the document call are wrapped in snapshot() and run by a StreamInstr
        // over the context item. The outer for-each iterates over the URI argument, so doc($u)/a/b
        // becomes, roughly, for each $u: stream the document with snapshot(a/b).
        Expression rest = pexp.getRemainingSteps();

        Expression snap = SystemFunction.makeCall("snapshot", select.getRetainedStaticContext(), rest);
        Set<? extends Accumulator> accList = Collections.emptySet();
        // Parse options are derived from the configuration with a fixed validation mode, no
        // top-level type and an empty accumulator set.
        ParseOptions options = config.getParseOptions()
                .withSchemaValidationMode(4)
                .withTopLevelType(null)
                .withApplicableAccumulators(accList);
        StreamInstr stream = new StreamInstr(new ContextItemExpression(), snap, options);
        trace("Using streaming for saxon:stream", stream);
        ForEach each = new ForEach(documentExp.getArg(0), stream);
        return each.optimize(visitor, cisi);
    }

    /**
     * Sends the reason both to the optimizer trace and to the visitor as warning SXWN9024 at the
     * location of the select expression.
     */
    private void streamingNotPossible(String reason, Expression select, ExpressionVisitor visitor) {
        trace(reason, select);
        visitor.issueWarning(reason, "SXWN9024", select.getLocation());
    }

    /**
     * Wrap operands whose results are transmitted to the output in an explicit copy-of operation
     * where this is needed, recursing into transmission operands otherwise.
     *
     * @param parent the expression that contains child as an operand
     * @param childOp the operand of parent whose child expression is to be examined
     */
    @Override
    public void makeCopyOperationsExplicit(Expression parent, /*@NotNull*/ Operand childOp) {
        // A child is wrapped in copy-of when it is the context item expression, or when its item
        // type is neither atomic nor function and it has special property 1048576. On-empty and
        // on-non-empty wrappers are never wrapped, even if an earlier test matched.
        Expression child = childOp.getChildExpression();
        // Atomic and function items are values rather than nodes, so the special-property test
        // below is not applied to them.
        boolean atomic = child.getItemType() instanceof AtomicType || child.getItemType() instanceof FunctionItemType;
        boolean replace = false;
        if (child instanceof ContextItemExpression) {
            replace = true;
        }
        if (!atomic && child.hasSpecialProperty(1048576)) {
            replace = true;
        }
        if (child instanceof OnEmptyExpr || child instanceof OnNonEmptyExpr) {
            replace = false;
        }
        if (replace) {
            // The wrapped child replaces itself through childOp, so the parent sees the CopyOf
            // without further changes. Once a child is wrapped, its operands are not searched.
            CopyOf copy = new CopyOf(child, true, 3, null, false);
            childOp.setChildExpression(copy);
            return;
        }
        // Simple steps and Fork are left alone and not searched. For other children, only operands
        // with TRANSMISSION usage are searched, recursively, since only these pass their results
        // onward.
        if (child instanceof SimpleStepExpression) {
            return;
        }
        if (child instanceof Fork) {
            return;
        }
        for (Operand action : child.operands()) {
            if (action.getOperandRole().getUsage() == OperandUsage.TRANSMISSION) {
                makeCopyOperationsExplicit(child, action);
            }
        }
    }

    /**
     * Only template rules declared streamable are checked. If streaming is disabled, or
     * TemplateRuleEE finds the rule not streamable, the reasons are joined into one message. With
     * STREAMING_FALLBACK the message is issued as a warning and the rule is marked non-streamable;
     * otherwise XTSE3430 is thrown. When streaming is enabled, compiledTemplate must be a
     * TemplateRuleEE.
     */
    @Override
    public void checkStreamability(XSLTemplate sourceTemplate, TemplateRule compiledTemplate) throws XPathException {
        if (compiledTemplate.isDeclaredStreamable()) {
            List<String> reasons = new ArrayList<>();
            boolean enabled = getConfiguration().isStreamabilityEnabled();
            boolean actuallyStreamable;
            if (!enabled) {
                reasons.add("Streaming is disabled for this Saxon Configuration");
                actuallyStreamable = false;
            } else {
                actuallyStreamable = ((TemplateRuleEE) compiledTemplate).isActuallyStreamable(reasons);
            }
            if (!actuallyStreamable) {
                boolean fallback = getConfiguration().getBooleanProperty(Feature.STREAMING_FALLBACK);
                StringBuilder message = new StringBuilder("Template rule is declared streamable but it does not satisfy the streamability rules. ");
                for (String reason : reasons) {
                    message.append("\n  * ").append(reason);
                }
                // The exception text is fixed before the fallback note is appended, so a thrown
                // error never mentions fallback.
                XPathException err = new XPathException(message.toString(), "XTSE3430").withLocation(sourceTemplate);
                if (fallback) {
                    message.append("\n  * Falling back to non-streaming implementation");
                    sourceTemplate.getStaticContext().issueWarning(message.toString(), "SXWN9024", sourceTemplate);
                    compiledTemplate.setDeclaredStreamable(false);
                } else {
                    throw err;
                }
            }
        }
    }

    /**
     * Streamability supplies the mapping-expression rewrite; when it returns null the
     * for-expression is kept.
     */
    @Override
    public Expression optimizeForExpressionForStreaming(ForExpression expr) {
        Expression rewritten = Streamability.rewriteForExpressionAsMappingExpression(expr);
        if (rewritten != null) {
            return rewritten;
        }
        return expr;
    }

    /**
     * Unlike the for-expression case, null is returned when no filter rewrite exists, not the
     * original expression.
     */
    @Override
    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        Expression rewrite = Streamability.rewriteQuantifiedExpressionAsFilterExpression(expr);
        if (rewrite != null) {
            return rewrite;
        }
        return null;
    }

    /**
     * Rewrite a step expression of the form A/(B|C) to (A/B|A/C).
     *
     * @param path The expression of the form A/(B|C)
     * @return An expression of the form A/B | A/C, or the original path if it contains no union
     */
    private static Expression promoteUnion(SlashExpression path) {
        // Rewrites A/(B|C) to A/B | A/C, after first applying the same rewrite to nested steps.
        // Unions of any depth are flattened by gatherUnionOperands, and the branches are rejoined
        // left to right: A/(B|C|D) becomes (A/B | A/C) | A/D.
        Expression start = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof SlashExpression) {
            rest = promoteUnion((SlashExpression) rest);
        }
        List<Expression> operands = new ArrayList<>(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        Expression combined = ExpressionTool.makePathExpression(start, operands.get(0));
        for (int i = 1; i < operands.size(); i++) {
            // Branches after the first use a fresh copy of the start step, so no expression node
            // is shared between two parents.
            combined = new VennExpression(combined, Token.UNION, ExpressionTool.makePathExpression(start.copy(new RebindingMap()), operands.get(i)));
        }
        return combined;
    }

    /**
     * Flattens a tree of union operators into its leaves, left to right. A union nested anywhere
     * inside is flattened too, while intersect, except and every other expression count as single
     * leaves.
     */
    private static void gatherUnionOperands(Expression exp, List<Expression> list) {
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            VennExpression ve = (VennExpression) exp;
            gatherUnionOperands(ve.getLhsExpression(), list);
            gatherUnionOperands(ve.getRhsExpression(), list);
        } else {
            list.add(exp);
        }
    }

    @Override
    public Expression convertPathExpressionToKey(/*@NotNull*/ SlashExpression pathExp, ExpressionVisitor visitor) {
        // Works on a copy of pathExp, so a failed attempt leaves the original untouched. Returns
        // null when the option bit is off or no key can be used.
        if (!isOptionSet(32)) {
            return null;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        Expression copy = pathExp.copy(new RebindingMap());
        if (!(copy instanceof SlashExpression)) {
            return null;
        }
        // The path must be made absolute, with a first step leading to a document. Its remaining
        // steps must be a filter, with and-predicates split into a chain, or a path whose final
        // step has a non-positional predicate, lifted out by convertToFilterExpression.
        SlashExpression p = ((SlashExpression) copy).tryToMakeAbsolute();
        if (p != null) {
            Expression match = p.getRemainingSteps();
            FilterExpression f = null;
            if (match instanceof FilterExpression) {
                f = (FilterExpression) match;
                if (f.getFilter() instanceof BooleanExpression) {
                    f = expandComplexFilter(f.getSelectExpression(), f.getFilter());
                }
            } else if (match instanceof SlashExpression) {
                f = convertToFilterExpression((SlashExpression) match, th);
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, p.getFirstStep());
            }
        }
        return null;
    }


    /**
     * Try to use an index to optimize the evaluation of a filter expression
     *
     * @param f                 the filter expression to be evaluated
     * @param visitor           the expression visitor
     * @param indexFirstOperand true if the index is defined using the left operand of the
     *                          comparison expression that forms the filter, false otherwise
     * @param contextIsDoc      true if the context at this point is known to be a document node
     * @return a rewritten expression if an index can be used, else the original filter expression
     */

    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand, boolean contextIsDoc) {
        // Two strategies are tried in order: a key() rewrite for filters over document paths, then
        // an IndexedFilterExpression over a variable. Other editions get f back unchanged.
        if ("EE".equals(visitor.getTargetEdition())) {
            if (!Cardinality.allowsMany(f.getLhsExpression().getCardinality())) {
                return f;     // No benefit from an index unless the variable is not a singleton
            }
            Expression k = tryToConvertFilterExpressionToKey(f, visitor, contextIsDoc);
            if (k != null) {
                return k;
            } else {
                // A failed key attempt can place f's select expression under a new
                // SlashExpression, changing its parent. Restoring the parent pointers makes f
                // consistent again before it is reused.
                f.restoreParentPointers();
            }
            // For a local variable, indexing applies only when ExpressionTool reports the
            // reference as looping relative to its binding, and the binding is then marked as
            // indexed. A global variable that is not a parameter is marked and indexed without
            // that test. In both cases the filter is cast to ComparisonExpression.
            if (f.getSelectExpression() instanceof VariableReference && isOptionSet(16)) {
                VariableReference varRef = (VariableReference) f.getSelectExpression();
                Binding binding = varRef.getBinding();
                if (binding instanceof LocalBinding) {
                    if (ExpressionTool.isLoopingReference(varRef, binding)) {
                        ((LocalBinding) binding).setIndexedVariable();
                        Expression ife = new IndexedFilterExpression(varRef, (ComparisonExpression) f.getFilter(), indexFirstOperand);
                        trace("Created indexed filter expression: ", ife);
                        return ife;
                    }
                } else if (binding instanceof GlobalVariable && !(binding instanceof GlobalParam)) {
                    ((GlobalVariable) binding).setIndexedVariable();
                    return new IndexedFilterExpression((VariableReference) f.getSelectExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
                }
            }
            return f;
        } else {
            return f;
        }
    }

    /**
     * Rewrite A[x][y] so that the predicates are applied in order of preference: predicates with no
     * dependencies other than the focus first, then indexable predicates, then by estimated cost.
     *
     * @param f the filter expression at the outer level
     * @param visitor the expression visitor
     * @param cisi static information about the context item
     * @return a filter expression with the predicates reordered, or the original expression
     * @throws XPathException if a dynamic error occurs in the static evaluation of an expression
     */

    @Override
    public FilterExpression reorderPredicates(FilterExpression f, ExpressionVisitor visitor, ContextItemStaticInfo cisi) throws XPathException {
        // Collects the conjuncts of the outer predicate and of every directly nested
        // non-positional filter, sorts them, and rebuilds one filter on the innermost base. The
        // walk stops at the first positional filter, which stays inside raw so its positions are
        // counted over the same items. E.g. A[f($v)][@x] can become A[@x and f($v)].
        if (!isOptionSet(65536)) {
            return f;
        }
        final Expression base = f.getBase();
        if (!(base instanceof FilterExpression)) {
            return f;
        }
        ArrayList<Expression> filters = new ArrayList<>();
        addTerms(f.getFilter(), filters);
        Expression raw = base;
        // isFilterIsPositional guards the loop, so only predicates that do not depend on position
        // are pulled out of their original filters.
        while (raw instanceof FilterExpression && !((FilterExpression) raw).isFilterIsPositional()) {

            Expression predicate = ((FilterExpression) raw).getFilter();
            addTerms(predicate, filters);
            raw = ((FilterExpression) raw).getBase();
        }

        // Sort order: first, predicates whose dependencies fall only within the focus bits 0x1e.
        // Then indexable equality predicates, as judged by isIndexableFilter. Then lower estimated
        // cost. Equal cost never returns 0 for distinct expressions, so ties are ordered as the
        // sort meets them.
        filters.sort((Expression first, Expression second) -> {
                if (first == second) {
                    return 0;
                }

                // highest priority to expressions with no dependencies other than the focus

                boolean firstFocusFree = (first.getDependencies() & ~0x1e) == 0;
                boolean secondFocusFree = (second.getDependencies() & ~0x1e) == 0;
                if (firstFocusFree != secondFocusFree) {
                    return firstFocusFree ? -1 : +1;
                }

                // next highest priority to on-the-fly indexable filters

                boolean firstIndexable = isIndexableFilter(first) != 0;
                boolean secondIndexable = isIndexableFilter(second) != 0;
                if (firstIndexable != secondIndexable) {
                    return firstIndexable ? -1 : +1;
                }

                // then use the cost estimates

                return first.getCost() < second.getCost() ? -1 : +1;
            }
        );
        // The sorted conjuncts are rejoined left-deep, so [a, b, c] becomes (a and b) and c, and a
        // is tested first.
        Expression newPredicate = null;
        for (Expression e : filters) {
            newPredicate = newPredicate == null ? e : new AndExpression(newPredicate, e);
        }
        return new FilterExpression(raw, newPredicate);
    }

    /**
     * Utility method to list the operands of "and" subexpressions and add them to a list
     *
     * @param predicate the filter expression, possibly a combination of clauses using "and"
     * @param filters   the list to be populated with its operands
     */

    private static void addTerms(Expression predicate, List<Expression> filters) {
        // Visits the right operand before the left and inserts each leaf at the front, so the list
        // ends in source order. For a and (b and c): c is inserted, then b before it, then a,
        // giving [a, b, c]. Terms of inner filters added later therefore go ahead of the outer
        // ones.
        if (predicate instanceof AndExpression) {
            addTerms(((AndExpression) predicate).getRhsExpression(), filters);
            addTerms(((AndExpression) predicate).getLhsExpression(), filters);
        } else {
            filters.add(0, predicate);
        }
    }

    /**
     * Try to use an index defined by xsl:key, by converting a filter expression
     * into a call on key()
     * @param f             The filter expression
     * @param visitor       the expression visitor
     * @param contextIsDoc  true if the context item is known to be a document node
     * @return the rewritten expression, or null if no conversion is possible
     */

    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, boolean contextIsDoc) {
        // First collapse any FilterExpressions which might appear as the base expression into a single expression
        Expression base = f.getSelectExpression();
        // Normalises the base of f until it is a path. A bare axis step becomes a step from the
        // root when the context is a document; otherwise the loop stops and null is returned
        // below. let-bound variables are replaced by a copy of their bound sequence, and document
        // sorters are unwrapped. Any other base gives null, including variables with other
        // bindings.
        while (!(base instanceof SlashExpression)) {
            if (base instanceof AxisExpression) {
                if (contextIsDoc) {
                    base = new SlashExpression(new RootExpression(), base);
                    ExpressionTool.copyLocationInfo(f, base);
                }
                break;
            } else if (base instanceof VariableReference) {
                Binding binding = ((VariableReference) base).getBinding();
                if (binding instanceof LetExpression) {
                    // Copying the let's sequence leaves the binding's own expression untouched.
                    base = ((LetExpression) binding).getSequence().copy(new RebindingMap());
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter) base).getBaseExpression();
            } else if (base instanceof FilterExpression) {
                FilterExpression baseF = (FilterExpression) base;
                // Before collapsing into one, we must check that they don't have a positional filter in them.
                if (baseF.isFilterIsPositional() || isIndexableFilter(baseF.getFilter()) != 0) {
                    return null;
                } else {
                    Expression baseFB = baseF.getSelectExpression();
                    Expression baseFF = baseF.getFilter();
                    RebindingMap rm = new RebindingMap();
                    // A nested non-positional, non-indexable filter is folded: B[q][p] is rebuilt
                    // as B[p][q], with copies of B and p made through one rebinding map, and the
                    // whole attempt is retried on that form.
                    FilterExpression fe2 = new FilterExpression(baseFB.copy(rm), f.getFilter().copy(rm));
                    FilterExpression fe3 = new FilterExpression(fe2, baseFF);
                    return tryToConvertFilterExpressionToKey(fe3, visitor, contextIsDoc);
                }
            } else {
                return null;
            }
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        if (base instanceof SlashExpression) {
            // Handle the common case x/.../y[lhs eq rhs]
            SlashExpression path = (SlashExpression) base;
            // The path must be made absolute, and its first step must be a document node. That
            // step becomes the document argument of key().
            SlashExpression p = path.tryToMakeAbsolute();
            if (p == null) {
                return null;
            }
            Expression doc = p.getFirstStep();
            if (!th.isSubType(doc.getItemType(), NodeKindTest.DOCUMENT)) {
                return null;
            }
            return convertFilterExpressionToKey(f, visitor, doc);
        }

        return null;
    }

    /**
     * Attempt to convert a filter expression such as A[lhs eq rhs] into a call on key().
     *
     * @param f       the filter expression. The caller is expected to ensure that the base
     *                expression A is an absolute path expression
     * @param visitor the expression visitor
     * @param doc     the bit of the path leading to the document (that is, the document argument
     *                to be supplied to the key() function).
     * @return an expression rewritten to use the key if the conversion was successful, or null
     * if not.
     */

    private Expression convertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, Expression doc) {
        // The caller must supply a filter whose base is an absolute path, plus the expression
        // giving the document. Returns a key() call, a key() call with a remaining filter, or
        // null.
        if (!isOptionSet(32)) {
            return null;
        }
        // Handle the case where the filter has compound predicates.
        if (f.getFilter() instanceof BooleanExpression) {
            // A compound and-predicate is first split into a chain of filters, so that each
            // indexable comparison sits in its own filter.
            f = expandComplexFilter(f.getSelectExpression(), f.getFilter());
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        RetainedStaticContext rsc = f.getRetainedStaticContext();

        // A flag of +1 means the left operand is computed from the candidate node (the use) and
        // the right gives the lookup values; -1 is the reverse. A non-indexable predicate may sit
        // on top of an indexable inner filter, which tryConvertingInnerPredicate tries, but not
        // when the predicate is positional.
        int indexableFlag = isIndexableFilter(f.getFilter());
        if (indexableFlag == 0) {
            if (f.isPositional(th)) {
                return null;
            }
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        boolean indexFirstOperand = (indexableFlag > 0);

        // The selecting path is copied, and if it has dependencies outside mask 0xc12 the
        // inner-predicate route is tried instead.
        Expression path = f.getSelectExpression().copy(new RebindingMap());
        if ((path.getDependencies() & ~0xc12) != 0) {
            return tryConvertingInnerPredicate(f, visitor, doc);
        }

        // A relative path under a document expression that depends on the focus is prefixed with a
        // root step.
        if (path instanceof SlashExpression && !(doc instanceof RootExpression)) {
            if ((doc.getDependencies() & 0x1e) != 0) {
                path = new SlashExpression(new RootExpression(), path);
            }
        }

        // The comparison is copied, so the use and value operands below can be rebuilt without
        // changing f. The use operand may depend on nothing outside mask 0xc02, otherwise there is
        // no rewrite.
        ComparisonExpression fc = (ComparisonExpression) f.getFilter().copy(new RebindingMap());
        Expression use = (indexFirstOperand ? fc.getLhsExpression() : fc.getRhsExpression());    // the expression used to calculate the index key value
        Expression value = (indexFirstOperand ? fc.getRhsExpression() : fc.getLhsExpression()); // the expression used to select values for lookup

        if ((use.getDependencies() & ~0xc02) != 0) {
            return null;
        }

        // The path must have both special properties 0x800000 and 0x1000000, or no key is made.
        int props = path.getSpecialProperties();
        if ((props & 0x800000) == 0 || (props & 0x1000000) == 0) {
            return null;
        }

        // A DocumentSorter is added when the path lacks property 0x20000, and the path is then
        // wrapped as the NodeSetPattern that serves as the key's match pattern.
        if ((props & 0x20000) == 0) {
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }

        NodeSetPattern pathFinder = new NodeSetPattern(path);

        // Atomize the "use" expression if necessary
        ItemType useType = use.getItemType();
        // A use expression whose type is not plain atomic is atomized and simplified, and useType
        // is re-read from the result. If the atomizer cannot be built there is no rewrite.
        if (!useType.isPlainType()) {
            try {
                use = Atomizer.makeAtomizer(use, null).simplify();
            } catch (XPathException e) {
                return null;
            }
            ExpressionTool.copyLocationInfo(f, use);
            useType = use.getItemType();
        }
        // When the comparison converts untyped operands to the other operand's type, some type
        // combinations wrap one side in an AtomicSequenceConverter whose converter is fixed now.
        // Numeric targets are widened to xs:double.
        boolean convertUntypedToOther = fc.convertsUntypedToOther();

        if (convertUntypedToOther) {
            ItemType valueType = value.getItemType().getAtomizedItemType();
            if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) && valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                // no action
            } else if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                    !th.isSubType(valueType, BuiltInAtomicType.STRING) &&
                    !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                // convert the "use" values to the type of the other operand, using xs:double for numeric types
                AtomicType targetType = (AtomicType) valueType;
                if (NumericType.isNumericType(targetType)) {
                    targetType = BuiltInAtomicType.DOUBLE;
                }
                use = new AtomicSequenceConverter(use, targetType);
                ((AtomicSequenceConverter) use).allocateConverterStatically(config, false);
            } else if ((valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                    !th.isSubType(useType, BuiltInAtomicType.STRING) &&
                    !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                // convert the lookup values, using xs:double for numeric types
                AtomicType targetType = (AtomicType) valueType;
                if (NumericType.isNumericType(targetType)) {
                    targetType = BuiltInAtomicType.DOUBLE;
                }
                value = new AtomicSequenceConverter(value, targetType);
                ((AtomicSequenceConverter) value).allocateConverterStatically(config, false);
            }
        }

        // Search for a key definition to support the query. If one is not found, create it.
        StructuredQName keyName;

        StaticContext env = visitor.getStaticContext();
        String defaultCollationName = env.getDefaultCollationName();
        KeyManager keyManager = env.getKeyManager();
        KeyDefinitionSet keySet;
        // Finding and adding key definitions happen together under the key manager's lock. Two
        // concurrent optimizations therefore cannot both miss the same definition, or both take
        // the same count for a generated name.
        synchronized (keyManager) {
            // A definition is looked up by pattern, use expression and default collation; when one
            // is found, its existing name is used for the call.
            keySet = keyManager.findKeyDefinition(pathFinder, use, defaultCollationName);
            if (keySet == null) {
                Configuration config = getConfiguration();
                SlotManager slotManager = config.makeSlotManager();
                // Slots for local variables are numbered across the pattern's expression first,
                // and the use expression continues from the count returned. The two never share a
                // slot in the key's single slot manager.
                int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
                ExpressionTool.allocateSlots(use, slots, slotManager);

                StringCollator collator;
                try {
                    collator = config.getCollation(defaultCollationName);
                } catch (XPathException e) {
                    return null;
                }
                // Generated names are kk100, kk101 and so on, in the Saxon namespace with prefix
                // saxon, offset by the current number of definitions. With 3 definitions the new
                // key is saxon:kk103.
                keyName = new StructuredQName("saxon", NamespaceUri.SAXON, "kk" + (100 + keyManager.getNumberOfKeyDefinitions()));
                SymbolicName symbolicName = new SymbolicName(169, keyName);
                KeyDefinition keyDef = new KeyDefinition(symbolicName, pathFinder, use, defaultCollationName, collator);
                keyDef.setPackageData(f.getPackageData());
                keyDef.setIndexedItemType((BuiltInAtomicType) useType.getPrimitiveItemType());
                keyDef.setConvertUntypedToOther(convertUntypedToOther);
                keyDef.setStackFrameMap(slotManager);
                // Strict comparison is set only when the original filter is a ValueComparison
                // (eq), not a general comparison (=).
                if (f.getFilter() instanceof ValueComparison) {
                    keyDef.setStrictComparison(true);
                }
                try {
                    keyManager.addKeyDefinition(keyName, keyDef, true, getConfiguration());
                } catch (XPathException err) {
                    throw new AssertionError(err);
                }
                keySet = keyManager.getKeyDefinitionSet(keyName);
            } else {
                keyName = keySet.getKeyName();
            }
        }
        Expression call;
        // key() takes a single document. When doc may give zero or several nodes, the call becomes
        // for $dd in doc return key(name, value, $dd). The documents are put into document order
        // unless doc has property 131072.
        if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
            // for $d in doc return key(k, value, $d)
            ForExpression forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(), doc.getCardinality()));
            forExp.setVariableQName(new StructuredQName("vv", NamespaceUri.SAXON_GENERATED_VARIABLE,  "dd" + forExp.hashCode()));
            Expression docs = doc;
            if (!docs.hasSpecialProperty(131072)) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);
            LocalVariableReference docVar = new LocalVariableReference(forExp);
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, docVar, rsc);
            forExp.setAction(call);
            call = forExp;
        } else {
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, doc, rsc);
        }
        ExpressionTool.copyLocationInfo(f, call);
        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }

    /**
     * For B[q][p] where p itself cannot use a key: builds the key call for B[q] and reapplies p to
     * its result as key(...)[p]. Returns null when the base is not a filter or its conversion
     * fails.
     */
    private Expression tryConvertingInnerPredicate(FilterExpression f, ExpressionVisitor visitor, Expression doc) {
        Expression base = f.getSelectExpression();
        if (base instanceof FilterExpression) {
            Expression pred = f.getFilter();
            Expression k = convertFilterExpressionToKey((FilterExpression) base, visitor, doc);
            if (k != null) {
                FilterExpression kf = new FilterExpression(k, pred);
                ExpressionTool.copyLocationInfo(f, kf);
                return kf;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Convert a path expression A/B/C[P], where the last step has a non-positional predicate,
     * into a filter expression (A/B/C)[P].
     *
     * @param pathExp the path expression to be rewritten
     * @param th      the type hierarchy cache
     * @return if successful, the filter expression; otherwise null
     */
    @Override
    public FilterExpression convertToFilterExpression(/*@NotNull*/ SlashExpression pathExp, /*@NotNull*/ TypeHierarchy th) {
        // Splits the path into its leading steps and its final step. A/B/C[P] gives steps [A, B]
        // and tail C[P].
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List<Expression> path = new ArrayList<Expression>(3);
        path.add(head);
        while (tail instanceof SlashExpression) {
            head = ((SlashExpression) tail).getFirstStep();
            path.add(head);
            tail = ((SlashExpression) tail).getRemainingSteps();
        }

        // For a non-positional filter tail, the steps are rebuilt around its base from right to
        // left, B/C and then A/(B/C). The predicate is then applied to the whole path, giving
        // (A/B/C)[P].
        if (tail instanceof FilterExpression &&
                !((FilterExpression)tail).isPositional(th)) {
            Expression predicate = ((FilterExpression) tail).getFilter();
            Expression last = ((FilterExpression) tail).getSelectExpression();
            // When the base was itself a filter, as in C[Q][P], the rebuilt path A/B/C[Q] is
            // converted again, so Q is also lifted to the outer level. An and-predicate is split
            // into a chain of filters.
            boolean repeat = last instanceof FilterExpression;
            for (int i = path.size() - 1; i >= 0; i--) {
                last = ExpressionTool.makePathExpression(path.get(i), last);
                ExpressionTool.copyLocationInfo(pathExp, last);
            }
            if (last instanceof SlashExpression && repeat) {
                FilterExpression e = convertToFilterExpression((SlashExpression) last, th);
                if (e != null) {
                    last = e;
                }
            }
            if (predicate instanceof BooleanExpression) {
                return expandComplexFilter(last, predicate);
            }
            FilterExpression fe = new FilterExpression(last, predicate);
            ExpressionTool.copyLocationInfo(pathExp, fe);
            trace("Moved predicate to outer level of path expression: ", fe);
            return fe;
        }
        return null;

    }

    /**
     * Split a filter predicate of the form A[a and b] into a chain of filter expressions,
     * one for each "and" component.
     */

    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
        // The components wrap one another in the order listAndComponents returns them, so A[a and
        // b] becomes A[a][b], with a applied first. The final cast requires at least one
        // component.
        List<Expression> list = new ArrayList<Expression>(4);
        BooleanExpression.listAndComponents(predicate, list);
        for (Expression exp : list) {
            FilterExpression fe = new FilterExpression(base, exp);
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }

    /**
     * Test whether a filterExpression is "indexable", which means it is an equality
     * comparison A=B where one operand depends on the focus and the other does not
     *
     * @param filter the expression to be tested
     * @return +1 if it is indexable with the first operand as the "use", -1 if it is indexable with the second
     * operand as the "use", 0 if it is not indexable
     */
    @Override
    public int isIndexableFilter(Expression filter) {
        // Only comparisons whose singleton operator is eq qualify; every other comparison or
        // non-comparison gives 0.
        if (filter instanceof ComparisonExpression && ((ComparisonExpression) filter).getSingletonOperator() == Token.FEQ) {
            return isIndexableComparison((ComparisonExpression) filter);
        } else {
            return 0;
        }
    }

    /**
     * Test whether a comparison X=Y is "indexable": one operand depends on the focus and not on
     * local variables, while the other does not depend on the focus
     *
     * @param filter the expression to be tested
     * @return +1 if it is indexable with the first operand as the "use", -1 if it is indexable with the second
     * operand as the "use", 0 if it is not indexable
     */
    private static int isIndexableComparison(ComparisonExpression filter) {
        // Comparisons with XPath 1.0 compatible rules are never indexed.
        if (filter instanceof GeneralComparison10) {
            return 0;
        }
        Expression lhs = filter.getLhsExpression();
        Expression rhs = filter.getRhsExpression();

        // One side must depend on the focus and lack dependency bit 0x80, while the other side
        // must not depend on the focus. So @id = $x gives +1, $x = @id gives -1, and @a = @b,
        // where both sides depend on the focus, gives 0.
        boolean lhsFocus = ExpressionTool.dependsOnFocus(lhs);
        boolean lhsVariable = (lhs.getDependencies() & 0x80) != 0;
        final boolean rhsFocus = ExpressionTool.dependsOnFocus(rhs);
        final boolean rhsVariable = (rhs.getDependencies() & 0x80) != 0;

        if (lhsFocus && !rhsFocus && !lhsVariable) {
            return 1;
        } else if (rhsFocus && !lhsFocus && !rhsVariable) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Reads the whole iterator into a SearchableValue.
     */
    @Override
    public GroundedValue makeIndexedValue(SequenceIterator iter) throws XPathException {
        return SearchableValue.makeSearchableValue(iter);
    }

    /**
     * When the pattern selects from a global variable, that variable is marked as indexed. Other
     * selections and other kinds of binding are left unchanged.
     */
    @Override
    public void optimizeNodeSetPattern(/*@NotNull*/ NodeSetPattern pattern) {
        Expression selection = pattern.getSelectionExpression();
        if (selection instanceof GlobalVariableReference) {
            Binding var = ((GlobalVariableReference) selection).getBinding();
            if (var instanceof GlobalVariable) {
                ((GlobalVariable) var).setIndexedVariable();
            }
        }
    }

    /**
     * Prepare an expression for streaming
     *
     * @param exp the expression to be prepared
     * @throws XPathException to indicate a static error
     */

    @Override
    public void prepareForStreaming(Expression exp) throws XPathException {
        // Calls prepareForStreaming on each node of the tree, passing the callback a plain Object
        // argument; the callback returns false for every node.
        ExpressionTool.processExpressionTree(exp, new Object(), (expr, arg) -> {
            expr.prepareForStreaming();
            return false;
        });
    }

    /**
     * Evaluate a streaming argument: if it is known to be grounded it is evaluated eagerly,
     * otherwise the result is an empty sequence.
     *
     * @param expr the expression to be evaluated
     * @param context the dynamic context
     * @return the result of the evaluation, or () if the expression is not grounded
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public Sequence evaluateStreamingArgument(Expression expr, XPathContext context) throws XPathException {
        // When the posture is not known, the superclass decides. A grounded argument is evaluated
        // eagerly, and any other posture yields the empty sequence.
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(expr);
        if (ps == null) {
            return super.evaluateStreamingArgument(expr, context);
        }
        if (ps.getPosture() == Posture.GROUNDED) {
            return ExpressionTool.eagerEvaluate(expr, context);
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Make a DocumentSorter conditional: sorting is only needed if the head of the path
     * can deliver more than one item.
     *
     * @param sorter the document sorter
     * @param path   the path expression that is the operand of the DocumentSorter
     * @return the path itself if no sorting is needed, a conditional sorter, or the original sorter
     */
    @Override
    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, SlashExpression path) {
        // A node-type ItemChecker on the head is looked through, so the cardinality of its base is
        // the one tested.
        Expression head = path.getFirstStep();
        Expression h2 = head;
        if (head instanceof ItemChecker && ((ItemChecker)head).getRequiredType() instanceof NodeTest) {
            h2 = ((ItemChecker) head).getBaseExpression();
        }
        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();
        // When the head gives at most one item and the remaining steps have property 0x20000, the
        // path is returned with no sorting.
        if (!Cardinality.allowsMany(h2.getCardinality()) && (stepProps & 0x20000) != 0) {
            return path;
        }
        // When the head is a variable, sorting is made conditional on exists(tail from item 2) of
        // a copy of the head, that is, on the variable holding two or more items. In every other
        // case the sorter is returned as given.
        if (h2 instanceof VariableReference && (stepProps & 0x20000) != 0) {
            Expression ref = head.copy(new RebindingMap());
            TailExpression tailExp = new TailExpression(ref, 2);
            Expression exists = SystemFunction.makeCall("exists", sorter.getRetainedStaticContext(), tailExp);
            return new ConditionalSorter(exists, sorter);
        }
        return sorter;

    }

    /**
     * Try to inline a function call.
     * This method may rewrite the function call as another expression, but only if it can do so as a static
     * rewriting. If it can't do this, it just returns the original function call unchanged.
     *
     * @param functionCall    the original function call
     * @param visitor         the expression visitor
     * @param contextItemType the static type of the context item
     * @return the result of inlining the function call.
     */
    @Override
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) {
        // Returns the call unchanged when the option bit is off, when the call is already being
        // inlined, when the function is not inlineable, or when inline expansion raises an error.
        if (!isOptionSet(8)) {
            return functionCall;
        }

        // avoid recursion on function inlining
        if (functionCall.isBeingInlined()) {
            return functionCall;
        }

        // Do not inline streamable functions
        UserFunction function = functionCall.getFunction();
        // A function with a declared streamability is refused without caching. Otherwise the
        // decision is computed once per function and cached with setInlineable: no calls to user
        // functions, no change of XSLT context, size within THRESHOLD_FOR_FUNCTION_INLINING, not a
        // memo function, independent of the focus, and in the same package as the call.
        boolean isInlineable;
        Optional<Boolean> functionInlineable = function.isInlineable();
        if (function.getDeclaredStreamability() != FunctionStreamability.UNCLASSIFIED) {
            isInlineable = false;
        } else if (!functionInlineable.isPresent()) {
            // A function with no body cannot be judged; the call is kept and nothing is cached, so
            // a later call is judged again.
            if (function.getBody() == null) {
                return functionCall;
            }
            List<UserFunction> calledFunctions = new ArrayList<>(10);
            ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
            int maxInlineSize = config.getConfigurationProperty(Feature.THRESHOLD_FOR_FUNCTION_INLINING);
            isInlineable = calledFunctions.isEmpty() &&
                    !ExpressionTool.changesXsltContext(function.getBody()) &&
                    ExpressionTool.expressionSize(function.getBody()) <= maxInlineSize &&
                    !function.isMemoFunction() &&
                    !ExpressionTool.dependsOnFocus(function.getBody()) &&
                    functionCall.getRetainedStaticContext().getPackageData() == function.getPackageData();
            function.setInlineable(isInlineable);
        } else {
            isInlineable = functionInlineable.get();
        }

        if (isInlineable && function.getNumberOfParameters() > function.getMinimumArity()) {
            isInlineable = false;   // refuse to deal with optional arguments
        }

        if (isInlineable) {
            // The call is flagged as being inlined before work starts, which makes the earlier
            // guard stop a nested attempt on the same call. The visitor's inlining flag is saved
            // here and restored in the finally block.
            functionCall.setBeingInlined(true);
            function.markAsInlined();
            boolean wasInlining = visitor.isInliningFunctions();
            visitor.setInliningFunctions(true);
            // The body is copied, so the function itself keeps its own body, and the copy keeps
            // the function's static context.
            Expression newBody = function.getBody().copy(new RebindingMap());
            // The inline copy retains the original static context
            newBody.setRetainedStaticContext(function.getRetainedStaticContext());
            UserFunctionParameter[] params = function.getParameterDefinitions();

            // Parameters are wrapped from last to first, each as a let whose sequence is a copy of
            // the matching argument, and body references are rebound to the let. For f($a, $b)
            // called as f(1, 2) the result is let $a := 1 return let $b := 2 return body, with the
            // first parameter outermost.
            for (int p = params.length - 1; p >= 0; p--) {
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArg(p).copy(new RebindingMap()));
                let.setAction(newBody);
                let.setRetainedStaticContext(function.getRetainedStaticContext());
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }

            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " + (fName==null ? "(anonymous)" : fName.getDisplayName()) + " inline: ", newBody);

                // The inlined body is simplified, type-checked with warnings suppressed, and
                // optimized as a component body.
                newBody = newBody.simplify();
                boolean saveSuppressed = visitor.isSuppressWarnings();
                visitor.setSuppressWarnings(true);
                newBody = newBody.typeCheck(visitor, contextItemType);
                newBody = ExpressionTool.optimizeComponentBody(newBody, null, visitor, contextItemType, true);
                // Functions whose determinism is not PROACTIVE get static property 8388608 set on
                // the inlined result.
                if (function.getDeterminism() != UserFunction.Determinism.PROACTIVE) {
                    newBody.setStaticProperty(8388608);
                }
                visitor.setSuppressWarnings(saveSuppressed);
                functionCall.setBeingInlined(false);
                return newBody;
            } catch (XPathException e) {
                // if the inline-expansion leads to an error, suppress the error and simply return
                // the original unoptimized expression.
                return functionCall;
            } finally {
                visitor.setInliningFunctions(wasInlining);
            }
        } else {
            return functionCall;
        }
    }

    /**
     * Try to convert an expression of the form "if (A=1) then X else if (A=2) then Y else if (A=3) then Z" to
     * a switch expression
     *
     * @param choose the expression to be examined
     * @param visitor     the expression visitor, supplies context information
     * @return a replacement switch expression, the original expression if conversion is not possible,
     * or null if the switch index cannot be built
     */
    @Override
    public Expression trySwitch(/*@NotNull*/ Choose choose, ExpressionVisitor visitor) {

        // Needs target edition "EE" and the option bit; choose expressions with fewer than 4
        // branches stay unchanged.
        if (!("EE".equals(visitor.getTargetEdition()) && isOptionSet(512))) {
            return choose;
        }
        if (choose.size() < 4) {
            // too few branches to be worth a switch
            return choose;
        }

        // SwitchCaseInfo collects one common left operand and its primitive type, plus parallel
        // lists of case values and actions. The collation comes from the choose's default
        // collation. The default action is the empty sequence unless the last condition is
        // literally true.
        SwitchExpression.SwitchCaseInfo switchCaseInfo =
                new SwitchExpression.SwitchCaseInfo();

        switchCaseInfo.commonlhs = null;
        switchCaseInfo.commontype = null;
        switchCaseInfo.index = new HashMap<>(choose.size());
        String defaultCollation = choose.getRetainedStaticContext().getDefaultCollationName();
        try {
            switchCaseInfo.collation = getConfiguration().getCollation(defaultCollation);
        } catch (XPathException e) {
            return choose;
        }
        switchCaseInfo.defaultAction = Literal.makeEmptySequence();

        int size = choose.size();
        for (int c = 0; c < size; c++) {
            Expression condition = choose.getCondition(c);
            // A last condition that is a literal true acts as the otherwise branch. Every other
            // branch must have the same default collation as the choose, and must pass
            // processSwitchCondition, or the choose is kept.
            boolean isOtherwise = c == size - 1 && Literal.hasEffectiveBooleanValue(condition, true);
            if (isOtherwise) {
                switchCaseInfo.defaultAction = choose.getAction(c);
            } else if (!defaultCollation.equals(condition.getRetainedStaticContext().getDefaultCollationName())) {
                return choose;
            } else {
                boolean success = processSwitchCondition(condition, choose.getAction(c), switchCaseInfo);
                if (!success) {
                    return choose;
                }
            }
        }
        // If the index cannot be built, null is returned rather than the choose, so callers must
        // handle both.
        if (!switchCaseInfo.makeIndex()) {
            return null;
        }
        return new SwitchExpression(switchCaseInfo);
    }

    /**
     * Accepts lhs eq literal, and or-combinations of them sharing one action. For (A eq 1 or A eq
     * 2), both values are recorded, each with the same action. A general comparison, a non-eq
     * operator or a non-atomic right side rejects the whole switch.
     */
    private boolean processSwitchCondition(Expression condition, Expression action, SwitchExpression.SwitchCaseInfo switchCaseInfo) {
        if (condition instanceof OrExpression) {
            boolean lhsAccepted = processSwitchCondition(((OrExpression) condition).getLhsExpression(), action, switchCaseInfo);
            return lhsAccepted && processSwitchCondition(((OrExpression) condition).getRhsExpression(), action, switchCaseInfo);
        } else if (!(condition instanceof ComparisonExpression)) {
            return false;
        } else if (condition instanceof GeneralComparison) {
            return false;
        }
        if (((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
            return false;
        }

        Expression lhs = ((ComparisonExpression) condition).getLhsExpression();
        Expression rhs = ((ComparisonExpression) condition).getRhsExpression();
        if (!Literal.isAtomic(rhs)) {
            return false;
        }

        // When untyped values would be compared as numbers, a copy of the left operand is
        // converted from untyped to xs:double. That converted form is then the one matched against
        // the common operand.
        if (((ComparisonExpression) condition).getAtomicComparer() instanceof UntypedNumericComparer ||
                condition instanceof ValueComparison && ((ValueComparison)condition).convertsUntypedToOther()) {
            UntypedSequenceConverter usc = new UntypedSequenceConverter(lhs.copy(new RebindingMap()), BuiltInAtomicType.DOUBLE);
            Converter conv = usc.allocateConverter(getConfiguration(), true);
            usc.setConverter(conv);
            lhs = usc;
        }
        // The first case fixes the common operand and the literal's primitive type, which must be
        // ordered. Each later case needs an operand equal by isEqual and the same primitive type:
        // A eq 1, A eq 2, A eq "x" fails at the third case because xs:string is not xs:integer.
        if (switchCaseInfo.commonlhs == null) {
            switchCaseInfo.commonlhs = lhs;
            switchCaseInfo.commontype = (BuiltInAtomicType) rhs.getItemType().getPrimitiveItemType();
            if (!switchCaseInfo.commontype.isOrdered(false)) {
                return false;
            }
        } else {
            if (!switchCaseInfo.commonlhs.isEqual(lhs)) {
                return false;
            }
            if (!switchCaseInfo.commontype.equals(rhs.getItemType().getPrimitiveItemType())) {
                return false;
            }
        }
        // Date and time literals reject the whole switch. Accepted values and their actions are
        // appended at the same index.
        AtomicValue value = (AtomicValue) ((Literal) rhs).getGroundedValue();
        if (value instanceof CalendarValue) {
            // date/time values are not handled
            return false;
        }
        switchCaseInfo.values.add(value);
        switchCaseInfo.actions.add(action);
        return true;
    }


    /**
     * Walks an or-tree left to right. Each eq or = comparison goes to comparisonExprFixup, which
     * groups right operands by left operand in map, and everything else is appended to otherExps.
     * commonParts counts additions to an existing group and is threaded through the recursion as
     * the return value.
     */
    public int gatherOrExpressions(int commonParts, ExpressionVisitor visitor, ContextItemStaticInfo contextItemType,
                                    HashMap<Expression, List<Expression>> map,
                                    List<Expression> otherExps, Expression expr) {
        if (expr instanceof OrExpression) {
            OrExpression orExpr = (OrExpression)expr;
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExps, orExpr.getLhsExpression());
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExps, orExpr.getRhsExpression());
        } else if (expr instanceof ComparisonExpression) {
            ComparisonExpression compExpr = (ComparisonExpression)expr;
            int op;
            // The operator comes from the binary form, or from a CompareToConstant's singleton
            // operator; other comparison classes go to otherExps ungrouped.
            if (compExpr instanceof BinaryExpression) {
                BinaryExpression exprBin = (BinaryExpression)expr;
                op = exprBin.getOperator();
            } else if (compExpr instanceof CompareToConstant) {
                CompareToConstant intConst = (CompareToConstant)expr;
                op = intConst.getSingletonOperator();
            } else {
                otherExps.add(expr);
                return commonParts;
            }
            Expression left = compExpr.getLhsExpression();
            Expression right = compExpr.getRhsExpression();
            if ((!compExpr.convertsUntypedToOther()) &&
                ((left.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC))
                            && (!UType.STRING_LIKE.subsumes(right.getItemType().getUType()))
                    ||
                    (right.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC))
                            && (!UType.STRING_LIKE.subsumes(left.getItemType().getUType())))) {
                // an operand may be untyped while the other is not string-like: leave this comparison alone
                otherExps.add(expr);
                return commonParts;
            }
            // Otherwise, add operands to list
            if (op == Token.FEQ || op == Token.EQUALS) {
                // Only = and eq comparisons are grouped; other operators are kept as they are in
                // otherExps.
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                commonParts = comparisonExprFixup(commonParts, map, otherExps, th, expr, left, right);
            } else {
                otherExps.add(expr);
            }
        } else {
            otherExps.add(expr);
        }
        return commonParts;
    }

    /**
     * Optimize an 'or' expression where it is possible to combine comparisons to produce general-comparisons
     *
     * @param visitor                 the expression visitor used by the optimizer
     * @param contextItemType the context item type
     * @param orExpr                  the "or" expression to be optimized
     * @return the optimized expression (which may be the same as the original expression)
     */
    @Override
    public Expression tryGeneralComparison(ExpressionVisitor visitor,
                                           ContextItemStaticInfo contextItemType, OrExpression orExpr)
            throws XPathException {
        // A rewrite needs at least two comparisons joined to an existing group. $a eq 1 or $a eq 2
        // or $b eq 3 gives {$a: [1, 2], $b: [3]} with commonParts 1, so orExpr is kept. With $a eq
        // 1 or $a eq 2 or $a eq 3, commonParts is 2 and the result becomes $a = (1, 2, 3).
        int commonParts = 0;
        HashMap<Expression, List<Expression>> map = new HashMap<Expression, List<Expression>>();
        List<Expression> otherExp = new ArrayList<Expression>();

        commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExp, orExpr);

        if (commonParts <= 1) {
            return orExpr;
        }

        Expression newExpr = null;
        Expression previous = null;
        RetainedStaticContext nsResolver = orExpr.getRetainedStaticContext();

        // First process the expressions where a single common subexpression has been aggregated
        for (Map.Entry<Expression, List<Expression>> entry : map.entrySet()) {

            // Each group becomes key = (values) as a GeneralComparison20 over a block of the
            // collected values, type-checked. Groups are joined with or in HashMap iteration
            // order, not source order.
            Expression comparison = new GeneralComparison20(entry.getKey(), Token.EQUALS,
                                       Block.makeBlock(entry.getValue()));
            comparison.setRetainedStaticContext(nsResolver);

            Expression e = comparison.typeCheck(visitor, contextItemType);
            if (e != null) {
                comparison = e;
            }

            if (previous != null) {
                newExpr = new OrExpression(previous, comparison);
                previous = newExpr;
            } else {
                previous = comparison;
                newExpr = previous;
            }
        }

        previous = newExpr;
        // Then process the ones with no optimization
        for (Expression otherExpr : otherExp) {
            if (previous != null) {
                newExpr = new OrExpression(previous, otherExpr);
                previous = newExpr;
            } else {
                previous = otherExpr;
            }
        }

        // The rebuilt expression is type-checked and optimized. If it collapsed to a single
        // general comparison, optimizeGeneralComparison is applied to it directly.
        if (newExpr != null) {
            newExpr = newExpr.typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            if (newExpr instanceof GeneralComparison) {
                return optimizeGeneralComparison(visitor, (GeneralComparison) newExpr, false, contextItemType);
            } else {
                return newExpr;
            }

        } else {
            return orExpr;
        }
    }

    private int comparisonExprFixup(int commonParts, HashMap<Expression, List<Expression>> map,
                                    List<Expression> otherExp, TypeHierarchy th,
                                    Expression second,
                                    Expression left, Expression right) {
        boolean checkSecondExpr;
        boolean checkOperands;

        // A value comparison is left ungrouped in otherExp when one side lacks special property
        // 0x4000000 and may be untypedAtomic, while the other may be a string or untypedAtomic.
        // Every other comparison is grouped by its left operand, using expression equality and
        // hashing as map keys.
        checkSecondExpr = second instanceof ValueComparison;
        checkOperands = checkSecondExpr &&
                (left.getSpecialProperties() & 0x4000000) == 0 &&
                th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT &&
                (th.relationship(right.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
                        th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT);
        checkOperands = checkSecondExpr && (checkOperands || (
                (right.getSpecialProperties() & 0x4000000) == 0 &&
                        th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT &&
                        (th.relationship(left.getItemType(), BuiltInAtomicType.STRING) != Affinity.DISJOINT ||
                                th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != Affinity.DISJOINT)));

        if (checkOperands) {
            otherExp.add(second);
        } else {
            if (!map.containsKey(left)) {
                List<Expression> valueList = new ArrayList<Expression>();
                valueList.add(right);
                map.put(left, valueList);
            } else {
                map.get(left).add(right);
                commonParts++;
            }
        }
        return commonParts;
    }

    /**
     * Promote expressions to global variables within functions/templates etc
     *
     * @param expr                   the outermost expression of the function/template/etc
     * @param globalVariableManager  the manager responsible for the global variables
     * @param visitor the expression visitor
     * @return the expression after promoting subexpressions, or null if the option is not enabled
     */

    @Override
    public Expression promoteExpressionsToGlobal(Expression expr, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor)
    throws XPathException {
        // Null, not expr, is returned when the option bit is off.
        if (isOptionSet(2)) {
            GlobalExtractor extractor = new GlobalExtractor(expr, globalVariableManager, visitor);
            return extractor.extractGlobals();
        }
        return null;
    }

    /**
     * Eliminate common subexpressions within an expression
     * @param in the expression to be optimized
     * @return the optimized expression
     */
    @Override
    public Expression eliminateCommonSubexpressions(Expression in) {
        // A new CommonSubexpressionPromoter holding this optimizer is made for each call; with the
        // option bit off the input is returned unchanged.
        if (isOptionSet(128)) {
            return new CommonSubexpressionPromoter(this).promoteCommonSubexpressions(in);
        }
        return in;
    }

    /**
     * Convert an instruction into a multithreaded form, if appropriate and allowed.
     *
     * @param instruction The instruction to be converted
     * @return the converted instruction
     */
    @Override
    public Expression generateMultithreadedInstruction(Expression instruction) {
        // Only a ForEach without a tail call, and only with ALLOW_MULTITHREADING, is converted.
        // Its select, action and thread-count expressions move to a MultithreadedForEach, and the
        // instruction flag is copied across.
        if (instruction instanceof ForEach &&
                config.getBooleanProperty(Feature.ALLOW_MULTITHREADING) && !((ForEach) instruction).isContainsTailCall()) {
            ForEach base = (ForEach) instruction;
            MultithreadedForEach result = new MultithreadedForEach(base.getSelectExpression(), base.getActionExpression(), false,
                                                                    base.getNumberOfThreadsExpression());
            result.setInstruction(base.isInstruction());
            return result;
        }
        return instruction;
    }

    /**
     * Optimize an xsl:number instruction
     *
     * @param ni          the xsl:number instruction
     * @param contextInfo information about the context item type
     * @return an accumulator-based replacement expression, or null if no optimization is possible
     */
    @Override
    public Expression optimizeNumberInstruction(NumberInstruction ni, ContextItemStaticInfo contextInfo) {
        // Only level code 2 with the context item as select is rewritten. Without a count pattern,
        // one is made from a context item type that is a name test; otherwise null is returned.
        if (ni.getLevel() == 2 && ni.getSelect() instanceof ContextItemExpression) {
            Pattern count = ni.getCount();
            if (count == null) {
                if (contextInfo.getItemType() instanceof NameTest) {
                    count = new NodeTestPattern((NameTest)contextInfo.getItemType());
                } else {
                    return null;
                }
            }
            Pattern from = ni.getFrom();
            // Patterns that contain variables or set current() are refused, as are context items
            // that might be attribute or namespace nodes.
            if (Pattern.patternContainsVariable(count) || Pattern.patternContainsVariable(from)) {
                return null;
            }
            if (count instanceof PatternThatSetsCurrent || from instanceof PatternThatSetsCurrent) {
                return null;
            }
            // Now check that the context item cannot be an attribute or namespace node
            TypeHierarchy th = getConfiguration().getTypeHierarchy();
            if (th.relationship(contextInfo.getItemType(), NodeKindTest.ATTRIBUTE) != Affinity.DISJOINT) {
                return null;
            }
            if (th.relationship(contextInfo.getItemType(), NodeKindTest.NAMESPACE) != Affinity.DISJOINT) {
                return null;
            }

            // Create an accumulator-and-rules to count the matching nodes
            SlotManager slots = getConfiguration().makeSlotManager();
            // Slot 0 is reserved for the supplied value, so the increment rule reads it as
            // parameter 0 and computes value + 1.
            StructuredQName valueName = NamespaceUri.NULL.qName("value");
            slots.allocateSlotNumber(valueName, null);
            SuppliedParameterReference ref = new SuppliedParameterReference(0);
            ArithmeticExpression increment = new ArithmeticExpression(ref, Token.PLUS, Literal.makeLiteral(Int64Value.PLUS_ONE, ni));
            // The integer-plus-integer calculator is fixed here; the accumulated value starts at 0
            // and each rule adds 1 or sets 0 or 1.
            increment.setCalculator(Calculator.INTEGER_INTEGER[0]);
            increment.setRetainedStaticContext(ni.getRetainedStaticContext());
            ExpressionTool.allocateSlots(increment, 1, slots);
            AccumulatorRule ruleTarget = new AccumulatorRule(increment, slots, false);
            // Three rules feed the accumulator. The count rule adds 1. The from rule resets to 0.
            // When count and from types may overlap, a rule for nodes matching both sets the value
            // to 1, and each rule is given different numbers in the Rule constructor.
            Rule rule = new Rule(count, ruleTarget, 0, 0, 0, 0, 0);
            StructuredQName genName = new StructuredQName("anon", NamespaceUri.ANONYMOUS, "n" + ni.hashCode());
            SimpleMode rules = new SimpleMode(genName);
            rules.addRule(count, rule);
            if (from != null) {
                ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.ZERO, ni), slots, false);
                rule = new Rule(from, ruleTarget, 1, 0, 1, 0, 0);
                rules.addRule(from, rule);
                if (th.relationship(count.getItemType(), from.getItemType()) != Affinity.DISJOINT) {
                    // These two rules are potentially ambiguous
                    Pattern both = new IntersectPattern(from, count);
                    ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.PLUS_ONE, ni), slots, false);
                    rule = new Rule(both, ruleTarget, 2, 0, 2, 0, 0);
                    rules.addRule(both, rule);

                }
            }
            // Pattern slots are allocated and rankings computed once all rules are in place; a
            // failed ranking gives null and no rewrite.
            rules.allocateAllPatternSlots();
            try {
                rules.computeRankings(1);
            } catch (XPathException e) {
                return null;
            }
            // The accumulator holds one integer, starts from 0 and applies its rules before
            // descent.
            Accumulator acc = new Accumulator();
            acc.setType(SequenceType.SINGLE_INTEGER);
            acc.setPreDescentRules(rules);
            acc.setAccumulatorName(genName);
            acc.setInitialValueExpression(Literal.makeLiteral(Int64Value.ZERO, ni));
            acc.setSlotManagerForInitialValueExpression(getConfiguration().makeSlotManager());
            // The accumulator is made universally applicable and registered in the package's
            // registry as a private component under the generated name anon:n followed by ni's
            // hash code. ni.getPackageData() must be a StylesheetPackage.
            acc.setUniversallyApplicable(true);
            StylesheetPackage pack = (StylesheetPackage) ni.getPackageData();
            AccumulatorRegistry registry = pack.getAccumulatorRegistry();
            registry.addAccumulator(acc);
            Component co = Component.makeComponent(acc, Visibility.PRIVATE, VisibilityProvenance.DEFAULTED, pack, pack);
            acc.setDeclaringComponent(co);

            try {
                // xsl:number is replaced by accumulator-before(name)[. ne 0], so a count of 0
                // yields the empty sequence. The function set is built in, so an XPathException
                // here is raised as an AssertionError.
                SystemFunction fn = XSLT30FunctionSet.getInstance().makeFunction("accumulator-before", 1);
                fn.setRetainedStaticContext(ni.getRetainedStaticContext());
                Expression call = fn.makeFunctionCall(new StringLiteral(genName.getEQName()));
                Expression nonZero = new CompareToIntegerConstant(new ContextItemExpression(), Token.FNE, 0L);
                Expression result = new FilterExpression(call, nonZero);
                if (!(ni.getSelect() instanceof ContextItemExpression)) {
                    result = new SlashExpression(ni.getSelect(), result);
                }
                ExpressionTool.copyLocationInfo(ni, result);
                result.setRetainedStaticContext(ni.getRetainedStaticContext());

                trace("Replaced xsl:number instruction by accumulator", result);
                return result;
            } catch (XPathException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /**
     * Assess the streamability of a function
     * @param sourceFunction The source function being compiled
     * @param compiledFunction The compiled function
     */

    @Override
    public void assessFunctionStreamability(XSLFunction sourceFunction, UserFunction compiledFunction) {
        // Unclassified functions are not checked. The body is analysed with an absent context
        // item, and each declared category sets rules on the first argument's cardinality, the
        // posture and the sweep. Only the first failed rule is reported, through
        // unstreamableFunction.
        FunctionStreamability ability = compiledFunction.getDeclaredStreamability();
        if (ability == FunctionStreamability.UNCLASSIFIED) {
            return;
        }
        List<String> reasons = new ArrayList<>();
        // reasons collects the analysis's explanations; only the absorbing case below includes
        // them in its message.
        PostureAndSweep ps = Streamability.getStreamability(
                compiledFunction.getBody(), ContextItemStaticInfoEE.ABSENT, reasons);
        switch (ability) {
            case ABSORBING:
                // absorbing: a roaming posture or free-ranging sweep fails with the collected
                // reasons appended, and any posture other than grounded also fails.
                if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                    StringBuilder message = new StringBuilder("Function " + compiledFunction.getFunctionName().getDisplayName() + " is not streamable");
                    for (String reason : reasons) {
                        message.append(". ").append(reason);
                    }
                    unstreamableFunction(sourceFunction, compiledFunction, message.toString());
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    String message = "A function with streamability=absorbing must return grounded items";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;
            case ASCENT:
                // The ascent, filter, inspection and shallow-descent categories each first require
                // that argument 0 accepts at most one item, then check posture, then sweep.
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=ascent must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (!(ps.getPosture() == Posture.GROUNDED || ps.getPosture() == Posture.CLIMBING)){
                    String message = "A function with streamability=ascent must return either grounded items or nodes reachable via the ancestor-or-self axis";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() != Sweep.MOTIONLESS){
                    String message = "A function with streamability=ascent must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;
            case FILTER:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=filter must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.STRIDING) {
                    String message = "A function with streamability=filter must return striding nodes";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    String message = "A function with streamability=filter must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;
            case INSPECTION:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=inspection must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    String message = "A function with streamability=inspection must not return streamed nodes";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }  else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    String message = "A function with streamability=inspection must not consume the input stream";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;
            case SHALLOW_DESCENT:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    String message = "The first argument of a function with streamability=shallow-descent must not accept a sequence of more than one item";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getPosture() != Posture.STRIDING) {
                    String message = "A function with streamability=shallow-descent must be striding (that is, must return nodes reachable via the child or attribute axis)";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                } else if (ps.getSweep() == Sweep.FREE_RANGING) {
                    String message = "The function body is free-ranging";
                    unstreamableFunction(sourceFunction, compiledFunction, message);
                }
                break;

            default:
                break;
        }
    }

    /**
     * With STREAMING_FALLBACK, issues warning XTSE3430, marks the function unclassified, and flags
     * the compilation as falling back to non-streaming. Otherwise a compile error with the same
     * code is reported.
     */
    private void unstreamableFunction(XSLFunction fn, UserFunction compiledFunction, String message) {
        if (config.getBooleanProperty(Feature.STREAMING_FALLBACK)) {
            message += ". Falling back to unstreamed implementation";
            fn.issueWarning(message, "XTSE3430");
            // Keep the compiled function, but declare it as unclassified.
            compiledFunction.setDeclaredStreamability(FunctionStreamability.UNCLASSIFIED);
            fn.getCompilation().setFallbackToNonStreaming(true);
        } else {
            fn.compileError(message, "XTSE3430");
        }
    }
}
