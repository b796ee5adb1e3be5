// Stand-in for the engine's options for parsing a source document (immutable; with... gives a copy).
package net.sf.saxon.lib;

import org.xml.sax.XMLReader;

import net.sf.saxon.om.SpaceStrippingRule;

public class ParseOptions {
    private SpaceStrippingRule spaceStrippingRule;
    private ErrorReporter errorReporter;
    private XMLReader xmlReader;
    private int dtdValidationMode = 0;
    private org.xml.sax.EntityResolver entityResolver;
    private boolean pleaseCloseAfterUse;

    private int schemaValidationMode = 0;
    private net.sf.saxon.om.StructuredQName topLevelElement;
    private net.sf.saxon.type.SchemaType topLevelType;
    private InvalidityHandler invalidityHandler;
    private net.sf.saxon.type.ValidationParams validationParams;
    private int validationErrorLimit = Integer.MAX_VALUE;
    private boolean checkEntityReferences = false;
    private boolean useXsiSchemaLocation = true;
    private boolean expandAttributeDefaults = true;
    private boolean continueAfterValidationErrors = false;
    private ValidationStatisticsRecipient validationStatisticsRecipient;

    private java.util.Map<String, Object> parserProperties = java.util.Collections.emptyMap();

    public ParseOptions() {
    }

    private ParseOptions(ParseOptions p) {
        this.parserProperties = p.parserProperties;
        this.schemaValidationMode = p.schemaValidationMode;
        this.topLevelElement = p.topLevelElement;
        this.topLevelType = p.topLevelType;
        this.invalidityHandler = p.invalidityHandler;
        this.validationParams = p.validationParams;
        this.validationErrorLimit = p.validationErrorLimit;
        this.checkEntityReferences = p.checkEntityReferences;
        this.useXsiSchemaLocation = p.useXsiSchemaLocation;
        this.expandAttributeDefaults = p.expandAttributeDefaults;
        this.continueAfterValidationErrors = p.continueAfterValidationErrors;
        this.validationStatisticsRecipient = p.validationStatisticsRecipient;
        this.spaceStrippingRule = p.spaceStrippingRule;
        this.errorReporter = p.errorReporter;
        this.xmlReader = p.xmlReader;
        this.dtdValidationMode = p.dtdValidationMode;
        this.entityResolver = p.entityResolver;
        this.pleaseCloseAfterUse = p.pleaseCloseAfterUse;
        this.applicableAccumulators = p.applicableAccumulators;
    }

    public ParseOptions withSpaceStrippingRule(SpaceStrippingRule rule) {
        ParseOptions p = new ParseOptions(this);
        p.spaceStrippingRule = rule;
        return p;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public ParseOptions withErrorReporter(ErrorReporter reporter) {

        ParseOptions p = new ParseOptions(this);
        p.errorReporter = reporter;
        return p;
    }

    public ParseOptions withXMLReader(XMLReader reader) {
        ParseOptions p = new ParseOptions(this);
        p.xmlReader = reader;
        return p;
    }

    public ParseOptions withSchemaValidationMode(int schemaValidationMode) {
        ParseOptions p = new ParseOptions(this);
        p.schemaValidationMode = schemaValidationMode;
        return p;
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    public ParseOptions withTopLevelElement(net.sf.saxon.om.StructuredQName topLevelElement) {
        ParseOptions p = new ParseOptions(this);
        p.topLevelElement = topLevelElement;
        return p;
    }

    public net.sf.saxon.om.StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    public ParseOptions withTopLevelType(net.sf.saxon.type.SchemaType topLevelType) {
        ParseOptions p = new ParseOptions(this);
        p.topLevelType = topLevelType;
        return p;
    }

    public net.sf.saxon.type.SchemaType getTopLevelType() {
        return topLevelType;
    }

    public ParseOptions withInvalidityHandler(InvalidityHandler invalidityHandler) {
        ParseOptions p = new ParseOptions(this);
        p.invalidityHandler = invalidityHandler;
        return p;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public ParseOptions withValidationParams(net.sf.saxon.type.ValidationParams validationParams) {
        ParseOptions p = new ParseOptions(this);
        p.validationParams = validationParams;
        return p;
    }

    public net.sf.saxon.type.ValidationParams getValidationParams() {
        return validationParams;
    }

    public ParseOptions withValidationErrorLimit(int validationErrorLimit) {
        ParseOptions p = new ParseOptions(this);
        p.validationErrorLimit = validationErrorLimit;
        return p;
    }

    public int getValidationErrorLimit() {
        return validationErrorLimit;
    }

    public ParseOptions withCheckEntityReferences(boolean checkEntityReferences) {
        ParseOptions p = new ParseOptions(this);
        p.checkEntityReferences = checkEntityReferences;
        return p;
    }

    public boolean isCheckEntityReferences() {
        return checkEntityReferences;
    }

    public ParseOptions withUseXsiSchemaLocation(boolean useXsiSchemaLocation) {
        ParseOptions p = new ParseOptions(this);
        p.useXsiSchemaLocation = useXsiSchemaLocation;
        return p;
    }

    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    public ParseOptions withExpandAttributeDefaults(boolean expandAttributeDefaults) {
        ParseOptions p = new ParseOptions(this);
        p.expandAttributeDefaults = expandAttributeDefaults;
        return p;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    public ParseOptions withContinueAfterValidationErrors(boolean continueAfterValidationErrors) {
        ParseOptions p = new ParseOptions(this);
        p.continueAfterValidationErrors = continueAfterValidationErrors;
        return p;
    }

    public boolean isContinueAfterValidationErrors() {
        return continueAfterValidationErrors;
    }

    public ParseOptions withValidationStatisticsRecipient(ValidationStatisticsRecipient validationStatisticsRecipient) {
        ParseOptions p = new ParseOptions(this);
        p.validationStatisticsRecipient = validationStatisticsRecipient;
        return p;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    public ParseOptions withDTDValidationMode(int mode) {
        ParseOptions p = new ParseOptions(this);
        p.dtdValidationMode = mode;
        return p;
    }

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    /**
     * Always null in this stub. Saxon returns the reader maker that was set on the options.
     */
    public Object getXMLReaderMaker() {
        return null;
    }

    /**
     * No with-method sets this in the stub, so it stays null. Saxon lets callers set an entity
     * resolver.
     */
    public org.xml.sax.EntityResolver getEntityResolver() {
        return entityResolver;
    }

    /**
     * No with-method sets this in the stub, so it stays false. Saxon lets callers set it.
     */
    public boolean isPleaseCloseAfterUse() {
        return pleaseCloseAfterUse;
    }

    /**
     * This stub throws. Saxon closes the input stream or reader that the source holds.
     */
    public static void close(javax.xml.transform.Source source) {
        throw new UnsupportedOperationException("ParseOptions.close");
    }

    private java.util.Set<? extends net.sf.saxon.expr.accum.Accumulator> applicableAccumulators;

    public ParseOptions withApplicableAccumulators(java.util.Set<? extends net.sf.saxon.expr.accum.Accumulator> accumulators) {
        ParseOptions p = new ParseOptions(this);
        p.applicableAccumulators = accumulators;
        return p;
    }

    public ParseOptions withParserProperty(String name, Object value) {
        ParseOptions p = new ParseOptions(this);
        p.parserProperties = new java.util.HashMap<>(parserProperties);
        p.parserProperties.put(name, value);
        return p;
    }

    public Object getParserProperty(String name) {
        return parserProperties.get(name);
    }
}
