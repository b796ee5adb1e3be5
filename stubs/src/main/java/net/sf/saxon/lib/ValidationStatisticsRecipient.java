// Stand-in for the engine's validation statistics recipient.
package net.sf.saxon.lib;

import java.util.Map;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.type.SchemaComponent;

public interface ValidationStatisticsRecipient {

    void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws SaxonApiException;
}

