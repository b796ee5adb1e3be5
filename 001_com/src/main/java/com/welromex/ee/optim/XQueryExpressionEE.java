/*
 * Compiles and runs a query with enterprise-only handling. At construction, streamable
 * instructions are swapped for their prepared forms, and when streaming is requested the query is
 * checked for streamability and an inversion is built for runStreamed. The updating flag set in
 * the constructor gates both runUpdate variants. Each variant gets a controller from
 * newController, collects updates into a pending update list and then applies them. newController
 * picks a mutable tree model for updates and installs the lazily built path map when document
 * projection is allowed.
 */
package com.welromex.ee.optim;

import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * This class represents the compiled form of a query in Saxon-EE (possibly interpretive).
 */

public class XQueryExpressionEE extends XQueryExpression {


    /**
     * Set by setAllowDocumentProjection and read by newController, which installs the path map on
     * the controller only when this is true.
     */
    private boolean allowDocumentProjection;
    /**
     * Computed once, at the end of the constructor, from the expression as it stands after any
     * streaming rewrite.
     */
    private final boolean isUpdating;
    /**
     * Null until the first call to getPathMap, which builds it and keeps it.
     */
    private PathMap pathMap;

    /**
     * Create a query expression
     *
     * @param exp     the expression
     * @param module  the module containing the definition of the query function in the main module
     */

    public XQueryExpressionEE(Expression exp, QueryModule module, boolean streaming) throws XPathException {
        // The superclass sets up the expression field, which the rest of the constructor reads and
        // may replace.
        super(exp, module, streaming);

        Configuration config = module.getConfiguration();

        // The tree rewrite and the streaming checks below run only when the configuration reports
        // this licensed feature. Otherwise inversion stays null, so runStreamed refuses the query.
        if (config.isLicensedFeature(4)) {

            PackageData packageData = module.getPackageData();

            // The callback returns true after it replaces a node and false otherwise.
            ExpressionTool.processExpressionTree(expression, null,
                                                 (expr, result) -> {
                                                     if (expr instanceof StreamInstr) {
                                                         // prepareForStreaming may hand back the same
                                                         // instruction, meaning nothing changes, or a
                                                         // different expression to put in its place.
                                                         Expression fallback = ((StreamInstr) expr).prepareForStreaming(packageData);
                                                         if (fallback != expr) {
                                                             // The root has no parent operand to redirect, so the
                                                             // field itself is reassigned.
                                                             if (expr == expression) {
                                                                 expression = fallback;
                                                             } else {
                                                                 Expression parent = expr.getParentExpression();
                                                                 // Operands are matched by identity, so only slots
                                                                 // holding this exact instance are pointed at the
                                                                 // fallback.
                                                                 for (Operand o : parent.operands()) {
                                                                     if (o.getChildExpression() == expr) {
                                                                         o.setChildExpression(fallback);
                                                                     }
                                                                 }
                                                             }
                                                             return true;
                                                         }
                                                     }
                                                     return false;
                                                 });
        }



        // If streaming is requested without the feature, these checks are skipped and no inversion
        // is built.
        if (streaming && config.isLicensedFeature(4)) {
            // A query that never reads the context item has nothing to stream over, so compilation
            // fails here.
            if (!ExpressionTool.dependsOnFocus(exp)) {
                throw new XPathException("Streaming is not possible because the query does not use the context item");
            }
            // A module variable whose body reads the context item would also need the streamed
            // input. The first such variable found fails compilation, and its name appears in the
            // message.
            Iterator<GlobalVariable> it = module.getModuleVariables();
            while (it.hasNext()) {
                GlobalVariable gVar = it.next();
                if (gVar.getBody() != null && ExpressionTool.dependsOnFocus(gVar.getBody())) {
                    throw new XPathException("Streaming is not possible because a variable $" +
                            gVar.getObjectName().getDisplayName() + " depends on the context item");
                }
            }

            List<String> reasons = new ArrayList<>();
            // The context item type defaults to any item unless the executable declares a global
            // context requirement.
            ItemType contextItemType = AnyItemType.getInstance();
            GlobalContextRequirement req = module.getExecutable().getGlobalContextRequirement();
            if (req != null) {
                contextItemType = req.getRequiredItemType();
            }
            // The analysis starts from a striding context item of that type.
            ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(
                    contextItemType, false, Posture.STRIDING);
            PostureAndSweep ps = Streamability.getStreamability(expression, contextInfo, reasons);
            // A roaming posture or a free-ranging sweep rules out a single pass. All reasons from
            // the analysis are joined: reasons A and B give "Streaming is not possible. A. B. ",
            // raised with code XTSE3430.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                StringBuilder fsb = new StringBuilder(256);
                fsb.append("Streaming is not possible. ");
                for (String r : reasons) {
                    fsb.append(r); fsb.append(". ");
                }
                throw new XPathException(fsb.toString(), "XTSE3430");
            }
            // A non-null inversion is what runStreamed checks to know that the query was compiled
            // for streaming.
            inversion = Inversion.invertExpression(expression, false);
        }

