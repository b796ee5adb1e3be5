/*
 * Decides how a call to a user-defined function behaves in a streamable template rule, based on
 * the function's declared streamability category, and refuses to stream such calls at run time.
 * computeStreamability takes the call's operands from copy(), gives each argument after the first
 * a usage derived from its declared type, sets the first argument's usage by category, and applies
 * the general streamability rules to that array. getWatchMaker returns null and makeItemFeed
 * always throws, so the static analysis is the only service this adjunct supplies.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;

public class UserFunctionCallAdjunct extends StreamingAdjunct
    implements FeedMaker {
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null reasons list is replaced by a local one so the default branch can add to it
        // without a null check; entries added then are not seen by the caller.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        final UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        FunctionStreamability category = target.getDeclaredStreamability();
        // Usages are changed on the array returned by copy(), and that array, not the call itself,
        // is what the general rules receive.
        Operand[] operanda = exp.getOperanda().copy();
        // Starting at 1 leaves argument 0 for the category switch; for a three-parameter function,
        // the types of arguments 1 and 2 set their usages here.
        for (int i=1; i<operanda.length; i++) {
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        switch (category) {
            case UNCLASSIFIED:
                // Reaching this method with an unclassified or absorbing function is treated as an
                // impossible state, not as a streamability failure.
                throw new AssertionError();
            case ABSORBING:
                throw new AssertionError();
            case ASCENT: {
                // For ascent, the first argument is only inspected, and the general result is then
                // narrowed to one of three fixed outcomes.
                operanda[0].setUsage(OperandUsage.INSPECTION);
                PostureAndSweep ps0 = Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
                // A roaming posture or any sweep other than motionless collapses the whole call to
                // roaming and free-ranging; a consuming first argument therefore ends here.
                if (ps0.getPosture() == Posture.ROAMING || ps0.getSweep() != Sweep.MOTIONLESS) {
                    // fallback: use free-ranging motion
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                } else if (ps0.getPosture() == Posture.GROUNDED) {
                    // A grounded result stays grounded; any other posture with a motionless sweep
                    // becomes climbing.
                    return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                } else {
                    return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                }

            }
            case FILTER: {
                // For a filter function, the first argument transmits its nodes, so the general
                // rules judge the call like any transmitting construct.
                operanda[0].setUsage(OperandUsage.TRANSMISSION);
                return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
            }
            case INSPECTION: {
                operanda[0].setUsage(OperandUsage.INSPECTION);
                return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
            }
            case SHALLOW_DESCENT: {
                // Shallow descent is treated as unreachable here, like unclassified and absorbing.
                throw new AssertionError();
            }
            default: {
                // fallback: use free-ranging motion for categories that are not handled in streaming mode
                reasons.add("Saxon 9.8 does not implement streamability = " + category);
                // Any category not listed above is recorded as a reason and treated as roaming and
                // free-ranging.
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
    }


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // With no watch maker, the call can never be evaluated by a watch on the streamed input.
        return null;
    }




    /**
     * Streamed calls on user functions are not supported: this always fails.
     *
     * @param watchManager the manager of watches established at ancestor level
     * @param out          the item feed to which output items are to be sent
     * @param context      the dynamic context for evaluation
     * @return never returns normally
     * @throws net.sf.saxon.trans.XPathException always, reporting that the call cannot be streamed
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        UserFunctionCall call = (UserFunctionCall) getExpression();
        // The target is resolved again through the dynamic context, so the category reported is
        // that of the function actually called.
        UserFunction function = call.getTargetFunction(context);
        FunctionStreamability ability = function.getDeclaredStreamability();
        if (ability == FunctionStreamability.UNCLASSIFIED) {
            throw new AssertionError();
        } else {
            // Every classified category ends here with SXST0062, and the message names the
            // category.
            throw new XPathException("Streamed calls on functions with streamability = " + ability +
            " are currently not supported", "SXST0062");
        }
    }



}
