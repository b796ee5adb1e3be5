package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ErrorReporterToListener;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationParams;

/**
 * Holds validation settings. Each validation builds a new Controller and pipeline from the current
 * values, so setter changes apply from the next validation onward.
 */
public class SchemaValidatorImpl extends SchemaValidator {

    private final Processor processor;
    private boolean lax;
    private InvalidityHandler invalidityHandler;
    private Destination destination;
    private QName documentElementName;
    private SchemaType documentElementType;
    private boolean expandAttributeDefaults = true;
    private boolean useXsiSchemaLocation;
    private boolean keepStatistics;
    private ValidationStatistics latestStatistics = null;

    /**
     * Create a SchemaValidator and initialize defaults
     *
     * @param processor the Saxon processor
     */

    public SchemaValidatorImpl(Processor processor) {
        this.processor = processor;
        // Read from the configuration once, at construction. Later changes to the configuration
        // property do not affect this validator.
        useXsiSchemaLocation = processor.getConfigurationProperty(Feature.USE_XSI_SCHEMA_LOCATION);
        // The default handler wraps the configuration's error reporter. getErrorListener can
        // return a listener only for a handler of this kind.
        invalidityHandler = new InvalidityHandlerWrappingErrorReporter(processor.getUnderlyingConfiguration().makeErrorReporter());
    }

    /**
     * Say whether validation is to be strict (the default) or lax.
     *
     * @param lax true if validation is to be lax (validated elements must pass validation
     *            only if a matching global element declaration can be located); false if validation is to
     *            be strict (validated elements must pass validation if some other validation attempt is
     *            made on the element, which may include the case where the element has the xsi:type
     *            attribute to identify the type).
     */

    public void setLax(boolean lax) {
        this.lax = lax;
    }

    /**
     * Ask whether validation is to be strict (the default) or lax.
     *
     * @return true if validation is to be lax (validated elements must pass validation
     *         only if a matching global element declaration can be located); false if validation is to
     *         be strict (validated elements must pass validation if some other validation attempt is
     *         made on the element, which may include the case where the element has the xsi:type
     *         attribute to identify the type).
     */

    public boolean isLax() {
        return lax;
    }

    /**
     * Set the ErrorListener used to receive details of any validation errors.
     * <p>If no explicit {@code ErrorListener} has been set, then the error reporter
     * of the {@code Processor}'s configuration is used.</p>
     *
     * @param listener the error listener to be used
     */

    public void setErrorListener(ErrorListener listener) {
        // Replaces whatever handler was set before, including one from setValidityReporting. The
        // last call wins.
        invalidityHandler = new InvalidityHandlerWrappingErrorReporter(new ErrorReporterToListener(listener));
    }

    /**
     * Get the ErrorListener to which the current invalidity handler forwards errors, if that handler
     * wraps an ErrorReporter that delegates to an ErrorListener. In all other cases null is returned.
     *
     * @return the error listener, or null
     */

    public ErrorListener getErrorListener() {
        // A listener is returned only when the handler is an
        // InvalidityHandlerWrappingErrorReporter whose reporter is an ErrorReporterToListener.
        // Anything else gives null.
        if (invalidityHandler instanceof InvalidityHandlerWrappingErrorReporter) {
            ErrorReporter reporter = ((InvalidityHandlerWrappingErrorReporter) invalidityHandler).getErrorReporter();
            if (reporter instanceof ErrorReporterToListener) {
                return ((ErrorReporterToListener) reporter).getErrorListener();
            }
        }
        return null;
    }

    @Override
    public void setValidityReporting(Destination destination) throws SaxonApiException {
        // Replaces the current handler. validateMultiple later reads this destination back to
        // write its combined report.
        invalidityHandler = processor.getUnderlyingConfiguration().createValidityReporter();
        ((InvalidityReportGeneratorEE) invalidityHandler).setDestination(destination);
    }

    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    @Override
    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    /**
     * Set whether statistics should be collected for execution of validation actions. The collected
     * statistics are written to the destination supplied when {@link #reportValidationStatistics}
     * is called.
     *
     * @param collect true if statistics are to be collected for execution of
     *                validation actions.
     */

    public void setCollectStatistics(boolean collect) {
        keepStatistics = collect;
        // Earlier statistics are dropped, so reportValidationStatistics writes nothing until the
        // next validation runs with collection on.
        this.latestStatistics = null;
    }