        // The query counts as updating only if the module is updating and the expression, possibly
        // rewritten, is itself updating.
        boolean isUpdatingExpression = module.isUpdating() && expression.isUpdatingExpression();
        isUpdating = isUpdatingExpression;
    }

    /**
     * Built on the first processQuery call and reused by later calls.
     */
    PushEvaluator pusher = null;

    @Override
    protected void processQuery(Outputter dest, XPathContext context) throws XPathException {
        if (pusher == null) {
            pusher = expression.makeElaborator().elaborateForPush();
        }
        // processLeavingTail may return a pending tail call, and dispatchTailCall completes it
        // before this method returns.
        TailCall tc = pusher.processLeavingTail(dest, context);
        Expression.dispatchTailCall(tc);
    }

    /**
     * Ask whether this query is an updating query
     *
     * @return true if the query contains a top-level updating expression
     */
    @Override
    public boolean isUpdateQuery() {
        return isUpdating;
    }

    /**
     * is Document Projection allowed for when this query is run.
     * Warning - EXPERIMENTAL - subject to change
     *
     * @param allowed true if document projection is allowed
     */
    @Override
    public void setAllowDocumentProjection(boolean allowed) {
        allowDocumentProjection = allowed;
    }

    /**
     * Ask whether document projection is allowed for when this query is run.
     * Warning - EXPERIMENTAL - subject to change
     * @return true if document projection is allowed
     */
    @Override
    public boolean isDocumentProjectionAllowed() {
        return allowDocumentProjection;
    }


    /**
     * Get a PathMap for the query
     *
     * @return the constructed path-map
     */

    public PathMap getPathMap() {
        // The map for the main expression is built once and then reused.
        if (pathMap == null) {
            pathMap = new PathMap(expression);
        }
        // allow for global variables, which may use a different document
        for (PackageData pack : getExecutable().getPackages()) {
            for (GlobalVariable globalVar : pack.getGlobalVariableList()) {
                if (!globalVar.isUnused()) {
                    Expression select = globalVar.getBody();
                    if (select != null) {
                        select.addToPathMap(pathMap, null);
                    }
                }
            }
        }
        return pathMap;
    }

    /**
     * Create a Controller and initialise it from the supplied dynamic context.
     *
     * @param env Optionally,a dynamic context containing information about
     *            input data, and about values of parameters previously established using
     *            setParameter().
     */
    @Override
    public Controller newController(DynamicQueryContext env) throws XPathException {

        Controller controller = new Controller(executable.getConfiguration(), executable);
        // Updates need a mutable tree. If the configured model is not mutable, the linked tree
        // model is set before the dynamic context initializes the controller.
        if (isUpdateQuery() && !controller.getModel().isMutable()) {
            controller.setModel(TreeModel.LINKED_TREE);
        }
        // env is dereferenced here, so a null dynamic context fails at this point.
        env.initializeController(controller);

        // set document projection if required
        if (allowDocumentProjection) {
            // Projection uses the combined map from getPathMap, including global variable paths.
            controller.setUseDocumentProjection(getPathMap());
        }
        return controller;
    }

    /**
     * Run an updating query.
     *
     * @param dynamicEnv Optionally,a dynamic context containing information about
     *                   input data, and about values of parameters previously established using
     *                   setParameter().
     * @return the set of nodes that were affected by the update
     */

    @Override
    public Set<MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        // Both runUpdate variants refuse queries whose updating flag is false.
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = this.newController(dynamicEnv);
        XPathContextMajor context = initialContext(dynamicEnv, controller);
        try {
            PendingUpdateList pul = config.newPendingUpdateList();

            // The frame is opened from stackFrameMap before the update evaluator runs against this
            // context.
            context.openStackFrame(stackFrameMap);
            // Updates are only collected into the list here; no tree changes until apply is
            // called.
            expression.makeElaborator().elaborateForUpdate().registerUpdates(context, pul);
            // Revalidation after applying follows the main module's revalidation mode.
            pul.apply(context, mainModule.getRevalidationMode());
            return pul.getAffectedTrees();
        } catch (XPathException e) {
            // Errors already reported are not reported twice; in both cases the exception is
            // rethrown.
            if (!e.hasBeenReported()) {
                XmlProcessingException err = new XmlProcessingException(e);
                controller.getErrorReporter().report(err);
            }
            throw e;
        } finally {
            // The trace listener is closed whether the update succeeds or fails.
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }

    }


    /**
     * Run an updating query.
     *
     * @param dynamicEnv Optionally,a dynamic context containing information about
     *                   input data, and about values of parameters previously established using
     *                   setParameter().
     * @param agent      indicates how the outcome tree should be handled.
     */
    @Override
    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        // Same guard and same steps as the other runUpdate, except results go to the agent instead
        // of being returned.
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = initialContext(dynamicEnv, controller);
        try {
            PendingUpdateList pul = config.newPendingUpdateList();
            context.openStackFrame(stackFrameMap);
            expression.makeElaborator().elaborateForUpdate().registerUpdates(context, pul);
            pul.apply(context, mainModule.getRevalidationMode());
            // Each affected tree is passed to the agent only after all updates have been applied.
            for (MutableNodeInfo mutableNodeInfo : pul.getAffectedTrees()) {
                agent.update(mutableNodeInfo, controller);
            }
        } catch (XPathException e) {
            if (!e.hasBeenReported()) {
                controller.getErrorReporter().report(new XmlProcessingException(e));
            }
            throw e;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }

    }

    /**
     * Assigned only by the constructor once the streaming checks pass; null means the query was
     * not compiled for streaming.
     */
    private Inversion inversion;

    @Override
    public void runStreamed(DynamicQueryContext dynamicEnv, Source source, Result result, Properties outputProperties) throws XPathException {
        if (inversion == null) {
            throw new XPathException("Query was not compiled for streaming");
        }
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = controller.newXPathContext();
        final PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XQUERY);
        Receiver receiver;
        // A Receiver result is written to directly. Any other Result gets a serializer built from
        // the output properties after they are validated against the controller.
        if (result instanceof Receiver) {
            receiver = (Receiver)result;
        } else {
            SerializerFactory sf = context.getConfiguration().getSerializerFactory();
            Properties actualProperties = validateOutputProperties(controller, outputProperties);
            receiver = sf.getReceiver(result, new SerializationProperties(actualProperties), pipe);
        }
        // The receiver is opened before any parse events arrive.
        receiver.open();
        // The watch manager gets the parse events. The stream watch, driven by the inversion,
        // writes results through the outputter wrapped around the receiver.
        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        wm.setOutputter(new ComplexContentOutputter(receiver));
        Watch streamWatch = new StreamWatch(inversion, wm, context);
        wm.addWatch(streamWatch, true);
        // The content detector heads the pipeline and forwards events to the watch manager.
        ContentDetector cd = new ContentDetector(wm);
        context.openStackFrame(stackFrameMap);
        // The flag is computed before parsing and passed to closeStreamIfNecessary afterwards.
        boolean mustClose = result instanceof StreamResult && ((StreamResult)result).getOutputStream() == null;
        try {
            // Parsing the source drives the whole evaluation. A QuitParsingException ends it early
            // as a normal outcome, while other XPath errors are reported as fatal and rethrown.
            Sender.send(source, cd, controller.getConfiguration().getParseOptions());
        } catch (QuitParsingException e) {
            // this is a normal outcome
        } catch (XPathException err) {
            controller.reportFatalError(err);
            throw err;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }
        // Reached only after a normal or early-quit parse, because a rethrown error leaves the
        // method before this point.
        receiver.close();
        if (result instanceof StreamResult) {
            closeStreamIfNecessary((StreamResult) result, mustClose);
        }

    }

    /**
     * Build the path map for the query and log a heading for it
     */

    @Override
    public void explainPathMap() {
        // Called to ensure the path map is built; the logger then records only a heading.
        getPathMap();
        Logger pw = new StandardLogger();
        pw.info("DOCUMENT PROJECTION: PATH MAP");
    }

}
