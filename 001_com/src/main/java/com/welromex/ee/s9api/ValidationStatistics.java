package com.welromex.ee.s9api;

import com.welromex.ee.validate.StatisticsReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.type.SchemaComponent;

/**
 * Object holding validation statistics
 */
public class ValidationStatistics {
    /**
     * One map is added per notification. report uses only the last one.
     */
    private final List<Map<SchemaComponent, Integer>> collectedStats = new ArrayList<Map<SchemaComponent, Integer>>();
    private ValidationStatisticsRecipient recipient;

    /**
     * Get the ValidationStatisticsRecipient associated with this object
     * @return the recipient object.
     */

    public ValidationStatisticsRecipient getRecipient() {
        // Created lazily and reused, so every notification lands in the same list.
        if (recipient==null) {
            recipient = new ValidationStatisticsRecipient() {
                /**
                 * Accept (and save) a map of validation statistics
                 *
                 * @param statistics A map recording the number of times that each schema component
                 *                   was caused to be involved in validation by the present validation episode.
                 */
                @Override
                public void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) {
                    collectedStats.add(statistics);
                }
            };
        }
        return recipient;
    }

    /**
     * Report the collected statistics. Only the most recently collected set
     * of statistics is reported; any others are ignored.
     *
     * @param processor    The s9api processor
     * @param destination  The destination for the report
     * @throws SaxonApiException if an error occurs
     */

    public void report(Processor processor, Destination destination) throws SaxonApiException {
        // Nothing is written if no statistics were ever received.
        if (collectedStats.size()>0) {
            StatisticsReporter reporter = new StatisticsReporter();
            reporter.setReceiver(processor, destination);
            // The last map in the list is the most recent notification.
            reporter.notifyValidationStatistics(collectedStats.get(collectedStats.size() - 1));
        }
    }
}
