/*
 * Handles the streaming side of xsl:merge. checkStreamability is applied to one merge source at a
 * time: it wraps the row selection in snapshot(), tests its posture, and stores an inversion on
 * the source, or else either raises a static error or falls back with a warning.
 * computeStreamability requires each source's for-each-item, for-each-source or select to be
 * grounded and motionless. At run time, makeSourceIterators turns every URI of a source into a
 * MergePusher, whose parse events pass through a WatchManager holding a StreamWatch on the stored
 * inversion. PushToPull turns each pusher into a pull iterator, which is mapped to add merge keys.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.parallel.PushToPull;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;

/**
 * This class is an adjunct associated with a MergeInstr that contains streamable expressions
 * in the row-selection expressions for each merge source
 */

public class MergeInstrAdjunct extends StreamingAdjunct {

    /**
     * Mutates the merge source: it may replace its row select with a snapshot call, set
     * invertedAction, or set streamable to false.
     */
    public static void checkStreamability(MergeInstr.MergeSource mergeSource, Configuration config) throws XPathException {
        String streamabilityOption = config.getConfigurationProperty(Feature.STREAMABILITY);
        boolean actuallyStreamable = true;
        List<String> reasons = new ArrayList<>();
        if (streamabilityOption.equals("off")) {
            reasons.add("Streaming is disabled at the Saxon Configuration level");
            actuallyStreamable = false;
        } else {
            // The row select is analysed as if the context item were a document node seen with a
            // striding posture, that is, the root of each streamed source document.
            ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);
            Expression rowSelect = mergeSource.getRowSelect();
            Expression snapshot;
            // If the row select is already snapshot(E), posture is tested on E. Otherwise, a
            // select such as `row` is replaced on the source by snapshot(row), while `rowSelect`
            // still refers to `row` for the posture test.
            if (rowSelect.isCallOn(SnapshotFn.class)) {
                snapshot = rowSelect;
                rowSelect = ((SystemFunctionCall) rowSelect).getArg(0);
            } else {
                snapshot = SystemFunction.makeCall("snapshot", rowSelect.getRetainedStaticContext(), mergeSource.getRowSelect());
                // The snapshot wrapper is stored on the source before the posture test, so it
                // remains even if the source later falls back to non-streamed evaluation.
                mergeSource.setRowSelect(snapshot);
            }

            PostureAndSweep ps = Streamability.getStreamability(rowSelect, info, reasons);
            // Only STRIDING is accepted; the reason is added after any reasons the analysis itself
            // appended.
            if (ps.getPosture() != Posture.STRIDING) {
                actuallyStreamable = false;
                reasons.add("The select expression for the merge source is not striding");
            } else {
                // The result of analysing the snapshot call is not tested; only the posture of the
                // unwrapped select decides streamability.
                Streamability.getStreamability(snapshot, info, reasons);
                // This inversion is what MergePusher later installs as the StreamWatch for each
                // source document.
                mergeSource.invertedAction = Inversion.invertExpression(snapshot, false);
            }
        }
        if (!actuallyStreamable) {
            // Whether STREAMING_FALLBACK is set decides between a static error XTSE3430 and a
            // warning SXWN9024 with non-streamed execution.
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK);
            if (!fallback) {
                StringBuilder buffer = new StringBuilder(120);
                buffer.append("Streaming requested for xsl:merge, " +
                        "but the construct is not streamable. ");
                // Each collected reason is appended followed by ". ", in the order it was added.
                for (String s: reasons) {
                    buffer.append(s + ". ");
                }
                XPathException err = new XPathException(
                        buffer.toString(), "XTSE3430");
                err.setIsStaticError(true);
                throw err;

            } else {
                // Fall back to non-streamed evaluation, with a warning
                StringBuilder buffer = new StringBuilder(120);
                buffer.append("Executing without streaming. ");
                for (String s: reasons) {
                    buffer.append(s + ". ");
                }
                config.makeErrorReporter().report(
                        new XmlProcessingIncident(buffer.toString(), "SXWN9024").asWarning());
                // Only in the fallback path is the source marked non-streamable; a thrown error
                // leaves this flag untouched.
                mergeSource.streamable = false;
            }
        }
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        MergeInstr instr = (MergeInstr)getExpression();
        // The first failing source ends the check with ROAMING_AND_FREE_RANGING and exactly one
        // added reason.
        for (MergeInstr.MergeSource ms : instr.getMergeSources()) {
            if (ms.getForEachItem() != null && !Streamability.getStreamability(ms.getForEachItem(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                reasons.add("The for-each-item expression, if present, must be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            if (ms.getForEachSource() != null && !Streamability.getStreamability(ms.getForEachSource(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                reasons.add("The for-each-source expression, if present, must be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // When neither for-each attribute is present, the select itself must be grounded and
            // motionless.
            if (ms.getForEachItem() == null && ms.getForEachSource() == null) {
                if (!Streamability.getStreamability(ms.getRowSelect(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("If neither of the attributes for-each-item or for-each-source is present, the select expression must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Returns one iterator per URI yielded by for-each-source, in that order; a source yielding no
     * URIs gives an empty list.
     */
    public static List<ContextMappingIterator> makeSourceIterators(MergeInstr.MergeSource ms, PackageData pd, XPathContext c1) throws XPathException {
        List<ContextMappingIterator> result = new ArrayList<>();
        SequenceIterator uriIter = ms.getForEachSource().iterate(c1);
        Item uri;
        while ((uri = uriIter.next()) != null) {
            // Parse options are derived per URI from the configuration's defaults, using the
            // source's validation mode, top-level type and accumulators.
            ParseOptions options = c1.getConfiguration().getParseOptions()
                    .withSchemaValidationMode(ms.validation)
                    .withTopLevelType(ms.schemaType)
                    .withApplicableAccumulators(ms.accumulators);
            String href = uri.getStringValue();
            MergePusher pusher = new MergePusher(ms, pd, href, options);
            // The pusher pushes the parsed document; PushToPull exposes its output as an iterator
            // that the merge can pull from.
            SequenceIterator iter = pushToPull(pusher, c1);

            // The minor context tracks the focus on the pulled iterator, so merge-key expressions
            // are evaluated with each pulled item as context item.
            XPathContext c2 = c1.newMinorContext();
            c2.trackFocus(iter);
            MergeInstr.MergeKeyMappingFunction addMergeKeys = new MergeInstr.MergeKeyMappingFunction(c2, ms);
            ContextMappingIterator mappingIterator = new ContextMappingIterator(addMergeKeys::map, c2);
            result.add(mappingIterator);
        }
        return result;
    }


    private static SequenceIterator pushToPull(MergePusher pusher, XPathContext c1) {
        return new PushToPull(pusher, c1).getIterator();
    }

    public static class MergePusher implements PushEvaluator {

        private final MergeInstr.MergeSource ms;
        private final PackageData pd;
        private final String href;
        private final ParseOptions options;

        public MergePusher(MergeInstr.MergeSource ms, PackageData pd, String href, ParseOptions options) {
            this.ms = ms;
            this.pd = pd;
            this.href = href;
            this.options = options;
        }

        @Override
        public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
            Controller controller = context.getController();
            // A new major context with no current template rule is used for the watch.
            XPathContextMajor c2 = context.newContext();
            c2.setCurrentTemplateRule(null);
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setXPathContext(context);
            WatchManager wm = new WatchManager(pipe);
            wm.setXPathContext(context);
            // Events leaving the watch manager go to the supplied output, which for a PushToPull
            // pusher feeds the pull iterator.
            wm.setOutputter(output);
            AccumulatorRegistryEE am = (AccumulatorRegistryEE) pd.getAccumulatorRegistry();
            // Accumulators are registered only when the package has an accumulator registry and
            // the source names accumulators.
            if (am != null) {
                if (ms.accumulators != null) {
                    AccumulatorRegistryEE.registerSelectedAccumulators(wm, ms.accumulators);
                }
            }
            Receiver out = wm;
            // When the package strips type annotations, parse events pass through the annotation
            // stripper before reaching the watch manager.
            if (pd instanceof StylesheetPackage) {
                if (((StylesheetPackage)pd).isStripsTypeAnnotations()) {
                    out = pd.getConfiguration().getAnnotationStripper(out);
                }
            }
            // This depends on checkStreamability having set invertedAction for this source.
            wm.addWatch(new StreamWatch((Inversion) ms.invertedAction, wm, c2), true);

            // The document at href is resolved against the source's base URI and parsed, with its
            // events pushed into `out`; returning null means no tail call is left to dispatch.
            DocumentFn.sendDoc(href, ms.baseURI, pd, context, ms.location, out, options);
            return null;
        }
    }
}
