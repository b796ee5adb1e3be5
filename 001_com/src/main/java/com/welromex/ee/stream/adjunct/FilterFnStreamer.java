package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.functions.hof.FunctionSequenceCoercer;
import net.sf.saxon.functions.hof.UserFunctionReference;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * An item feed that consumes an input sequence (supplied incrementally) and passes to the next item feed
 * the subsequence of the input for which a predicate is true. The predicate function is required
 * to operate in "inspection" mode (reading a subtree of the supplied item without consuming it).
 */
public class FilterFnStreamer extends FilteringAdjunct {


    /**
     * Compute the streamability of a call on a filtering function.
     *
     * @param contextInfo
     * @param reasons
     * @return the posture and sweep, or ROAMING_AND_FREE_RANGING if the predicate function is unsuitable
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression exp = getExpression();
        Iterable<Operand> ops = exp.operands();
        PostureAndSweep ps = Streamability.generalStreamabilityRules(exp, ops, contextInfo, reasons);
        // The predicate function is checked only when the call consumes the stream and is not
        // grounded; in every other case the general result stands.
        if (ps.getSweep() == Sweep.CONSUMING && ps.getPosture() != Posture.GROUNDED) {
            Expression fn = ((SystemFunctionCall) exp).getArg(1);
            if (checkPredicateFunction(fn, reasons)) {
                return ps;
            } else {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        } else {
            return ps;
        }
    }

    /**
     * Static method to examine the predicate function supplied to filter() and similar
     * functions, and perform optimizations based on its static properties.
     *
     * @param fn      the expression supplied as the function argument of filter()
     * @param reasons for diagnostics
     * @return true if the function can be treated for streaming purposes as having a declared streamability
     * of auto/inspection; false if it should be treated as roaming (and therefore likely to fail.)
     */

    public static boolean checkPredicateFunction(Expression fn, List<String> reasons) {
        // A coercion wrapper is removed first so that a function reference beneath it can still be
        // recognised.
        if (fn instanceof FunctionSequenceCoercer) {
            fn = ((FunctionSequenceCoercer) fn).getBaseExpression();
        }
        UserFunction uf = null;
        if (fn instanceof UserFunctionReference) {
            uf = (UserFunction)((UserFunctionReference) fn).getFixedTarget().getActor();
        }
        // Only a static reference to a user function can be checked; any other function expression
        // makes the call non-streamable.
        if (uf == null) {
            if (reasons != null) {
                reasons.add("Call to " + fn.getParentExpression().toShortString() + " is not streamable, because the predicate function is not statically known");
            }
            return false;
        } else {
            // user-defined function
            if (uf.getFunctionName().hasURI(NamespaceUri.ANONYMOUS)) {
                // anonymous function: set the streamability of its parameter
                UserFunctionParameter first = uf.getParameterDefinitions()[0];
                // An anonymous function's first parameter is marked inspection, and its required
                // type is rebuilt with cardinality code 16384 while keeping the primary type.
                first.setFunctionStreamability(FunctionStreamability.INSPECTION);
                first.setRequiredType(
                        new SequenceType(first.getRequiredType().getPrimaryType(), 16384));
                // check that its use of the parameter is in fact inspection
                Expression body = uf.getBody();
                PostureAndSweep bodyPS = Streamability.getStreamability(body, ContextItemStaticInfoEE.ABSENT, reasons);
                // The body must be both grounded and motionless, because it may only inspect the
                // streamed item, not consume it.
                if (bodyPS.getPosture() != Posture.GROUNDED || bodyPS.getSweep() != Sweep.MOTIONLESS) {
                    if (reasons != null) {
                        reasons.add("The body of the predicate function must be grounded and motionless");
                    }
                    return false;
                }
            } else {
                // A named function qualifies only if it is declared with streamability inspection.
                if (uf.getDeclaredStreamability() == FunctionStreamability.INSPECTION) {
                    // OK
                } else {
                    if (reasons != null) {
                        reasons.add("Call to " + fn.getParentExpression().toShortString() + " is not streamable, because the predicate function is not declared with streamability='inspection'");
                    }
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        // The function item is evaluated once per feed. The single argument array is reused for
        // every call.
        FunctionItem function = (FunctionItem)((SystemFunctionCall) getExpression()).getArg(1).evaluateItem(context);
        Sequence[] args = SequenceTool.makeSequenceArray(1);
        return new FilteringFeed.FilterLambda((item, position) -> {
            args[0] = item;
            // The function result's first item is cast to BooleanValue, so the function must
            // return a boolean as its first item.
            return ((BooleanValue)function.call(context, args).head()).getBooleanValue() ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.SKIP;
        });
    }

}