    /**
     * Ask whether statistics should be collected for each invocation of validate(). The collected
     * statistics are written to the destination supplied when {@link #reportValidationStatistics}
     * is called.
     *
     * @return true if statistics are to be collected for execution of
     *         validation actions.
     */

    public boolean isCollectStatistics() {
        return keepStatistics;
    }

    /**
     * Generate a report of the statistics of the most recent validation, sending it to a specified
     * Destination.
     *
     * @param destination the destination for the report
     * @throws SaxonApiException if access to the destination fails.
     */

    public void reportValidationStatistics(Destination destination) throws SaxonApiException {
        // Writes nothing when collection is off or no validation has run since it was enabled.
        if (latestStatistics != null) {
            latestStatistics.report(processor, destination);
        }
    }

    /**
     * Set whether the validation is to recognize schema location hints appearing within the source document
     * itself (using xsi:schemaLocation or xsi:noNamespaceSchemaLocation attributes). By default the
     * setting is taken from the configuration property {@code USE_XSI_SCHEMA_LOCATION}.
     *
     * @param recognize true if schema location hints in the document being validated are to be acted on; false
     *                    if they are to be ignored.
     */
    public void setUseXsiSchemaLocation(boolean recognize) {
        this.useXsiSchemaLocation = recognize;
    }

    /**
     * Ask whether schema location hints appearing within the source document itself
     * are to be recognized (using xsi:schemaLocation or xsi:noNamespaceSchemaLocation
     * attributes)
     *
     * @return true if schema location hints in the document being validated are to be acted on; false
     * if they are to be ignored.
     * @see #setUseXsiSchemaLocation
     */
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    /**
     * Set the destination to be used for the validated tree.
     * <p>If the destination is null, the validated tree will be discarded.</p>
     * <p>The {@code Destination} is closed by calling its {@link Destination#close} method
     * when {@link #close} is called on this {@code SchemaValidator}.</p>
     * <p>The default is to discard the result document.</p>
     *
     * @param destination the destination to receive the validated document
     */

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * Get the destination that was previously set using the {@link #setDestination}
     * method, or null if none has been established.
     *
     * @return the destination to receive the validated document
     */

    public Destination getDestination() {
        return destination;
    }

    /**
     * Set the name of the required top-level element.
     * <p>If a non-null value is supplied, then validation of a document will fail unless
     * its root element matches this name. </p>
     * <p>If no top-level element name is specified, then a document can be validated
     * against any {@code xs:element} declaration found in the schema.</p>
     *
     * @param name the name of the required document element
     */

    public void setDocumentElementName(QName name) {
        documentElementName = name;
    }

    /**
     * Get the required document element name
     *
     * @return the name of the required document element as previously supplied to
     *         {@link #setDocumentElementName}, or null if none has been supplied
     */

    public QName getDocumentElementName() {
        return documentElementName;
    }

    /**
     * Specify the required type of the top-level element in the document to be
     * validated. This affects the validation of the document in two ways: first,
     * if a top-level element name is specifying using {@link #setDocumentElementName},
     * then the element specified must have this type; second, if no top-level element
     * name is specifying, then the type specified here is used to validate the
     * top-level element, in the same way as if the type had appeared in an
     * {@code xsi:type} attribute.
     *
     * @param name the qualified name of the required type of the top-level element.
     * @throws SaxonApiException if the type name is not found in the schema.
     */
    public void setDocumentElementTypeName(QName name) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();
        // The type must already be loaded in the configuration. On failure the field is already
        // null, so any type set earlier is cleared.
        documentElementType = config.getSchemaType(name.getStructuredQName());
        if (documentElementType == null) {
            throw new SaxonApiException("Unknown type " + name.getClarkName());
        }
    }

    /**
     * Recover the required type of the top-level element, as previously
     * set using {@link #setDocumentElementTypeName}.
     *
     * @return the qualified name of the required type of the top-level element, or null
     * if no value has been supplied.
     */
    public QName getDocumentElementTypeName() {
        if (documentElementType == null) {
            return null;
        }
        return new QName(documentElementType.getStructuredQName());
    }

    /**
     * Get the required type of the top-level element.
     *
     * @return the required type of the top-level element, or null if not set.
     */

