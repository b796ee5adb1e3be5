// Stand-in for the engine's configuration: holds the factory for error reporters.
package net.sf.saxon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.IDynamicLoader;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.serialize.charcode.XMLCharacterData;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntPredicateLambda;
import net.sf.saxon.z.IntPredicateProxy;

public class Configuration {

    /**
     * Starts as null in this stub, whereas Saxon's Configuration starts with a default factory
     * that creates a StandardErrorReporter.
     */
    private Function<Configuration, ErrorReporter> errorReporterFactory;

    public void setErrorReporterFactory(Function<Configuration, ErrorReporter> factory) {
        this.errorReporterFactory = factory;
    }

    public Function<Configuration, ErrorReporter> getErrorReporterFactory() {
        return errorReporterFactory;
    }

    private final IntPredicateProxy validCharacterChecker = IntPredicateLambda.of(XMLCharacterData::isValid10);
    private final Map<String, StringCollator> collations = Map.of(NamespaceConstant.CODEPOINT_COLLATION_URI, CodepointCollator.getInstance());
    private final ConversionRules conversionRules = new ConversionRules();

    public IntPredicateProxy getValidCharacterChecker() {
        return validCharacterChecker;
    }

    /**
     * Only the Unicode codepoint collation URI is known here, and any other URI gives null. Saxon
     * also resolves its other standard collation URIs, such as the HTML ASCII case-insensitive
     * one.
     */
    public StringCollator getCollation(String collationURI) throws net.sf.saxon.trans.XPathException {
        return collations.get(collationURI);
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    private SerializerFactory serializerFactory = new SerializerFactory(this);
    private LocalizerFactory localizerFactory;
    private IDynamicLoader dynamicLoader;
    private final List<ExternalObjectModel> externalObjectModels = new ArrayList<>();
    private String defaultLanguage = Locale.getDefault().getLanguage();
    private String defaultCountry = Locale.getDefault().getCountry();
    protected final CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();
    private Logger logger = new StandardLogger();

    public String getEditionCode() {
        return "HE";
    }

    public net.sf.saxon.om.SequenceIterator getMultithreadedItemMappingIterator(net.sf.saxon.om.SequenceIterator base, net.sf.saxon.expr.ItemMappingFunction action) throws net.sf.saxon.trans.XPathException {
        return new net.sf.saxon.expr.ItemMappingIterator(base, action);
    }

    protected net.sf.saxon.expr.parser.Optimizer optimizer;

    public net.sf.saxon.expr.parser.Optimizer obtainOptimizer() {
        if (optimizer == null) {
            optimizer = new net.sf.saxon.expr.parser.Optimizer(this);
        }
        return optimizer;
    }

    /**
     * The options argument is ignored and a fresh default Optimizer is returned, while Saxon
     * applies the given options to the optimizer it creates.
     */
    public net.sf.saxon.expr.parser.Optimizer obtainOptimizer(net.sf.saxon.expr.parser.OptimizerOptions options) {
        return new net.sf.saxon.expr.parser.Optimizer(this);
    }

    public net.sf.saxon.type.SimpleType validateAttribute(StructuredQName nodeName, net.sf.saxon.str.UnicodeString value, int validationMode)
            throws net.sf.saxon.type.ValidationException, net.sf.saxon.type.MissingComponentException {
        throw new UnsupportedOperationException("Configuration.validateAttribute");
    }

    public String getLicenseFeature(String name) {
        return null;
    }

    public boolean isLicensedFeature(int feature) {
        return false;
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed edition", LicenseException.WRONG_FEATURES);
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public void setSerializerFactory(SerializerFactory factory) {
        this.serializerFactory = factory;
    }

    public LocalizerFactory getLocalizerFactory() {
        return localizerFactory;
    }

    public void setLocalizerFactory(LocalizerFactory factory) {
        this.localizerFactory = factory;
    }

    public IDynamicLoader getDynamicLoader() {
        if (dynamicLoader == null) {
            dynamicLoader = Version.platform.getDefaultDynamicLoader();
        }
        return dynamicLoader;
    }

    public Object getInstance(String className) throws XPathException {
        return getDynamicLoader().getInstance(className, null);
    }

    public void registerExternalObjectModel(ExternalObjectModel model) {
        externalObjectModels.add(model);
    }

    public boolean getBooleanProperty(Feature<Boolean> feature) {
        return getConfigurationProperty(feature);
    }


    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String language) {
        this.defaultLanguage = language;
    }

    public String getDefaultCountry() {
        return defaultCountry;
    }

    public void setDefaultCountry(String country) {
        this.defaultCountry = country;
    }

    public CompilerInfo getDefaultXsltCompilerInfo() {
        return defaultXsltCompilerInfo;
    }

    private ResourceResolver resourceResolver;

    public ResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public void setResourceResolver(ResourceResolver resolver) {
        this.resourceResolver = resolver;
    }

    private int schemaValidationMode = net.sf.saxon.lib.Validation.STRIP;

    public void setSchemaValidationMode(int validationMode) {
        this.schemaValidationMode = validationMode;
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    /**
     * Stores any name without checking, while Saxon rejects an unknown property name with
     * IllegalArgumentException.
     */
    public void setBooleanProperty(String propertyName, boolean value) {
        configurationProperties.put(propertyName, value);
    }

    /**
     * Throws in this stub, while Saxon hands out an XML parser for reading source documents.
     */
    public org.xml.sax.XMLReader getSourceParser() {
        throw new UnsupportedOperationException("Configuration.getSourceParser");
    }

    public void addSchemaSource(javax.xml.transform.Source schemaSource) throws net.sf.saxon.type.SchemaException {
        addSchemaSource(schemaSource, makeErrorReporter());
    }


    public boolean isJITEnabled() {
        return false;
    }

    /**
     * Always false here, even if a timing property was stored, while Saxon reports the configured
     * timing setting.
     */
    public boolean isTiming() {
        return false;
    }

    public Logger getLogger() {
        return logger;
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactory(this, compilation);
    }

    private net.sf.saxon.lib.StaticQueryContextFactory staticQueryContextFactory = new net.sf.saxon.lib.StaticQueryContextFactory();
    protected StaticQueryContext defaultStaticQueryContext;

    public void setStaticQueryContextFactory(net.sf.saxon.lib.StaticQueryContextFactory factory) {
        this.staticQueryContextFactory = factory;
    }

    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        return staticQueryContextFactory.newStaticQueryContext(this, copyFromDefault);
    }

    /**
     * Throws in this stub, while Saxon returns its set of vendor extension functions.
     */
    public BuiltInFunctionSet getVendorFunctionSet() {
        throw new UnsupportedOperationException("Configuration.getVendorFunctionSet");
    }

    /**
     * The updating flag is ignored here, so an updating request still gets an ordinary XQuery or
     * XPath parser. Saxon's HE edition rejects updating expressions.
     */
    public XPathParser newExpressionParser(String language, boolean updating, StaticContext env) throws XPathException {
        XPathParser parser;
        if ("XQ".equals(language)) {
            parser = new XQueryParser();
        } else if ("XP".equals(language)) {
            parser = new XPathParser();
        } else {
            throw new XPathException("Unknown expression language " + language);
        }
        parser.setStaticContext(env);
        return parser;
    }

    protected net.sf.saxon.type.TypeHierarchy typeHierarchy;

    public net.sf.saxon.type.TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new net.sf.saxon.type.TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    public net.sf.saxon.query.StaticQueryContext newStaticQueryContext() {
        return makeStaticQueryContext(true);
    }

    public CompilerInfo makeCompilerInfo() {
        return new CompilerInfo(getDefaultXsltCompilerInfo());
    }

    private final net.sf.saxon.tree.tiny.TreeStatistics treeStatistics = new net.sf.saxon.tree.tiny.TreeStatistics();

    public net.sf.saxon.tree.tiny.TreeStatistics getTreeStatistics() {
        return treeStatistics;
    }

    public net.sf.saxon.event.Receiver getAnnotationStripper(net.sf.saxon.event.Receiver destination) {
        throw new UnsupportedOperationException("Configuration.getAnnotationStripper");
    }

    /**
     * Throws in this stub, while Saxon looks the function up in its built-in function registry.
     */
    public net.sf.saxon.functions.SystemFunction makeSystemFunction(String localName, int arity, int languageLevel) {
        throw new UnsupportedOperationException("Configuration.makeSystemFunction");
    }

    /**
     * Returns a new, empty property set on every call, while Saxon returns the default
     * serialization properties held by the configuration.
     */
    public net.sf.saxon.serialize.SerializationProperties obtainDefaultSerializationProperties() {
        return new net.sf.saxon.serialize.SerializationProperties(new java.util.Properties());
    }

    private final net.sf.saxon.om.NamePool namePool = new net.sf.saxon.om.NamePool();

    private boolean lineNumbering;

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    public net.sf.saxon.om.NamePool getNamePool() {
        return namePool;
    }

    private final net.sf.saxon.tree.util.DocumentNumberAllocator documentNumberAllocator =
            new net.sf.saxon.tree.util.DocumentNumberAllocator();

    public net.sf.saxon.tree.util.DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public static class LicenseFeature {
        public static final int PROFESSIONAL_EDITION = 8;
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigurationProperty(Feature<T> feature) {
        Object value = configurationProperties.get(feature.name);
        return value == null ? feature.defaultValue : (T) value;
    }

    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        configurationProperties.put(feature.name, value);
    }


    public java.util.Map<String, net.sf.saxon.om.FunctionItem> makeMethodMap(Class<?> javaClass, String required) {
        throw new UnsupportedOperationException("Configuration.makeMethodMap");
    }

    public net.sf.saxon.ma.map.MapItem externalObjectAsMap(net.sf.saxon.value.ObjectValue<?> value, String required) {
        throw new UnsupportedOperationException("Configuration.externalObjectAsMap");
    }

    /**
     * The backwardsCompatible flag is ignored; Saxon returns an XPath 1.0 compatible checker when
     * it is true.
     */
    public net.sf.saxon.expr.parser.TypeChecker getTypeChecker(boolean backwardsCompatible) {
        return new net.sf.saxon.expr.parser.TypeChecker();
    }

    public net.sf.saxon.trans.PackageLoaderHE makePackageLoader() {
        return new net.sf.saxon.trans.PackageLoaderHE(this);
    }

    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new SimpleMode(modeName);
    }

