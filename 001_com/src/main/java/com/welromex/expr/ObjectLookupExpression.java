package com.welromex.expr;

import com.welromex.functions.extfn.ObjectMap;

import java.util.Map;
import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PullElaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.hof.CurriedFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * A lookup expression applied to an external Java object: the left-hand operand yields
 * the object, and the right-hand operand yields the name of the method to be selected.
 */

public class ObjectLookupExpression extends LookupExpression  {

    /**
     * Set by typeCheck only when the method name is a string literal and the object's static type
     * is a Java external object type. When non-null, evaluation binds each object as the first
     * argument of this function and skips the run-time lookup by name.
     */
    private FunctionItem reflexiveFunction = null;

    /**
     * Create an (untyped) ObjectLookupExpression
     *
     * @param lhs the expression evaluated to produce the object
     * @param rhs the field name as an XPath expression
     */

    public ObjectLookupExpression(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    /**
     * Get the static item type of the expression.
     *
     * @return If the field name is static, the static return type of the function;
     * otherwise the item() type
     */

    @Override
    public final /*@NotNull*/ ItemType getItemType() {
        // A method is looked up only when the object type and the method name are both known
        // statically. A name with no entry gives the error type, and anything else gives item().
        ItemType it0 = getLhsExpression().getItemType();
        if (it0 instanceof JavaExternalObjectType) {
            if (getRhsExpression() instanceof StringLiteral) {
                String method = ((StringLiteral)getRhsExpression()).stringify();
                Map<String, FunctionItem> m =
                        getConfiguration().makeMethodMap(((JavaExternalObjectType) it0).getJavaClass(), method);
                FunctionItem f = m.get(method);
                if (f != null) {
                    return f.getFunctionItemType();
                } else {
                    return ErrorType.getInstance();
                }
            }
        }
        return AnyItemType.getInstance();
    }

    /**
     * Type-check the expression.
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Configuration config = visitor.getConfiguration();
        getLhs().typeCheck(visitor, contextInfo);
        // This is recorded after the left operand is type-checked, so it reflects any rewrite of
        // that operand; computeCardinality reads it.
        isSingleContainer = getLhsExpression().getCardinality() == StaticProperty.ALLOWS_ONE;
        getRhs().typeCheck(visitor, contextInfo);
        Supplier<RoleDiagnostic> role = () -> new RoleDiagnostic(1, "?", 1);
        TypeChecker tc = config.getTypeChecker(false);
        SequenceType req = BuiltInAtomicType.STRING.oneOrMore();
        // The name must be one or more strings. The checker may wrap or replace the operand, so
        // the literal test below sees the checked expression.
        setRhsExpression(tc.staticTypeCheck(getRhsExpression(), req, role, visitor));
        // This is taken after the static check because that check can change the operand and its
        // cardinality.
        isSingleEntry = getRhsExpression().getCardinality() == StaticProperty.ALLOWS_ONE;

        // if the field name is known statically, obtain the method directly

        if (getRhsExpression() instanceof StringLiteral
                && getLhsExpression().getItemType() instanceof JavaExternalObjectType) {
            ItemType containerType = getLhsExpression().getItemType();
            JavaExternalObjectType target = (JavaExternalObjectType)containerType;
            Class<?> theClass = target.getJavaClass();
            String methodName = ((StringLiteral) getRhsExpression()).stringify();
            // Returning here leaves reflexiveFunction null, so evaluation takes the run-time path
            // with the key "this".
            if (methodName.equals("this")) {
                // special case: treat as a no-op
                return this;
            }
            Map<String, FunctionItem> methodMap = ObjectMap.makeMethodMap(config, theClass, methodName);
            FunctionItem f = methodMap.get(methodName);
            // A missing entry means no single method matched the name, and it is reported as a
            // static type error at this expression.
            if (f != null) {
                reflexiveFunction = f;
            } else {
                throw new XPathException("No unique method " + methodName + " found in " + theClass,
                                         "XPTY0004")
                        .asTypeError().withLocation(getLocation());
            }
        }
        return this;
    }

    /**
     * Copy the expression. This makes a deep copy.
     * @param rebindings  variables that need to be re-bound
     *
     * @return the copy of the original expression
     */
    @Override
    public LookupExpression copy(RebindingMap rebindings) {
        // reflexiveFunction is not carried over, so the copy uses the run-time lookup unless
        // typeCheck runs on it again.
        ObjectLookupExpression exp = new ObjectLookupExpression(
                getLhsExpression().copy(rebindings),
                getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        // The container here is a Java object, never an array or map.
        exp.isArrayLookup = false;
        exp.isMapLookup = false;
        exp.isSingleEntry = isSingleEntry;
        exp.isSingleContainer = isSingleContainer;
        return exp;
    }

    /**
     * Compute the static cardinality
     */

    @Override
    protected int computeCardinality() {
        // One object and one name give at most one item. Any other combination may give several.
        if (isSingleContainer && isSingleEntry) {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        } else {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
    }

    /**
     * Return an Iterator to iterate over the values of the sequence.
     *
     * @param context The dynamic context for the evaluation.
     * @return a SequenceIterator that can be used to iterate over the result
     *         of the expression.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Iteration goes through the elaborator so the pull logic exists in one place.
        return makeElaborator().elaborateForPull().iterate(context);
    }


    /**
     * Elaborator for an object lookup expression.
     */

    public static class ObjectLookupElaborator extends PullElaborator {
        @Override
        public PullEvaluator elaborateForPull() {
            ObjectLookupExpression expr = (ObjectLookupExpression)getExpression();
            PullEvaluator lhsPull = expr.getLhsExpression().makeElaborator().elaborateForPull();
            if (expr.reflexiveFunction != null) {
                FunctionItem reflexiveFunction = expr.reflexiveFunction;
                // Example: for a method of arity 3, each array has three slots. Only slot 0 is
                // filled, with the object, and the other two stay null.
                int arity = reflexiveFunction.getArity();
                return context -> {
                    SequenceIterator baseIterator = lhsPull.iterate(context);
                    return ItemMappingIterator.map(baseIterator, item -> {
                        // A fresh array is made per item because each curried function keeps its
                        // own bound arguments.
                        Sequence[] boundArgs = new Sequence[arity];
                        boundArgs[0] = item;
                        return new CurriedFunction(reflexiveFunction, boundArgs);
                    });
                };
            } else {
                return context -> {
                    // The name operand is elaborated and evaluated on every call, because its
                    // value is only known at run time.
                    PullEvaluator rhsPull = expr.getRhsExpression().makeElaborator().elaborateForPull();
                    SequenceIterator baseIterator = lhsPull.iterate(context);
                    GroundedValue rhs;
                    try {
                        // The unchecked wrapper is unwrapped so the caller receives the checked
                        // XPathException.
                        rhs = SequenceTool.toGroundedValue(rhsPull.iterate(context));
                    } catch (UncheckedXPathException e) {
                        throw e.getXPathException();
                    }
                    // Each object item is turned into a map of its members for each name, and the
                    // entry for the name is the result item.
                    Configuration config = context.getConfiguration();
                    return new MappingIterator(baseIterator,
                                               item -> ItemMappingIterator.map(rhs.iterate(),
                                                       k -> (Item) config.externalObjectAsMap((ObjectValue) item, k.getUnicodeStringValue().toString()).get((StringValue) k)));
                };
            }
        }
    }

}
