package com.welromex.ee.validate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PushToReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.push.Document;
import net.sf.saxon.s9api.push.Element;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;

/**
 * An InvalidityReportGeneratorEE is notified of validation failures and generates from them
 * an XML validation report, which is written to a supplied destination or receiver.
 */
public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    private Destination destination = null;
    /**
     * Always 0; createMetaData also writes "0" for warnings directly.
     */
    private final int warningCount = 0;
    private int errorCount = 0;
    private String xsdversion = "1.0";
    private String systemId = null;
    private String schemaName = null;
    /**
     * Used only when the receiver is a Builder, so endReporting can return the tree it built.
     */
    private Builder builder; // optional: used only when the destination is a Builder
    private boolean closed = false;

    private Document doc;
    private Element report;

    public InvalidityReportGeneratorEE(Configuration config) {
        super(config);
    }


    /**
     * Constructor: create an InvalidityReportGenerator that will report on the validity
     * of a result tree and will generate its validation information in the form of an
     * invalidity report
     * @param config the Saxon configuration
     * @param destination the destination of the report
     * @throws SaxonApiException in the event of errors
     */

    public InvalidityReportGeneratorEE(Configuration config, Destination destination)
            throws SaxonApiException {
        super(config);
        this.destination = destination;
        Receiver r = destination.getReceiver(
                config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
        // Each way of setting the output replaces doc, so the output must be set before
        // startReporting creates the report element.
        doc = new PushToReceiver(r).document(true);
    }

    /**
     * Create an InvalidityReportGenerator that will generate a validation report
     * and send it to a supplied receiver
     * @param config the Saxon Configuration
     * @param receiver the receiver to which the invalidity report is sent
     * @throws XPathException in the event of errors
     */

    public InvalidityReportGeneratorEE(Configuration config, Receiver receiver)
            throws XPathException {
        super(config);
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        // The namespace reducer adds the namespace declarations that the pushed elements need.
        final Receiver r = new NamespaceReducer(receiver);
        try {
            doc = new PushToReceiver(r).document(true);
        } catch (SaxonApiException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    public void setReceiver(Receiver receiver) {
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        final Receiver r = new NamespaceReducer(receiver);
        try {
            doc = new PushToReceiver(r).document(true);
        } catch (SaxonApiException e) {
            throw new UncheckedXPathException(XPathException.makeXPathException(e));
        }
    }

    /**
     * Set the destination of the report
     * @param destination the destination of the report
     */

    public void setDestination(Destination destination) throws SaxonApiException {
        this.destination = destination;
        Receiver r = destination.getReceiver(getConfiguration().makePipelineConfiguration(),
                                             getConfiguration().obtainDefaultSerializationProperties());
        doc = new PushToReceiver(r).document(true);
    }

    /**
     * Set the system ID of the document being validated
     * @param id the system identifier
     */

    @Override
    public void setSystemId(String id) {
        systemId = id;
    }

    /**
     * Set the name of the schema against which the document is validated
     * @param name the names of the schema
     */

    @Override
    public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     * Get the number of errors
     * @return the number of errors reported
     */

    @Override
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Get the number of warnings
     * @return the number of warnings reported
     */

    @Override
    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Set the XSD version to report in the meta-data section of the report
     * @param version "1.0" or "1.1"
     */

    @Override
    public void setXsdVersion(String version) {
        xsdversion = version;
    }

    /**
     * Report a single validity failure. Note that the validation process may fail if this method
     * throws an exception
     * @param failure the Invalidity object giving details of the invalidity.
     * @throws XPathException if it is decided to abandon validation altogether
     */
    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        // Once endReporting has run, further failures are ignored instead of writing into a closed
        // document.
        if (closed) {
            return;
        }
        errorCount++;
        try {
            // A null attribute value is omitted, so unknown line or column numbers and a system ID
            // equal to the report's own do not appear.
            Element error = report.element("error")
                    .attribute("line", ifPositive(failure.getLineNumber()))
                    .attribute("column", ifPositive(failure.getColumnNumber()))
                    .attribute("path", failure.getPath() == null ? null : failure.getPath().toString())
                    .attribute("system-id", failure.getSystemId() == null || failure.getSystemId().equals(systemId) ? null : failure.getSystemId())
                    .attribute("xsd-part", ifPositive(failure.getSchemaPart()))
                    .attribute("constraint", failure.getConstraintReference())
                    .attribute("context-path", failure.getContextPath() == null ? null : failure.getContextPath().toString())
                    .text(failure.getMessage());
            if (failure instanceof ValidationFailure) {
                List<NodeInfo> offenders = ((ValidationFailure)failure).getOffendingNodes();
                for (NodeInfo node : offenders) {
                    error.text("\n          ");
                    error.element("contributing-node")
                            .attribute("type", Type.displayTypeName(node))
                            .attribute("content", node.getNodeKind()==Type.TEXT && node.getUnicodeStringValue().estimatedLength() < 200 ? node.getStringValue() : null)
                            .attribute("line", ifPositive(node.getLineNumber()))
                            .attribute("column", ifPositive(node.getColumnNumber()))
                            .attribute("path", Navigator.getPath(node))
                            .attribute("system-id", node.getSystemId() == null || node.getSystemId().equals(systemId) ? null : node.getSystemId())
                            .close();
                }
            }
            error.close();
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Return the string value of a number, but only if it is not negative. This is used to get the value
     * of an attribute in the invalidity report, where a null value means the attribute is omitted.
     * @param value the integer to be converted to a string
     * @return the string value, or null if the value is negative (including the case where it is -1,
     * meaning unknown)
     */

    private String ifPositive(int value) {
        // Zero counts as known and is written out; only negative values such as -1 are omitted.
        return (value < 0 ? null : ""+value);
    }

    /**
     * Get the destination of the report
     * @return the destination
     */

    public Destination getDestination() {
        return destination;
    }

    boolean started = false;


    /**
     * Report that reporting has started
     * @param systemId the system identifier of the document being validated
     */
    @Override
    public void startReporting(String systemId) throws XPathException {
        if (closed) {
            return;
        }
        this.systemId = systemId;
        if (systemId != null) {
            try {
                // Passing the ID through URI keeps it in the same form as the system IDs compared
                // with it later; if it does not parse, the raw string is kept.
                this.systemId = (new URI(systemId)).toString();
            } catch (URISyntaxException e) {
                // no action; just keep the original system ID
            }
        }
        // The report element is created only once, although the system ID is updated on every
        // call.
        if (!started) {
            try {
                started = true;
                doc.setDefaultNamespace(REPORT_NS.toString());
                report = doc.element("validation-report");
                if (this.systemId != null) {
                    report.attribute("system-id", this.systemId);
                }
            } catch (SaxonApiException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * Report that reporting has finished.
     */
    @Override
    public Sequence endReporting() throws XPathException {
        if (closed) {
            return null;
        }
        // The metadata is written before the started check, so endReporting without a
        // startReporting call fails in createMetaData, where report is null.
        createMetaData();
        try {
            if (!started) {
                throw new IllegalStateException("Reporting not started");
            }
            report.close();
            doc.close();
            // Set only after the document closes successfully; later calls return null.
            closed = true;
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
        if (builder != null) {
            return builder.getCurrentRoot();
        } else {
            return super.endReporting();
        }
    }

    /**
     * Generate the metadata for the validation report.
     */

    @Override
    public void createMetaData() throws XPathException {
        try {
            Element metadata = report.element("meta-data");
            metadata.element("validator")
                    .attribute("name", Version.getProductName() + "-" + getConfiguration().getEditionCode())
                    .attribute("version", Version.getProductVersion());
            metadata.element("results")
                    .attribute("errors", "" + errorCount)
                    .attribute("warnings","0");
            metadata.element("schema")
                    .attribute("file", schemaName)
                    .attribute("xsd-version", xsdversion);
            metadata.element("run")
                    .attribute("at", DateTimeValue.getCurrentDateTime(null).getStringValue());
            metadata.close();
        } catch (SaxonApiException ex) {
            throw new XPathException(ex);
        }
    }

}
