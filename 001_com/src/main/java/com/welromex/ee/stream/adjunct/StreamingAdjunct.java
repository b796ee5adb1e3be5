package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamerMap;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFeed;
import com.welromex.ee.stream.feed.CallableFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * The streaming adjunct for an expression is a separate object that has access to the expression object,
 * but stores all streaming-specific data outside the expression.
 */

public class StreamingAdjunct {

    /**
     * Maps an expression's streamer name to a factory for its adjunct; it is filled once by the
     * static block below and only read afterwards.
     */
    private final static Map<String, Supplier<StreamingAdjunct>> adjunctMap = emptyAdjunctMap();
    private Configuration config;
    private Expression expression;

    public static Map<String, Supplier<StreamingAdjunct>> emptyAdjunctMap() {
        return new HashMap<>(50);
    }

    static {
        map("AdjacentTextNodeMerger", () -> new AdjacentTextNodeMergerAdjunct());
        map("ApplyImports", () -> new ApplyImportsAdjunct());
        map("ApplyTemplates", () -> new ApplyTemplatesAdjunct());
        map("ArrayBlock", () -> new ArrayBlockAdjunct());
        map("AtomicSequenceConverter", () -> new AtomicSequenceConverterAdjunct());
        map("Atomizer", () -> new AtomizerAdjunct());
        map("AxisExpression", () -> new AxisExpressionAdjunct());
        map("Block", () -> new BlockAdjunct());
        map("CallTemplate", () -> new CallTemplateAdjunct());
        map("CardinalityChecker", () -> new CardinalityCheckerAdjunct());
        map("Choose", () -> new ChooseAdjunct());
        map("ConditionalBlock", () -> new ConditionalBlockAdjunct());
        map("ContextItemExpr", () -> new ContextItemExprAdjunct());
        map("Copy", () -> new CopyAdjunct());
        map("CopyOf", () -> new CopyOfAdjunct());
        map("CurrentGroup", () -> new CurrentGroupStreamer());
        map("DocumentInstr", () -> new DocumentInstrAdjunct());
        map("DocumentSorterAdjunct", () -> new DocumentSorterAdjunct());
        map("ElementCreator", () -> new ElementCreatorAdjunct());
        map("EmptyTextNodeRemover", () -> new EmptyTextNodeRemoverAdjunct());
        map("FilterExpression", () -> new FilterExpressionAdjunct());
        map("FirstItemExpression", () -> new FirstItemExpressionAdjunct());
        map("ForEach", () -> new ForEachAdjunct());
        map("ForEachGroup", () -> new ForEachGroupAdjunct());
        map("ForExpression", () -> new ForExpressionAdjunct());
        map("Fork", () -> new ForkAdjunct());
        map("GeneralComparison", () -> new GeneralComparisonAdjunct());
        map("InstanceOf", () -> new InstanceOfAdjunct());
        map("IsLastExpr", () -> new IsLastExprAdjunct());
        map("ItemChecker", () -> new ItemCheckerAdjunct());
        map("Iterate", () -> new IterateAdjunct());
        map("Literal", () -> new LiteralAdjunct());
        map("MergeInstr", () -> new MergeInstrAdjunct());
        map("NextIteration", () -> new NextIterationAdjunct());
        map("NextMatch", () -> new NextMatchAdjunct());
        map("OnEmpty", () -> new OnEmptyAdjunct());
        map("OnNonEmpty", () -> new OnNonEmptyAdjunct());
        map("RootExpression", () -> new RootExpressionAdjunct());
        map("ResultDocument", () -> new ResultDocumentAdjunct());
        map("SequenceInstr", () -> new SequenceInstrAdjunct());
        map("SimpleNodeConstructor", () -> new SimpleNodeConstructorAdjunct());
        map("SingletonAtomizer", () -> new SingletonAtomizerAdjunct());
        // SlashExpression deliberately reuses the ForEach adjunct rather than having its own.
        map("SlashExpression", () -> new ForEachAdjunct());
        map("SortExpression", () -> new SortExpressionAdjunct());
        map("SubscriptExpression", () -> new SubscriptExpressionAdjunct());
        map("SwitchExpression", () -> new SwitchAdjunct());
        map("TailExpression", () -> new TailExpressionAdjunct());
        map("TraceExpr", () -> new TraceExprAdjunct());
        map("TryCatch", () -> new TryCatchAdjunct());
        map("UseAttributeSet", () -> new UseAttributeSetAdjunct());
        map("VariableReference", () -> new VariableReferenceAdjunct());
        map("VennExpression", () -> new VennExpressionAdjunct());
        map("WherePopulated", () -> new WherePopulatedAdjunct());
    }

    private static void map(String name, Supplier<StreamingAdjunct> supplier) {
        adjunctMap.put(name, supplier);
    }