    public void declareBuiltInExtensionElementNamespaces() {
    }

    public net.sf.saxon.java.CleanerProxy.CleanableProxy registerCleanupAction(Object owner, Runnable action) {
        return new net.sf.saxon.java.CleanerProxy.CleanableProxy(action);
    }

    protected int xsdVersion = XSD11;

    public int getXsdVersion() {
        return xsdVersion;
    }

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("Configuration.needEnterpriseEdition");
    }

    public net.sf.saxon.om.NamespaceUri readSchema(net.sf.saxon.event.PipelineConfiguration pipe, String baseURI,
                                               String schemaLocation, net.sf.saxon.om.NamespaceUri expected)
            throws net.sf.saxon.type.SchemaException {
        needEnterpriseEdition();
        return null;
    }

    public void readMultipleSchemas(net.sf.saxon.event.PipelineConfiguration pipe, String baseURI,
                                    List<String> schemaLocations, net.sf.saxon.om.NamespaceUri expected)
            throws net.sf.saxon.type.SchemaException {
        needEnterpriseEdition();
    }

    public net.sf.saxon.om.NamespaceUri readInlineSchema(net.sf.saxon.om.NodeInfo root, net.sf.saxon.om.NamespaceUri expected,
                                                     net.sf.saxon.lib.ErrorReporter errorReporter)
            throws net.sf.saxon.type.SchemaException {
        needEnterpriseEdition();
        return null;
    }

    public boolean isSchemaAvailable(net.sf.saxon.om.NamespaceUri targetNamespace) {
        return false;
    }

    public java.util.Set<net.sf.saxon.om.NamespaceUri> getImportedNamespaces() {
        return java.util.Collections.emptySet();
    }

    public Iterable<? extends net.sf.saxon.type.SchemaType> getExtensionsOfType(net.sf.saxon.type.SchemaType type) {
        return java.util.Collections.emptySet();
    }

    public void clearSchemaCache() {
    }

    public net.sf.saxon.type.UnionType makeUserUnionType(List<net.sf.saxon.type.AtomicType> memberTypes) {
        needEnterpriseEdition();
        return null;
    }

    public boolean isDeclaredNotation(net.sf.saxon.om.NamespaceUri uri, String local) {
        return false;
    }

    public net.sf.saxon.lib.SchemaURIResolver makeSchemaURIResolver(net.sf.saxon.lib.ResourceResolver resolver) {
        return null;
    }

    public void prepareValidationReporting(net.sf.saxon.expr.XPathContext context, net.sf.saxon.lib.ParseOptions options) {
    }


    public net.sf.saxon.functions.FunctionLibraryList getBuiltInExtensionLibraryList(int languageLevel) {
        throw new UnsupportedOperationException("Configuration.getBuiltInExtensionLibraryList");
    }

    public net.sf.saxon.functions.FunctionLibrary getIntegratedFunctionLibrary() {
        throw new UnsupportedOperationException("Configuration.getIntegratedFunctionLibrary");
    }

    public void addExtensionBinders(net.sf.saxon.functions.FunctionLibraryList list) {
        throw new UnsupportedOperationException("Configuration.addExtensionBinders");
    }

    /**
     * Throws in this stub, while Saxon builds the static info from the given item type and flag.
     */
    public net.sf.saxon.expr.parser.ContextItemStaticInfo makeContextItemStaticInfo(net.sf.saxon.type.ItemType itemType, boolean maybeUndefined) {
        throw new UnsupportedOperationException("Configuration.makeContextItemStaticInfo");
    }

    public net.sf.saxon.expr.instruct.SlotManager makeSlotManager() {
        return new net.sf.saxon.expr.instruct.SlotManager();
    }

    public void addSchemaForBuiltInNamespace(net.sf.saxon.om.NamespaceUri namespace) {
    }

    /**
     * Throws in this stub, while Saxon compiles the pattern into a usable regular expression.
     */
    public net.sf.saxon.regex.RegularExpression compileRegularExpression(net.sf.saxon.str.UnicodeString regex, String flags,
                                                                        String hostLanguage, List<String> warnings) throws XPathException {
        throw new UnsupportedOperationException("Configuration.compileRegularExpression");
    }

    private final net.sf.saxon.lib.ParseOptions defaultParseOptions = new net.sf.saxon.lib.ParseOptions();

    public net.sf.saxon.lib.ParseOptions getParseOptions() {
        return defaultParseOptions;
    }

    /**
     * Throws in this stub, while Saxon supplies a parser for stylesheet documents.
     */
    public org.xml.sax.XMLReader getStyleParser() throws XPathException {
        throw new UnsupportedOperationException("Configuration.getStyleParser");
    }

    public void reuseStyleParser(org.xml.sax.XMLReader parser) {
    }

    public boolean isStreamabilityEnabled() {
        return false;
    }

    public net.sf.saxon.expr.PendingUpdateList newPendingUpdateList() {
        throw new UnsupportedOperationException("Configuration.newPendingUpdateList");
    }

    public static final int XSD10 = 10;
    public static final int XSD11 = 11;

    public interface ApiProvider {
    }

    private ApiProvider processor;
    private boolean validationWarnings;
    private final Map<String, Object> configurationProperties = new java.util.HashMap<>();

    public void setProcessor(ApiProvider processor) {
        this.processor = processor;
    }

    public net.sf.saxon.event.PipelineConfiguration makePipelineConfiguration() {
        return new net.sf.saxon.event.PipelineConfiguration(this);
    }

    /**
     * With no factory set, which is the stub's starting state, this throws
     * UnsupportedOperationException. Saxon's default factory always yields a reporter.
     */
    public ErrorReporter makeErrorReporter() {
        if (errorReporterFactory == null) {
            throw new UnsupportedOperationException("Configuration.makeErrorReporter");
        }
        return errorReporterFactory.apply(this);
    }

    public boolean isValidationWarnings() {
        return validationWarnings;
    }

    public void setValidationWarnings(boolean warn) {
        this.validationWarnings = warn;
    }

    public void setConfigurationProperty(String name, Object value) {
        configurationProperties.put(name, value);
    }

    /**
     * An unset or unknown name gives null here, while Saxon throws IllegalArgumentException for a
     * name it does not recognise.
     */
    public Object getConfigurationProperty(String name) {
        return configurationProperties.get(name);
    }

    public net.sf.saxon.type.SchemaDeclaration getElementDeclaration(int fingerprint) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return null;
    }

    public net.sf.saxon.type.SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return null;
    }

    /**
     * Throws in this stub, while Saxon returns the built-in XML Schema type for a name in the XML
     * Schema namespace.
     */
    public net.sf.saxon.type.SchemaType getSchemaType(StructuredQName name) {
        throw new UnsupportedOperationException("Configuration.getSchemaType");
    }

    public void checkTypeDerivationIsOK(net.sf.saxon.type.SchemaType derived, net.sf.saxon.type.SchemaType base, int block)
            throws net.sf.saxon.type.SchemaException {
        throw new UnsupportedOperationException("Configuration.checkTypeDerivationIsOK");
    }

    public void sealNamespace(net.sf.saxon.om.NamespaceUri namespace) {
    }

    public net.sf.saxon.lib.InvalidityReportGenerator createValidityReporter() {
        throw new UnsupportedOperationException("Configuration.createValidityReporter");
    }

    public void addSchemaSource(javax.xml.transform.Source schemaSource, ErrorReporter errorReporter)
            throws net.sf.saxon.type.SchemaException {
        throw new UnsupportedOperationException("Configuration.addSchemaSource");
    }

    public void importComponents(javax.xml.transform.Source source) throws XPathException {
        throw new UnsupportedOperationException("Configuration.importComponents");
    }

    public void exportComponents(net.sf.saxon.event.Receiver out) throws XPathException {
        throw new UnsupportedOperationException("Configuration.exportComponents");
    }

    public java.util.Collection<net.sf.saxon.expr.instruct.GlobalParam> getDeclaredSchemaParameters() {
        return java.util.Collections.emptyList();
    }

    public net.sf.saxon.event.Receiver getDocumentValidator(net.sf.saxon.event.Receiver receiver, String systemId,
                                                           net.sf.saxon.lib.ParseOptions validationOptions,
                                                           net.sf.saxon.s9api.Location initiatingLocation) {
        return receiver;
    }

    public net.sf.saxon.event.Receiver getElementValidator(net.sf.saxon.event.Receiver receiver,
                                                          net.sf.saxon.lib.ParseOptions options,
                                                          net.sf.saxon.s9api.Location location) throws XPathException {
        return receiver;
    }

    /**
     * Throws in this stub, while Saxon creates a dynamic context for type conversions.
     */
    public net.sf.saxon.expr.XPathContext getConversionContext() {
        throw new UnsupportedOperationException("Configuration.getConversionContext");
    }

    public net.sf.saxon.query.XQueryExpression makeXQueryExpression(net.sf.saxon.expr.Expression exp,
                                                                   net.sf.saxon.query.QueryModule mainModule,
                                                                   boolean streaming) throws net.sf.saxon.trans.XPathException {
        return new net.sf.saxon.query.XQueryExpression(exp, mainModule, streaming);
    }

    public net.sf.saxon.expr.XPathContextMajor.ThreadManager makeThreadManager() {
        return null;
    }

    public java.util.function.Function<net.sf.saxon.om.SequenceIterator, net.sf.saxon.om.FocusTrackingIterator>
            getFocusTrackerFactory(net.sf.saxon.expr.instruct.Executable executable, boolean multithreaded) {
        return net.sf.saxon.om.FocusTrackingIterator::new;
    }

    public void processResultDocument(net.sf.saxon.expr.instruct.ResultDocument instruction,
                                      net.sf.saxon.expr.elab.PushEvaluator content,
                                      net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Configuration.processResultDocument");
    }

    public net.sf.saxon.om.GroundedValue makeSequenceExtent(net.sf.saxon.expr.Expression expression, int ref,
                                                          net.sf.saxon.expr.XPathContext context)
            throws net.sf.saxon.trans.XPathException {
        return net.sf.saxon.value.SequenceExtent.from(expression.iterate(context));
    }

    protected net.sf.saxon.expr.parser.OptimizerOptions optimizerOptions = new net.sf.saxon.expr.parser.OptimizerOptions(0);

    public net.sf.saxon.expr.parser.OptimizerOptions getOptimizerOptions() {
        return optimizerOptions;
    }

    public net.sf.saxon.expr.parser.OptimizerOptions getPermittedOptimizerOptions() {
        return new net.sf.saxon.expr.parser.OptimizerOptions(0);
    }

    protected final java.util.Set<Integer> booleanFeatures = new java.util.HashSet<>();

    protected void internalSetBooleanProperty(int code, String name, boolean value) {
        if (value) {
            booleanFeatures.add(code);
        } else {
            booleanFeatures.remove(code);
        }
        configurationProperties.put(name, value);
    }

    protected void setFeature(net.sf.saxon.lib.FeatureData feature, Object value) {
        if (value instanceof Boolean) {
            internalSetBooleanProperty(feature.code, feature.uri, (Boolean) value);
        } else {
            configurationProperties.put(feature.uri, value);
        }
    }

    protected Object getFeature(net.sf.saxon.lib.FeatureData feature) {
        return configurationProperties.get(feature.uri);
    }

    protected int requireInteger(String name, Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("The value of " + name + " must be an integer");
            }
        }
        throw new IllegalArgumentException("The value of " + name + " must be an integer");
    }

    protected String requireString(String name, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException("The value of " + name + " must be a string");
    }

    protected Object instantiateClassName(String name, Object value, Class<?> requiredClass) {
        Object instance;
        try {
            instance = getInstance(requireString(name, value));
        } catch (XPathException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (!requiredClass.isInstance(instance)) {
            throw new IllegalArgumentException("The value of " + name + " must be the name of a class implementing " + requiredClass.getName());
        }
        return instance;
    }

    private Object debugger;

    public void setDebugger(Object debugger) {
        this.debugger = debugger;
    }

    public Object getDebugger() {
        return debugger;
    }

    public net.sf.saxon.style.StylesheetPackage makeStylesheetPackage() {
        return new net.sf.saxon.style.StylesheetPackage(this);
    }

    public net.sf.saxon.expr.accum.AccumulatorRegistry makeAccumulatorRegistry() {
        return new net.sf.saxon.expr.accum.AccumulatorRegistry();
    }

    public net.sf.saxon.expr.instruct.UserFunction newUserFunction(boolean memoFunction, net.sf.saxon.trans.FunctionStreamability streamability) {
        return memoFunction ? new net.sf.saxon.expr.instruct.MemoFunction() : new net.sf.saxon.expr.instruct.UserFunction();
    }

    public net.sf.saxon.expr.instruct.TemplateRule makeTemplateRule() {
        return new net.sf.saxon.expr.instruct.TemplateRule();
    }

    public net.sf.saxon.functions.FunctionLibrary loadStubFunctionLibrary(javax.xml.transform.stream.StreamSource jsonSignatures) throws XPathException {
        throw new UnsupportedOperationException("Configuration.loadStubFunctionLibrary");
    }

    public net.sf.saxon.trace.ExpressionPresenter newExpressionExporter(String target, java.io.OutputStream destination,
                                                                       net.sf.saxon.style.StylesheetPackage rootPackage) throws XPathException {
        needEnterpriseEdition();
        return null;
    }

    public net.sf.saxon.event.FilterFactory makeDocumentProjector(net.sf.saxon.expr.parser.PathMap.PathMapRoot map) {
        needEnterpriseEdition();
        return null;
    }

    public net.sf.saxon.event.FilterFactory makeDocumentProjector(net.sf.saxon.query.XQueryExpression exp) {
        return null;
    }

    public net.sf.saxon.event.Receiver makeStreamingTransformer(net.sf.saxon.trans.Mode mode, net.sf.saxon.expr.instruct.ParameterSet ordinaryParams,
                                                               net.sf.saxon.expr.instruct.ParameterSet tunnelParams, net.sf.saxon.event.Outputter out,
                                                               net.sf.saxon.expr.XPathContext context) throws XPathException {
        needEnterpriseEdition();
        return null;
    }

    public net.sf.saxon.expr.Expression makeStreamInstruction(net.sf.saxon.expr.Expression hrefExp, net.sf.saxon.expr.Expression body, boolean streaming,
                                                             net.sf.saxon.lib.ParseOptions options, net.sf.saxon.expr.PackageData packageData,
                                                             net.sf.saxon.s9api.Location location,
                                                             net.sf.saxon.expr.parser.RetainedStaticContext rsc) throws XPathException {
        throw new UnsupportedOperationException("Configuration.makeStreamInstruction");
    }

    public void checkStrictStreamability(net.sf.saxon.style.XSLTemplate template, net.sf.saxon.expr.Expression body) throws XPathException {
        throw new UnsupportedOperationException("Configuration.checkStrictStreamability");
    }

    public boolean isStreamedNode(net.sf.saxon.om.NodeInfo node) {
        return false;
    }

    private static final net.sf.saxon.expr.parser.ContextItemStaticInfo DEFAULT_CONTEXT_ITEM_STATIC_INFO =
            new net.sf.saxon.expr.parser.ContextItemStaticInfo(net.sf.saxon.type.AnyItemType.getInstance(), true);

    public net.sf.saxon.expr.parser.ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return DEFAULT_CONTEXT_ITEM_STATIC_INFO;
    }
}