    protected SchemaType getDocumentElementType() {
        return documentElementType;
    }

    /**
     * Say whether attribute defaults are to be expanded or not. If set to false, then for
     * each element being validated, the attribute defaults for that element's type are ignored.
     * The default is true.
     *
     * @param expand true if attribute defaults are to be expanded (the default), false if not.
     */

    public void setExpandAttributeDefaults(boolean expand) {
        this.expandAttributeDefaults = expand;
    }

    /**
     * Ask whether attribute defaults are to be expanded or not.
     *
     * @return true if attribute defaults are to be expanded (the default), false if not.
     * @see #setExpandAttributeDefaults
     */

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    /**
     * Values are kept as supplied, after materializing. Conversion to each declared type is
     * deferred until validation time.
     */
    private final GlobalParameterSet suppliedParams = new GlobalParameterSet();

    /**
     * Supply the value of a global parameter declared in the schema.
     *
     * @param name  The name of the parameter.
     * @param value The value of the parameter, or null to clear a previously set value.
     */
    @Override
    public void setParameter(QName name, XdmValue value) {
        try {
            // Materializing evaluates any lazy sequence once, now. A null value is stored as null,
            // which getParameter reports as no value.
            suppliedParams.put(name.getStructuredQName(),
                    value == null ? null : value.getUnderlyingValue().materialize());
        } catch (XPathException err) {
            // setParameter declares no checked exception, so a failure to materialize is rethrown
            // unchecked.
            throw new SaxonApiUncheckedException(err);
        }
    }

    /**
     * Get the value that has been assigned to a parameter.
     *
     * @param name The name of the parameter.
     * @return The value, or null if no value has been explicitly supplied for the parameter.
     */

    public XdmValue getParameter(QName name) {
        GroundedValue value = suppliedParams.get(name.getStructuredQName());
        return value == null ? null : XdmValue.wrap(value);
    }

    /**
     * Get the parameters that will be used for validation: for each parameter declared
     * in the schema, the value supplied using {@link #setParameter}, converted to the
     * required type, if a value is available.
     *
     * @return the parameters that will be used for validation.
     * @throws SaxonApiException if a supplied value cannot be converted to the required type
     */
    public ValidationParams getValidationParameters() throws SaxonApiException {
        try {
            // Uses the parameters declared in the configuration at call time. Supplied values with
            // no matching declaration are left out.
            return convertParams(suppliedParams, processor.getUnderlyingConfiguration().getDeclaredSchemaParameters());
        } catch (XPathException err) {
            throw new SaxonApiException(err);
        }
    }


    /**
     * Sampled once, when the validator is created.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors();

    /**
     * Override the number of threads (by default the number of available processors)
     * used for multi-document validation.
     *
     * @param tc the thread count
     */

    public void setThreadCount(int tc) {
        // Not checked here. validateMultiple raises values below 1 to 1.
        threadCount = tc;
    }

    /**
     * Validates an entire document collection.
     *
     * <p>If the invalidity handler is an {@link InvalidityReportGeneratorEE} then a combined report will be made.</p>
     *
     * @param sources       the sources to be validated (required)
     * @throws SaxonApiException if there was a technical error in validation
     */

