package com.welromex.ee.stream;

import com.welromex.ee.parallel.PushToPull;
import com.welromex.ee.parallel.Pusher;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.PushElaborator;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.SourceDocument;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.AtomicValue;

/**
 * This is the instruction xsl:source-document. It differs from the free-standing document() function by
 * mandating that the contents of the document should be processed in streaming mode.
 */

public class StreamInstr extends SourceDocument implements Pusher {

    /**
     * This is null until prepareForStreaming computes the inversion; push and copy test it to
     * prepare lazily.
     */
    private Inversion action;

    public StreamInstr(Expression hrefExp, Expression body, ParseOptions options) {
        super(hrefExp, body, options);
    }

    /**
     * Set the space-stripping rule to be used
     *
     * @param rule the space-stripping rule
     */

    @Override
    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        // The result of withSpaceStrippingRule is stored back, and later parsing uses whatever
        // options object is held here.
        parseOptions = parseOptions.withSpaceStrippingRule(rule);
    }

    /**
     * Optimize the expression. The body is optimized for streaming, with a striding document node
     * as its context item.
     *
     * @param visitor the expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     */

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType)
            throws XPathException {
        // The body runs against the streamed document, so it is optimized with a striding document
        // node as context. The href is evaluated in the caller's context and keeps
        // contextItemType.
        ContextItemStaticInfo newType = getConfiguration().makeContextItemStaticInfo(NodeKindTest.DOCUMENT, false);
        newType.setContextPostureStriding();
        hrefOp.optimize(visitor, contextItemType);
        boolean previouslyStreaming = visitor.isOptimizeForStreaming();
        visitor.setOptimizeForStreaming(true);
         bodyOp.optimize(visitor, newType);
        // The caller's streaming flag is restored, so expressions outside the body are not
        // optimized for streaming.
        visitor.setOptimizeForStreaming(previouslyStreaming);
        return this;
    }

    /**
     * Prepare this instruction for streaming: check that the body is streamable, and if so,
     * compute the inversion used to process the streamed document.
     *
     * @param pack the package containing this instruction
     * @return this instruction if it is streamable; otherwise the non-streaming expression to be
     * evaluated instead
     * @throws XPathException if the instruction is not streamable and no fallback is allowed
     */

    public Expression prepareForStreaming(PackageData pack) throws XPathException {
        Configuration config = pack.getConfiguration();
        pack.getLocalLicenseId();
        List<String> reasons = new ArrayList<>();
        // A non-null result is the non-streaming SourceDocument to use in place of this
        // instruction. In that case no inversion is computed.
        Expression doc = checkStreamability(reasons, config.isStreamabilityEnabled(), false);
        if (doc != null) {
            return doc;
        }
        action = Inversion.invertExpression(getBody(), false);
        return this;
    }

    /**
     * If necessary, prepare this instruction for streaming
     */

    @Override
    public void prepareForStreaming() throws XPathException {
        // Preparation happens at most once; later calls see a non-null action.
        if (action == null) {
            prepareForStreaming(getPackageData());
        }
    }

    /**
     * Check streamability
     * @param reasons a list to which textual reasons for failure will be appended
     * @param enabled true if streaming is enabled in the configuration
     * @param strict true if the strict streamability rules are to be applied
     *
     * @return null if the instruction is streamable, or (in the case of non-strict streamability) the
     * expression that is to be evaluated instead
     * @throws XPathException in the case of streaming, if the instruction is demonstrably not streamable
     */


    public Expression checkStreamability(List<String> reasons, boolean enabled, boolean strict) throws XPathException {

        Configuration config = getConfiguration();
        boolean streamable;
        if (!enabled) {
            reasons.add("Streaming is disabled for this Saxon Configuration");
            streamable = false;
        } else {
            // The body is analysed with a striding context of any item type. It is streamable only
            // if its posture is grounded.
            ContextItemStaticInfoEE contextInfo =
                    new ContextItemStaticInfoEE(AnyItemType.getInstance(), true, Posture.STRIDING);
            contextInfo.setStrictStreamabilityRules(strict);
            PostureAndSweep s =
                    (Streamability.getStreamability(getBody(), contextInfo, reasons));
            streamable = s.getPosture() == Posture.GROUNDED;
            // An incremental posture with no recorded reason means the body returns streamed
            // nodes. A reason is added so the message does not come out without an explanation.
            if (!streamable && reasons.isEmpty() && Streamability.isIncrementalPosture(s.getPosture())) {
                reasons.add("The instruction returns nodes from the streamed input document.");
            }
        }

        if (!streamable) {
            // Disabled streaming takes the same path. With fallback, the XTSE3430 incident is
            // reported as a warning and a plain SourceDocument with the same href, body and
            // options is returned. Without fallback, it is thrown as an error.
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK);
            if (fallback) {
                reasons.add("Falling back to non-streaming implementation");
            }
            StringBuilder message =
                    new StringBuilder("The body of the xsl:source-document instruction is not streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            XmlProcessingIncident err =
                    new XmlProcessingIncident(message.toString(), "XTSE3430", getLocation()).asWarning();
            err.setStaticError(true);
            if (fallback) {
                config.makeErrorReporter().report(err);
                return new SourceDocument(getHref(), getBody(), parseOptions);
            } else {
                throw XPathException.fromXmlProcessingError(err);
            }
        }
        return null;
    }

    /**
     * Determine whether the source-document instruction creates new nodes.
     * This implementation returns true unless the body of the instruction is known
     * not to create any new nodes.
     */

    @Override
    public boolean mayCreateNewNodes() {
        return !getBody().hasSpecialProperty(8388608);
    }

    /**
     * Compute the dependencies of this expression
     *
     * @return the bit-significant dependencies of the expression
     */


    @Override
    public int computeDependencies() {
        int dependencies = 0;
        dependencies |= getHref().getDependencies();
        // The href is evaluated in the caller's context, so all its dependencies are kept. The
        // body's focus is the streamed document, not the caller's.
        dependencies |= (getBody().getDependencies() &
                ~0x1e);// all except focus dependencies
        return dependencies;
    }


    /**
     * Determine the special properties of this expression
     *
     * @return the special properties, as a bit-significant integer
     */


    @Override
    protected int computeSpecialProperties() {
        Expression body = getBody();
        if (body.hasSpecialProperty(4194304)) {
            return 655360;
        } else {
            return super.computeSpecialProperties();
        }
    }

    /**
     * Get the inversion action
     *
     * @return the inversion action
     */

    public Inversion getAction() {
        return action;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     * @param rebindings variables that need to be re-bound
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copy gets its own inversion of the copied body. A failure is treated as impossible,
        // because the original body already passed the same check.
        StreamInstr exp = new StreamInstr(getHref().copy(rebindings), getBody().copy(rebindings), parseOptions);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, exp);
        if (action != null) {
            try {
                exp.prepareForStreaming(getPackageData());
            } catch (XPathException e) {
                throw new AssertionError("Failure while preparing copy of xsl:stream instruction for streaming");
            }
        }
        return exp;
    }


    /**
     * Process the instruction, in streaming mode, sending results to the current Outputter
     *
     * @param output  the destination for the result
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    @Override
    public void push(Outputter output, XPathContext context) throws XPathException {
        PackageData pd = getPackageData();
        // Packages flagged to fall back to non-streaming use the parent's non-streaming
        // evaluation.
        if (pd instanceof StylesheetPackage && ((StylesheetPackage) pd).isFallbackToNonStreaming()) {
            super.push(output, context);
        } else {
            Controller controller = context.getController();
            XPathContextMajor c2 = context.newContext();
            // The body runs in a new major context with no current template rule, so it does not
            // inherit the caller's.
            c2.setCurrentTemplateRule(null);
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            WatchManager wm = new WatchManager(pipe);
            wm.setXPathContext(context);
            wm.setOutputter(output);
            AccumulatorRegistryEE am = (AccumulatorRegistryEE) getRetainedStaticContext().getPackageData().getAccumulatorRegistry();
            // Accumulators are registered only when the package has a registry and this
            // instruction names some.
            if (am != null && accumulators != null) {
                AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
            }
            Receiver stream = new ContentDetector(wm);
            // The annotation stripper is placed in front of the ContentDetector, so parse events
            // are stripped before they reach it.
            if (getPackageData() instanceof StylesheetPackage &&
                    ((StylesheetPackage) getPackageData()).isStripsTypeAnnotations()) {
                stream = getConfiguration().getAnnotationStripper(stream);
            }
            if (action == null) {
                prepareForStreaming(getPackageData());
            }
            // The watch is added before parsing starts, so it sees the whole document.
            wm.addWatch(new StreamWatch(action, wm, c2), true);
            AtomicValue hrefVal = (AtomicValue)getHref().evaluateItem(context);
            String href = hrefVal.getStringValue();
            boolean verbose = controller.getConfiguration().isTiming();
            // The logged URI is resolved against the static base URI; if resolution fails, the raw
            // href is logged instead.
            if (verbose) {
                try {
                    controller.getConfiguration().getLogger().info("Streaming " +
                            ResolveURI.makeAbsolute(href, getStaticBaseURIString()));
                } catch (URISyntaxException e) {
                    controller.getConfiguration().getLogger().info("Streaming " + href);
                }
            }
            try {
                DocumentFn.sendDoc(href, getStaticBaseURIString(), getPackageData(), context, getLocation(), stream, parseOptions);
            } catch (QuitParsingException q) {
                q.maybeSetLocation(getLocation());
                q.maybeSetContext(context);
                if (verbose) {
                    controller.getConfiguration().getLogger().info("Streaming " + href + " : early exit ");
                }
                throw q;
            }

        }
    }

    /**
     * Iterate over the result of the instruction
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The push evaluator is turned into an iterator through a push-to-pull adapter.
        PushEvaluator pusher = makeElaborator().elaborateForPush();
        return new PushToPull(pusher, context).getIterator();
    }

    /**
     * Process the instruction without returning any tail calls
     *
     * @param output  the destination for the result
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        try {
            // Any early exit from parsing ends the instruction normally here, whatever its cause.
            super.process(output, context);
        } catch (QuitParsingException e) {
            // no action
        }
    }

    /**
     * Get the tag name used to export this instruction
     *
     * @return the tag
     */

    @Override
    public String getExportTag() {
        return "stream";
    }

    @Override
    public Elaborator getElaborator() {
        return new StreamInstrElaborator();
    }

    public static class StreamInstrElaborator extends PushElaborator {

        @Override
        public PushEvaluator elaborateForPush() {
            StreamInstr expr = (StreamInstr)getExpression();
            return (output, context) -> {
                try {
                    expr.push(output, context);
                } catch (QuitParsingException q) {
                    // A quit that the consumer notified is propagated. Any other quit is an early
                    // end of parsing and is not an error.
                    if (q.isNotifiedByConsumer()) {
                        throw q;
                    }
                    // otherwise parsing was quit early; not an error
                } catch (XPathException e) {
                    // Other errors get this instruction's location and the code FODC0002, but only
                    // where they lack them.
                    throw e.maybeWithLocation(expr.getLocation())
                            .maybeWithErrorCode("FODC0002");
                }
                // The evaluator returns null, meaning no tail call.
                return null;
            };
        }

        @Override
        public PullEvaluator elaborateForPull() {
            PushEvaluator pusher = elaborateForPush();
            return context -> new PushToPull(pusher, context).getIterator();
        }

    }

}
