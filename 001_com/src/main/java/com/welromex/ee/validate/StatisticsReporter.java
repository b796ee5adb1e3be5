package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PushToReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.push.Document;
import net.sf.saxon.s9api.push.Element;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * A StatisticsReporter receives the statistics of a validation episode (how many times each
 * schema component was used) and writes them as an XML document to a destination: a
 * <code>statistics</code> element containing one <code>component</code> element per schema
 * component, with its kind, name and count, the most used first.
 */

public class StatisticsReporter implements ValidationStatisticsRecipient {

    /**
     * This stays null until setReceiver is called. notifyValidationStatistics refuses to run
     * without it.
     */
    private Document doc;

    /**
     * Set the destination of the report
     *
     * @param processor   the processor, whose configuration supplies the serialization defaults
     * @param destination the destination of the report
     * @throws SaxonApiException if the destination cannot be opened
     */

    public void setReceiver(Processor processor, Destination destination) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();
        Receiver r = destination.getReceiver(
                config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
        doc = new PushToReceiver(r).document(true);
    }

    /**
     * Write the report for a set of statistics
     *
     * @param statistics the number of times each schema component was used in validation
     * @throws SaxonApiException if writing the report fails
     */

    @Override
    public void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws SaxonApiException {
        // setReceiver must be called before any statistics arrive.
        if (doc == null) {
            throw new IllegalStateException("No destination has been set for the statistics report");
        }
        List<Row> rows = new ArrayList<>(statistics.size());
        for (Map.Entry<SchemaComponent, Integer> entry : statistics.entrySet()) {
            rows.add(new Row(kindOf(entry.getKey()), nameOf(entry.getKey()), entry.getValue()));
        }
        // The most used components come first. Rows with equal counts are ordered by "kind name":
        // with counts element a=5, simple-type b=5 and element c=2, the order is a, b, c.
        rows.sort((a, b) -> a.count != b.count
                ? Integer.compare(b.count, a.count)
                : (a.kind + " " + a.name).compareTo(b.kind + " " + b.name));
        // The default namespace is set before the first element is written, so both statistics and
        // component are in the report namespace.
        doc.setDefaultNamespace(InvalidityReportGenerator.REPORT_NS.toString());
        Element report = doc.element("statistics");
        for (Row row : rows) {
            report.element("component")
                    .attribute("kind", row.kind)
                    .attribute("name", row.name)
                    .attribute("count", "" + row.count)
                    .close();
        }
        report.close();
        // Closing the document ends the report. A later report needs a new destination from
        // setReceiver.
        doc.close();
    }

    /**
     * Declarations are tested before SchemaType. Anything that is neither a declaration nor a type
     * is reported as "component".
     */
    private static String kindOf(SchemaComponent component) {
        if (component instanceof ElementDecl) {
            return "element";
        } else if (component instanceof AttributeDecl) {
            return "attribute";
        } else if (component instanceof SchemaType) {
            return ((SchemaType) component).isSimpleType() ? "simple-type" : "complex-type";
        } else {
            return "component";
        }
    }

    /**
     * Declarations are named by their EQName and types by their description. Any other component
     * uses toString.
     */
    private static String nameOf(SchemaComponent component) {
        if (component instanceof ElementDecl) {
            return ((ElementDecl) component).getComponentName().getEQName();
        } else if (component instanceof AttributeDecl) {
            return ((AttributeDecl) component).getComponentName().getEQName();
        } else if (component instanceof SchemaType) {
            return ((SchemaType) component).getDescription();
        } else {
            return component.toString();
        }
    }

    private static class Row {
        final String kind;
        final String name;
        final int count;

        Row(String kind, String name, int count) {
            this.kind = kind;
            this.name = name;
            this.count = count;
        }
    }
}