    public void validateMultiple(Iterable<Source> sources)
            throws SaxonApiException {

        // Multithreading disabled in the configuration forces one thread, and so does a count
        // below 1. Both overwrite the field for later calls as well.
        EnterpriseConfiguration config = (EnterpriseConfiguration)processor.getUnderlyingConfiguration();
        if (!config.getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            threadCount = 1;
        }
        if (threadCount < 1) {
            threadCount = 1;
        }

        // Output of every document in a multi-document run goes to a Sink, so a destination set
        // with setDestination is refused here. This check runs after threadCount has already been
        // adjusted.
        if (destination != null) {
            throw new IllegalStateException("Cannot validate multiple documents when destination is set externally");
        }

        // A combined report is produced only when the current handler is an
        // InvalidityReportGeneratorEE, such as one installed by setValidityReporting. That handler
        // receives none of the per-document reports; its destination only takes the merged
        // document.
        Destination reportDestination = null;
        final ReportList reportDocs = new ReportList();
        if (invalidityHandler instanceof InvalidityReportGeneratorEE) {
            reportDestination = ((InvalidityReportGeneratorEE) invalidityHandler).getDestination();
        }

        // Returns only after every task has ended, so reportDocs is complete before it is read
        // below.
        doParallelValidation(sources, config, reportDocs);

        Location loc = Loc.NONE;

        // Output the combined report
        if (reportDestination != null) {
            Receiver receiver =
                    reportDestination.getReceiver(config.makePipelineConfiguration(),
                            config.obtainDefaultSerializationProperties());

            try {
                receiver.open();
                receiver.startDocument(0);
            // The wrapper element declares the report namespace as the default namespace. The
            // top-level nodes of each per-document report are copied inside it.
            receiver.startElement(new FingerprintedQName("",
                    InvalidityReportGenerator.REPORT_NS,
                    "validation-reports"),
                    Untyped.getInstance(),
                    EmptyAttributeMap.getInstance(), NamespaceMap.of("", InvalidityReportGenerator.REPORT_NS), loc, 0);
                // Reports are added by each task as it finishes, so they appear in completion
                // order, not in the order of sources.
                for (XdmNode node : reportDocs) {
                    for (XdmNode de : node.children()) {
                        // copy each top-level node of the per-document report to the receiver
                        de.getUnderlyingNode().copy(receiver, 0, loc);
                    }
                }
            receiver.endElement();

            receiver.endDocument();
            receiver.close();
            } catch (XPathException e) {
                // An error while writing the combined report is printed and not rethrown, so
                // validateMultiple still returns normally.
                e.printStackTrace();
            }
        }

    }

    private void doParallelValidation(final Iterable<Source> sources, final EnterpriseConfiguration config,
                                      final ReportList reportDocs) throws SaxonApiException {

        InvalidityReportGeneratorEE singleReporter = null;
        Action completionAction = null;
        BlockingQueue<Future<Outcome<Boolean>>> queue = new LinkedBlockingQueue<>();
        ExecutorService executorService = config.getMultithreadingFactory().makeExecutorService(threadCount);

        for (final Source source : sources) {
            // One report generator is created for each document
            if (invalidityHandler != null) {
                final XdmDestination dest = new XdmDestination();

                singleReporter = (InvalidityReportGeneratorEE) processor.getUnderlyingConfiguration().createValidityReporter();
                singleReporter.setDestination(dest);

                // Make necessary things final here, so they can be shuttled into the lambdas, as if local.
                final InvalidityReportGeneratorEE singleReportHandler = singleReporter;
                singleReportHandler.setXsdVersion(processor.getUnderlyingConfiguration().getXsdVersion() == Configuration.XSD11 ? "1.1" : "1.0");
                try {
                    // startReporting runs on the submitting thread, before the task is queued.
                    singleReporter.startReporting(source.getSystemId());
                } catch (XPathException xpe) {
                    xpe.printStackTrace();
                }

                // This runs in the task's finally block, so a report is closed and recorded
                // whether validation succeeded or failed.
                completionAction = () -> {
                    singleReportHandler.endReporting();
                    reportDocs.add(((XdmDestination) singleReportHandler.getDestination()).getXdmNode());
                };
            }

            // Copied into finals for capture by the lambda. When invalidityHandler is null, both
            // stay null and the task runs without a handler or completion step.
            final Action action = completionAction;
            final InvalidityHandler handler = singleReporter;

            Future<Outcome<Boolean>> result = executorService.submit(() -> {

                Outcome<Boolean> outcome = new Outcome<Boolean>(true);

                try {
                    // Each task builds its own Controller and pipeline, so no mutable pipeline
                    // state crosses threads.
                    Controller controller = new Controller(config);
                    controller.getExecutable().setSchemaAware(true);

                    PipelineConfiguration pipe = controller.makePipelineConfiguration();
                    pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
                    pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

                    ParseOptions options = new ParseOptions()
                            .withCheckEntityReferences(true)
                            .withValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()))
                            .withInvalidityHandler(handler)
                            .withCheckEntityReferences(true)
                            .withExpandAttributeDefaults(expandAttributeDefaults)
                            .withSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT)
                            .withSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance())
                            .withTopLevelType(documentElementType);

                    if (documentElementName != null) {
                        options = options.withTopLevelElement(
                                new StructuredQName(
                                        documentElementName.getPrefix(),
                                        documentElementName.getNamespaceUri(),
                                        documentElementName.getLocalName()));

                    }
                    pipe.setParseOptions(options);

                    // destination is always null here because of the check in validateMultiple, so
                    // the validated tree is discarded.
                    Receiver output = destination == null ? new Sink(pipe) : destination.getReceiver(pipe, null);
                    output.setPipelineConfiguration(pipe);
                    Receiver receiver = config.getDocumentValidator(output, source.getSystemId(), options, null);
                    Sender.send(source, receiver, options);

                } catch (XPathException xpe) {
                    // Validation failures arrive as XPathException. They are kept in the outcome
                    // and tolerated by the check after completion.
                    outcome = new Outcome<Boolean>(xpe);
                } catch (SaxonApiException sae) {
                    outcome = new Outcome<Boolean>(sae);
                } finally {
                    if (action != null) {
                        try {
                            action.doAction();
                        } catch (XPathException xpe) {
                            // A failure while closing the report replaces any earlier outcome for
                            // this document.
                            outcome = new Outcome<Boolean>(xpe);
                        }
                    }
                }