    /**
     * The adjunct returned always has its configuration and expression set here, even when a
     * shared instance comes from StreamerMap or a function implementation; an implicit
     * context-item call without its own adjunct keeps the explicit form as its expression.
     */
    public static StreamingAdjunct makeStreamingAdjunct(Configuration config, Expression exp) {

        StreamingAdjunct adj = createStreamingAdjunct(config, exp);
        adj.setConfiguration(config);
        if (!(exp instanceof SystemFunctionCall
                && ((SystemFunctionCall) exp).getTargetFunction() instanceof ContextItemAccessorFunction
                && StreamerMap.getStreamingAdjunct(((SystemFunctionCall) exp).getTargetFunction().getStreamerName()) == null)) {
            adj.setExpression(exp);
        }
        return adj;
    }

    /**
     * The special cases are tried in order; anything that falls through is looked up by streamer
     * name, and without a name it gets the plain default adjunct.
     */
    private static StreamingAdjunct createStreamingAdjunct(Configuration config, Expression exp) {
        if (exp instanceof DocumentSorter) {
            // If the step of the sorted path is a call on reverse(), replace it by the argument of reverse()
            Expression operand = ((DocumentSorter) exp).getBaseExpression();
            // This rewrites the expression tree in place, replacing the reverse() step by its
            // argument, before the sorter adjunct is created.
            if (operand instanceof SlashExpression &&
                    ((SlashExpression) operand).getActionExpression().isCallOn(Reverse.class)) {
                ((SlashExpression)operand).setStep(((SystemFunctionCall)((SlashExpression) operand).getActionExpression()).getArg(0));
            }
            return new DocumentSorterAdjunct();

        } else if (exp instanceof IntegratedFunctionCall) {
            Object adjunct = ((IntegratedFunctionCall)exp).getFunction().getStreamingImplementation();
            // If the integrated function offers no StreamingAdjunct, control falls through to the
            // streamer-name lookup.
            if (adjunct instanceof StreamingAdjunct) {
                return (StreamingAdjunct)adjunct;
            }

        } else if (exp instanceof LetExpression) {
            // a let expression whose action is known to be consuming gets its own adjunct
            Expression action = ((LetExpression)exp).getAction();
            // The sweep is only consulted if the action has already been analysed; otherwise the
            // ordinary let adjunct is used.
            if (Streamability.getPostureAndSweepIfKnown(action) != null &&
                    Streamability.getSweep(action) == Sweep.CONSUMING) {
                return new LetExpressionAdjunctB();
            }
            return new LetExpressionAdjunct();

        } else if (exp instanceof StreamInstr) {
            return adjunctForStreamInstr((StreamInstr)exp);

        } else if (exp instanceof SystemFunctionCall){
            SystemFunctionCall call = (SystemFunctionCall)exp;
            String streamerName = call.getTargetFunction().getStreamerName();
            StreamingAdjunct sa = StreamerMap.getStreamingAdjunct(streamerName);
            if (sa == null) {
                // For a function that reads the context item implicitly, the adjunct is built for
                // the explicit form of the call instead, so the explicit expression becomes the
                // adjunct's expression.
                if (call.getTargetFunction() instanceof ContextItemAccessorFunction) {
                    Expression e2 = ((ContextItemAccessorFunction)call.getTargetFunction()).makeContextItemExplicit();
                    return makeStreamingAdjunct(config, e2);
                } else {
                    return new StreamingAdjunct();
                }
            } else {
                return sa;
            }
        } else if (exp instanceof UserFunctionCall) {
            UserFunctionCall ufc = (UserFunctionCall) exp;
            FunctionStreamability ability = ufc.getFunction().getDeclaredStreamability();
            // An unclassified user function skips all of these branches and is handled by the
            // streamer-name lookup.
            if (ability != FunctionStreamability.UNCLASSIFIED) {
                if (ability == FunctionStreamability.FILTER) {
                    return new FilterFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.ABSORBING) {
                    // if the argument is known to be grounded, then make the call non-streaming
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null &&
                            Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    } else {
                        return new AbsorbingFunctionCallAdjunct();
                    }
                } else if (ability == FunctionStreamability.SHALLOW_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null &&
                            Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    } else {
                        return new ShallowDescentFunctionCallAdjunct();
                    }
                } else if (ability == FunctionStreamability.DEEP_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null &&
                            Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    } else {
                        return new DeepDescentFunctionCallAdjunct();
                    }
                } else if (ability == FunctionStreamability.ASCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null &&
                            Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    } else {
                        return new AscentFunctionCallAdjunct();
                    }
                } else {
                    return new UserFunctionCallAdjunct();
                }
            }
        }
        if (exp.getStreamerName() != null) {
            Supplier<StreamingAdjunct> supplier = adjunctMap.get(exp.getStreamerName());
            if ( supplier == null) {
                // A streamer name with no registered factory counts as an internal error, not a
                // user-facing XPathException.
                throw new AssertionError("No streaming support for " + exp.getStreamerName());
            }
            try {
                return supplier.get();
            } catch (Exception e) {
                throw new AssertionError(e); // fail if the supplier doesn't work
            }
        }
        return new StreamingAdjunct();
    }

    private static StreamingAdjunct adjunctForStreamInstr(StreamInstr stream) {
        return new StreamingAdjunct() {
            /**
             * The result is grounded; the sweep is that of the href.
             */
            @Override
            public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
                // discover whether the href is free-ranging too
                Streamability.getStreamability(stream.getHref(), contextInfo, reasons);
                // Analysing the href first ensures its sweep is recorded before it is read here.
                return new PostureAndSweep(Posture.GROUNDED, Streamability.getSweep(stream.getHref()));
            }
        };
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }


    /**
     * Compute the posture and sweep of the expression by applying the general streamability
     * rules to its operands.
     *
     * @param contextInfo static information about the context item
     * @param reasons     list to which reasons for non-streamability are added
     * @return the posture and sweep of the expression
     */

    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression exp = getExpression();
        Iterable<Operand> ops = exp.operands();
        return Streamability.generalStreamabilityRules(exp, ops, contextInfo, reasons);
    }

    /**
     * When knownConsumingArg is -1, this returns the index of the last operand whose sweep is
     * consuming; failing that, the index of the operand Streamability.getConsumingOperand picks;
     * it throws if there is none.
     */
    public static int findConsumingArg(Expression expression, int knownConsumingArg) throws XPathException {
        if (knownConsumingArg == -1) {
            int i = 0;
            int arg = -1;
            for (Operand o : expression.operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    arg = i;
                }
                i++;
            }
            if (arg == -1) {
                // No operand consumes by itself: take the operand that makes the expression
                // consuming (a transmitted or absorbed streamed node), as Inversion does.
                Operand consuming = Streamability.getConsumingOperand(expression);
                i = 0;
                for (Operand o : expression.operands()) {
                    if (o == consuming) {
                        return i;
                    }
                    i++;
                }
                throw new XPathException("No consuming subexpression found");
            }
            return arg;
        } else {
            return knownConsumingArg;
        }
    }

    /**
     * We'll default to creating a pattern, but most expressions won't have an easy way. Return null to indicate
     * we can't.
     * @param config The Saxon Configuration
     * @return the equivalent pattern, or null
     */

    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * Get a {@link WatchMaker} for this expression.
     * @param forGrouping true if the watch is required for grouping
     * @return null in this default implementation
     * @throws XPathException if the expression is striding or crawling, since no watch is implemented here
     */

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Expressions with a striding or crawling posture need a watch, and the base class cannot
        // supply one, so they are rejected with SXST0067. Every other posture gets null.
        Posture posture = Streamability.getPosture(getExpression());
        if (posture == Posture.STRIDING || posture == Posture.CRAWLING) {
            throw new XPathException("No watch implemented for " + getExpression().getExpressionName(),
                                     "SXST0067",
                                     getExpression().getLocation());
        } else {
            return null;
        }
    }

    /**
     * Subclasses that implement FeedMaker serve as their own feed maker for every argument.
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (this instanceof FeedMaker) {
            return (FeedMaker)this;
        } else {
            return getDefaultFeedMaker(arg);
        }
    }

    protected FeedMaker getDefaultFeedMaker(int arg) {
        // We're going to mark the argument in question as streaming, so that when we
        // finally get around to analyzing the code it'll be correctly classified.
        // And the simplest, albeit heavy-handed, way to make that stick is to wrap the expression
        // in a ConsumingOperand.
        boolean allowsMany = false;
        int n = 0;
        Operand streamingOp = null;
        for (Operand o : getExpression().operands()) {
            // The loop walks the operands to find the one at position arg. If arg is out of range,
            // streamingOp stays null.
            if (n++ == arg) {
                allowsMany =
                        Cardinality.allowsMany(o.getRequiredType().getCardinality());
                streamingOp = o;
                break;
            }
        }
        // A static function call whose streamed argument takes at most one item is evaluated
        // directly through CallableFeed, and the operand is left unwrapped.
        if (getExpression() instanceof StaticFunctionCall && !allowsMany) {
            FunctionItem fn = ((StaticFunctionCall)getExpression()).getTargetFunction();
            Expression[] args = ((StaticFunctionCall)getExpression()).getArguments();
            return new FeedMakerDelegate((watchManager, out, context)
                    -> new CallableFeed(fn, out, context, args));
        }
        assert streamingOp != null;
        Expression proxy = streamingOp.getChildExpression();
        ConsumingOperand co = new ConsumingOperand(proxy);
        // Wrapping the operand in a ConsumingOperand mutates the expression tree. The proxy's
        // posture and sweep are copied so that later analysis still sees them.
        streamingOp.setChildExpression(co);
        co.getOperand().setOperandRole(new OperandRole(0, streamingOp.getUsage()));
        Streamability.setPostureAndSweep(co, Streamability.getPostureAndSweepIfKnown(proxy));
        return new FeedMakerDelegate((watchManager, out, context)
                -> new BufferingFeed(getExpression(), out, context));
    }

    /**
     * The buffer is presized to 16 characters, which is only a sizing hint for the generated id.
     */
    public static String genId(NodeInfo node) {
        StringBuilder buffer = new StringBuilder(16);
        node.generateId(buffer);
        return buffer.toString();
    }
}
