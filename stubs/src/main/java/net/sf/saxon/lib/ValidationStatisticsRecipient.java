// Stand-in for the engine's validation statistics recipient.
package net.sf.saxon.lib;

public class ValidationStatisticsRecipient {
}