                return outcome;
            });
            queue.add(result);
        }

        // No more tasks are accepted. tryToFinish then waits up to 24 hours for the queued ones.
        executorService.shutdown();
        boolean finish = tryToFinish(executorService);
        if (!finish) {throw new SaxonApiException("Some validation task(s) failed to complete within 24 hours");}

        // Check to see if any task failed with an exception other than a validation error
        for(Future<Outcome<Boolean>> futureOutcome : queue) {
            try {
                Outcome<Boolean> outcome = futureOutcome.get();
                Exception ex = outcome.getException();

                if (ex != null && !(ex instanceof XPathException)) {
                    throw new SaxonApiException(ex);
                }


            } catch (InterruptedException | ExecutionException ie) {
                // Interrupted or failed futures are printed and skipped; the loop continues with
                // the next document.
                ie.printStackTrace();
            }
        }
    }

    private static class ReportList implements Iterable<XdmNode> {

        // Synchronized adds allow the validation tasks to record their reports concurrently
        private final List<XdmNode> backing = new ArrayList();

        public synchronized void add(XdmNode node) {
            backing.add(node);
        }

        @Override
        public Iterator<XdmNode> iterator() {
            // The iterator is not synchronized. It is used only after the executor has terminated
            // and no task is still adding.
            return backing.iterator();
        }
    }

    /**
     * Returns true only if every task ended within 24 hours. On interruption, running tasks are
     * cancelled and the thread's interrupt flag is restored. It returns false, so the caller
     * throws.
     */
    private boolean tryToFinish(ExecutorService executorService) {

        boolean finish;

        try {
            finish = executorService.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException ie) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
            finish = false;
        }
        return finish;
    }

    /**
     * Validate a source document supplied as a Source object. The document will be validated against
     * the validation rules for this SchemaValidator, and if validation succeeds, it will be sent
     * to the selected Destination.
     *
     * @param source the document to be validated.
     * @throws SaxonApiException if the operation fails, including
     *                           the case where the source document was found to be invalid.
     */
    public void validate(Source source) throws SaxonApiException {
        // The receiver is built before reporting starts. When statistics are collected,
        // latestStatistics is replaced at this point.
        Configuration config = processor.getUnderlyingConfiguration();

        Receiver receiver = getReceiver(config, source.getSystemId());

        try {
            // Only report generators are told the XSD version: "1.1" when the configuration says
            // XSD11, otherwise "1.0".
            if(invalidityHandler instanceof InvalidityReportGenerator) {
                ((InvalidityReportGenerator) invalidityHandler)
                        .setXsdVersion(config.getXsdVersion() == Configuration.XSD11 ? "1.1" : "1.0");
            }
            invalidityHandler.startReporting(source.getSystemId());
            // The ParseOptions given here are empty; the validation options travel in the
            // receiver's own pipeline. A QuitParsingException is swallowed because its errors were
            // already reported to the handler.
            Sender.send(source, receiver, new ParseOptions());
        } catch (QuitParsingException e) {
            // ignore: the invalidity messages have already been reported
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        } finally {
            // endReporting runs on both success and failure, so the report is always closed. Its
            // own errors are ignored and do not mask the original exception.
            if(invalidityHandler!=null) {
                try {
                    invalidityHandler.endReporting();
                } catch (XPathException ignored) {
                }
            }

        }

    }

    /**
     * Convert global parameters supplied at the API level into ValidationParams
     * @param suppliedParams the parameter values supplied by the user
     * @param declaredParams declared parameters from the schema
     * @return convenience object wrapping the parameters as needed for Saxon API internals
     * @throws XPathException if there is a problem performing the type conversion.
     */
    protected ValidationParams convertParams(GlobalParameterSet suppliedParams, Collection<GlobalParam> declaredParams) throws XPathException {
        // Only declared parameters are considered. A declared parameter with no supplied value is
        // omitted, and a supplied value that cannot be converted to the required type throws.
        ValidationParams vp = new ValidationParams();
        // A throwaway Controller supplies the dynamic context needed for the type conversion.
        XPathContext context = new Controller(processor.getUnderlyingConfiguration()).newXPathContext();
        for (GlobalParam cp : declaredParams) {
            GroundedValue value = suppliedParams.convertParameterValue(cp.getVariableQName(), cp.getRequiredType(), true, context);
            if (value != null) {
                vp.put(cp.getVariableQName(), value);
            }
        }
        return vp;
    }

    /**
     * Get a Receiver which can be used to supply the contents of a document to
     * be validated.
     *
     * @param pipelineConfiguration supplies the Configuration to be used.
     * @param params                not used (may be null). Note that any serialization properties defined in the
     *                              Destination are used to control the serialization of the constructed document.
     * @return a Receiver which can be used to supply the contents of a document
     * @throws SaxonApiException if the validation parameters cannot be converted, or the destination
     *                           cannot supply a Receiver.
     */

    @Override
    public Receiver getReceiver(PipelineConfiguration pipelineConfiguration, SerializationProperties params) throws SaxonApiException {
        // The serialization properties are ignored, and the system id is null.
        return getReceiver(pipelineConfiguration.getConfiguration(), null);
    }


    private Receiver getReceiver(Configuration config, String systemId) throws SaxonApiException {
        Controller controller = new Controller(config);
        Executable exec = controller.getExecutable();
        PackageData pack = new PackageData(config);
        pack.setLocalLicenseId(((EnterpriseConfiguration) config).getSuperSchema().getLocalLicenseId());
        pack.setSchemaAware(true);
        exec.setTopLevelPackage(pack);
        exec.setSchemaAware(true);

        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // Starts from the pipeline's default parse options and layers the validator settings on
        // top.
        ParseOptions options = pipe.getParseOptions()
                .withCheckEntityReferences(true)
                .withExpandAttributeDefaults(expandAttributeDefaults)
                .withSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT)
                .withSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance())
                .withTopLevelType(documentElementType)
                .withInvalidityHandler(invalidityHandler);

        if (documentElementName != null) {
            options = options.withTopLevelElement(
                    new StructuredQName(
                            documentElementName.getPrefix(),
                            documentElementName.getNamespaceUri(),
                            documentElementName.getLocalName()));

        }

        try {
            options = options.withValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()));
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }

        options = options.withCheckEntityReferences(true);

        if (keepStatistics) {
            // A new statistics object is created for each receiver, so only the most recent
            // validation can be reported.
            latestStatistics = new ValidationStatistics();
            options = options.withValidationStatisticsRecipient(latestStatistics.getRecipient());
        }
        pipe.setParseOptions(options);

        // With no destination the tree goes to a Sink and is discarded. Otherwise the destination
        // receives the configuration's default serialization properties.
        Receiver output = destination == null ? new Sink(pipe) :
                destination.getReceiver(pipe, config.obtainDefaultSerializationProperties());
        output.setPipelineConfiguration(pipe);

        // The validator sits in front of output: events pass through validation first, then reach
        // the destination.
        return config.getDocumentValidator(output, systemId, options, null);
    }

    /**
     * Close the SchemaValidator, releasing resources. This indicates to the SchemaValidator that no further
     * documents will be supplied for validation.
     *
     * @throws SaxonApiException if an error occurs closing the output file (where a destination has
     *                           been supplied)
     */
    public void close() throws SaxonApiException {
        // Clearing the field makes a second close a no-op. Later validations then discard their
        // output.
        if (destination != null) {
            destination.close();
            destination = null;
        }
    }


}
