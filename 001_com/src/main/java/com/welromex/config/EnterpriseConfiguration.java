package com.welromex.config;

import com.welromex.ee.config.MultithreadingFactory;
import com.welromex.ee.config.SlotManagerEE;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.config.TypeHierarchyEE;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.extfn.js.StubFunctionLibrary;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.optim.QuickXPathParser;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.optim.XQueryExpressionEE;
import com.welromex.ee.parallel.MultithreadedFocusTrackingIterator;
import com.welromex.ee.parallel.ThreadManagerEE;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XMLNamespaceSchema;
import com.welromex.ee.schema.sdoc.XSINamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.ManualRegexIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Projector;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.SaxonElementFactoryEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserExtensionEE;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.AttributeInheritor;
import com.welromex.ee.validate.ConstraintChecker;
import com.welromex.ee.validate.ContentValidator;
import com.welromex.ee.validate.EntityValidator;
import com.welromex.ee.validate.IdValidator;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ee.validate.XSIAttributeHandler;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.Version;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.MemoFunction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.FeatureData;
import net.sf.saxon.lib.FeatureIndex;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.serialize.UTF8Writer;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * This is the Enterprise configuration. Most factory methods return EE implementations when the
 * relevant license bit (1, 2 or 4) is granted and fall back to the superclass otherwise. The
 * schema cache is the pair superSchema plus namespaceStatus.
 */
public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * This is a bit mask of granted features, filled by setLicensedFeatures. Until then it is 0,
     * so testFeature is false for every bit.
     */
    private int licensedFeatures = 0;

    /**
     * An absent entry means status 1. setNamespaceStatus never stores 1, so the map holds only
     * namespaces with status 2, 3 or 4.
     */
    private HashMap<NamespaceUri, Integer> namespaceStatus = new HashMap<>();
    /**
     * The limits are held as {minimum, maximum}. setOccurrenceLimits replaces the whole array and
     * requires 1 <= minimum < maximum.
     */
    private int[] occurrenceLimits = {100, 250};
    private SchemaURIResolver schemaURIResolver = null;
    private final SchemaURIResolver standardSchemaResolver;
    /**
     * This one PreparedSchema receives every added schema, and it is also the lock used by
     * readSchema. clearSchemaCache replaces it with a new instance.
     */
    private transient PreparedSchema superSchema;          // singleton: the schema contents of the Configuration
    /**
     * The default is the processor count reported by the JVM. Asynchronous result documents are
     * used only when this exceeds 1.
     */
    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();
    private int thresholdForCompilingTypes = 100;
    private int thresholdForInliningFunctions = 100;
    private int maxCompiledClasses = 10000;
    /**
     * Empty means not yet decided. The first call to isStreamabilityEnabled fills it from license
     * bits 2 and 4 and keeps the answer.
     */
    private Optional<Boolean> streamabilityEnabled = Optional.empty();

    /**
     * This cache is used only while optimizer option 0x1000 is set. regexAttempts counts lookups
     * made during that time, to judge whether the cache is paying off.
     */
    private final ConcurrentHashMap<String, RegularExpression> regexCache = new ConcurrentHashMap<>();
    private long regexAttempts = 0;

    private MultithreadingFactory multithreadingFactory = new MultithreadingFactory(this);
    
    public EnterpriseConfiguration() {
        // Multithreading starts out allowed. Several methods below test this property before
        // creating threads.
        internalSetBooleanProperty(2, "http://saxon.sf.net/feature/allow-multithreading", true);

        // Every static query context is an EE one bound to this configuration; the config argument
        // passed in is not used.
        setStaticQueryContextFactory(new StaticQueryContextFactory(){
            /**
             * Create a StaticQueryContext
             *
             * @param config used only if copyFromDefault is set.
             * @param copyFromDefault true if the query context is to be initialized with the default static
             *                        context properties defined in the configuration
             */

            @Override
            public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                return new StaticQueryContextEE(EnterpriseConfiguration.this, copyFromDefault);
            }
        });

        // The optimizer options are set before the default XSLT compiler info copies them, so
        // compiled stylesheets start with full EE optimization.
        optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;
        defaultXsltCompilerInfo.setOptimizerOptions(optimizerOptions);
        standardSchemaResolver = new StandardSchemaResolver(this);
        superSchema = new PreparedSchema(this);
    }

    /**
     * Make a StaticQueryContext
     * @param copyFromDefault true if the query context is to be initialized with the default static
     *                        context properties defined in the configuration
     * @return the constructed StaticQueryContext
     */

    @Override
    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        // Schema awareness is copied from the default static query context when one exists, so new
        // query contexts follow it.
        StaticQueryContext sqc = super.makeStaticQueryContext(copyFromDefault);
        if (defaultStaticQueryContext != null) {
            // carry over schema-awareness from the default static query context
            sqc.setSchemaAware(defaultStaticQueryContext.isSchemaAware());
        }
        return sqc;
    }

    /**
     * Get the code identifying the edition
     *
     * @return the string "EE"
     */

    @Override
    public String getEditionCode() {
        return "EE";
    }

    @Override
    protected void setFeature(FeatureData feature, Object value) {
        // Only EE-specific feature codes are handled here. Every other code goes to the
        // superclass. The feature URI is used only in error messages.
        int code = feature.code;
        FeatureData featureData = FeatureIndex.getData(code);
        String name = featureData.uri;

        switch (code) {
            case 16:
            case 33:
            case 123:
                // accepted, but ignored
                break;
            // Reading code 16 returns an empty string. Codes 33 and 123 are read through the
            // superclass.
            case 40:
                maxCompiledClasses = requireInteger(name, value);
                break;
            case 47:
                // The value must be "min,max", for example "100,250". A comma index below 1
                // rejects both a missing comma (-1) and an empty minimum (0). A value such as
                // "250,100" parses but is then rejected by setOccurrenceLimits.
                String val = value.toString();
                int comma = val.indexOf(',');
                if (comma < 1) {
                    throw new IllegalArgumentException("Value of " + name + "must be two integers, comma-separated");
                }
                try {
                    int min = Integer.parseInt(val.substring(0, comma));
                    int max = Integer.parseInt(val.substring(comma+1));
                    setOccurrenceLimits(min, max);
                } catch (NumberFormatException err) {
                    throw new IllegalArgumentException("Value of " + name + "must be two integers, comma-separated");
                }
                break;
            case 56:
                resultDocumentThreadsLimit = requireInteger(name, value);
                break;
            case 58:
                // Code 58 takes a resolver object, while code 59 takes a class name that is
                // instantiated and then cast.
                if (value instanceof SchemaURIResolver) {
                    setSchemaURIResolver((SchemaURIResolver) value);
                } else {
                    throw new IllegalArgumentException("SCHEMA_URI_RESOLVER value must be an instance of net.sf.saxon.lib.SchemaURIResolver");
                }
                break;
            case 59:
                Object resolver = instantiateClassName(name, value, SchemaURIResolver.class);
                setSchemaURIResolver((SchemaURIResolver) resolver);
                break;
            case 68:
                // The match is exact and case-sensitive; only "off" and "standard" are accepted.
                switch (requireString(name, value)) {
                    case "off":
                        setStreamabilityEnabled(false);
                        break;
                    case "standard":
                        setStreamabilityEnabled(true);
                        break;
                    case "extended":
                        throw new IllegalArgumentException("The value STREAMABILITY = 'extended' is no longer recognized");
                    default:
                        throw new IllegalArgumentException("Unrecognized value STREAMABILITY = '" + value + "': must be 'off' or 'standard'");
                }
                break;
            case 76:
                thresholdForCompilingTypes = requireInteger(name, value);
                break;
            case 122:
                thresholdForInliningFunctions = requireInteger(name, value);
                break;
            default:
                super.setFeature(feature, value);
                break;
        }
    }

    @Override
    protected Object getFeature(FeatureData feature) {

        int code = feature.code;
        // Boolean features are answered by the superclass before the switch, so the cases below
        // apply only to non-boolean codes.
        if (booleanFeatures.contains(code)) {
            return super.getFeature(feature);
        }

        switch (code) {
            case 16:
                return "";
            case 40:
                return maxCompiledClasses;
            case 47:
                // This returns the same "min,max" form that setFeature accepts, for example
                // "100,250".
                return occurrenceLimits[0] + "," + occurrenceLimits[1];
            case 56:
                return resultDocumentThreadsLimit;
            case 58:
                return getSchemaURIResolver();
            case 59:
                // This gives the standard resolver's class name when none has been set, and is
                // never null.
                return getSchemaURIResolver().getClass().getName();
            case 68:
                // Reading this code can fix the lazily defaulted streamability setting.
                return (isStreamabilityEnabled() ? "standard" : "off");
            case 76:
                return thresholdForCompilingTypes;
            case 122:
                return thresholdForInliningFunctions;
            default:
                return super.getFeature(feature);
        }
    }


    /**
     * Test whether a particular feature is licensed.
     *
     * @param feature        identifies the feature to be tested.
     * @param name           diagnostic name of the feature to be tested
     * @param localLicenseId Local ID of a secondary license (negative if none). If this value is
     *                       non-negative, the check succeeds if either the secondary license
     *                       for the relevant package/query/stylesheet allows the feature, or
     *                       if the primary Configuration license allows it.
     * @throws LicenseException if the feature is not licensed.
     */

    @Override
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // A secondary license that grants the feature ends the check before the primary license is
        // even loaded.
        if (localLicenseId >= 0 && isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }

        // Any failure while loading is rethrown as a LicenseException that names the feature. The
        // original reason code is kept when the failure is itself a LicenseException; otherwise
        // reason 5 is used.
        if (isLicenseNotFound()){
            try {
                forceLoadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ? ((LicenseException) err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                LicenseException le = new LicenseException(msg, reason);
                throw le;
            }
        }
        // The primary license is loaded here if the earlier step did not find one, before the
        // feature bit itself is tested.
        if (!isLicenseFound()) {
            try {
                loadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ? ((LicenseException)err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                LicenseException le = new LicenseException(msg, reason);
                throw le;
            }
        }
        reportIfMissingLicenseFeature(feature, name);
    }


    /**
     * Set the licensed features from the properties of the license: a bit-significant integer
     * with bits set on or off according to the features granted
     */

    @Override
    protected void setLicensedFeatures() {
        // The mask is rebuilt from scratch each time, so earlier grants do not survive a reload.
        // Bit 8 is always granted. Bits 1, 4 and 2 come from the "SAV", "SAQ" and "SAT"
        // properties, each granted only when equal to "yes". For example, SAV=yes and SAT=yes give
        // 8|1|2 = 11.
        licensedFeatures = 8;
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * Ask whether a given feature is licensed
     *
     * @param feature the required feature
     * @return true if the feature is available under the current licensing arrangements
     */

    @Override
    protected boolean testFeature(int feature) {
        // The result is true if any bit of the argument is granted. A combined mask such as 6
        // passes when either bit 2 or bit 4 is set.
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Report that a function requires Enterprise Edition. (It may be that the function is available but will
     * fail if invoked, or it may be that it is not available at all, depending on the edition code)
     *
     * @exception UnsupportedOperationException in this implementation.
     */

    @Override
    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

   /**
     * Register a new StyleNodeFactory
     *
     * @param compilation information about the stylesheet being compiled
     * @return a new StyleNodeFactory with the specified configuration information.
     */

    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // When there is no package data, the EE factory is used without any license check.
        // Otherwise either the secondary or the primary license must grant bit 1.
        PackageData pack = compilation.getPackageData();
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 1;
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature) && !isLicensedFeature(feature)) {
                return super.makeStyleNodeFactory(compilation);
            }
        }

        return new StyleNodeFactoryEE(this, compilation);
    }

    /**
     * Make a StylesheetPackage object
     */

    @Override
    public StylesheetPackage makeStylesheetPackage() {
        // Bit 2 selects the EE package.
        return isLicensedFeature(2) ?
                new StylesheetPackageEE(this) : new StylesheetPackage(this);
    }


    /**
     * Make a AccumulatorRegistry object, holding details of the declared accumulators
     */

    @Override
    public AccumulatorRegistry makeAccumulatorRegistry() {
        return new AccumulatorRegistryEE();
    }

    /**
     * Get the vendor functions implemented by this processor
     *
     * @return the vendor function library (as an EE library if the user is licensed
     * to use the full functionality)
     */

    @Override
    public BuiltInFunctionSet getVendorFunctionSet() {
        // The EE vendor functions need bit 1.
        if (isLicensedFeature(1)) {
            return VendorFunctionSetEE.getInstance();
        }
        return super.getVendorFunctionSet();
    }

    /**
     * Make a user-defined function in this Configuration. This method is intended for internal use.
     *
     *
     * @param memoFunction true if the function is to be compiled as a memo function
     * @param streamability the streamability of the function
     * @return the newly constructed UserFunction object
     */

    @Override
    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        // Memo takes precedence, so a memo function is never a streamable user function.
        if (memoFunction) {
            return new MemoFunction();
        } else if (streamability != FunctionStreamability.UNCLASSIFIED) {
                return new StreamableUserFunction();
            } else {
            return new UserFunction();
        }
    }

    /**
     * Get the system type hierarchy
     *
     * @return the TypeHierarchy for this configuration
     */
    @Override
    public TypeHierarchy getTypeHierarchy() {
        // The type hierarchy is created on first use and then reused.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyEE(this);
        }
        return typeHierarchy;
    }

    /**
     * Set the schema URI resolver (SchemaURIResolver)
     *
     * @param resolver a SchemaURIResolver
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        // A null resolver throws NullPointerException here, because the resolver is told which
        // configuration owns it.
        schemaURIResolver = resolver;
        resolver.setConfiguration(this);
    }

    /**
     * Create an Invalidity Reporter. The caller is responsible for initializing it with any necessary properties:
     * in particular, the ReceiverOption.WHOLE_DOCUMENT flag should be set if a full document, rather than a fragment,
     * is being validated.
     *
     * @return a suitably initialized Invalidity Report Generator, or an equivalent.
     */

    @Override
    public InvalidityReportGeneratorEE createValidityReporter() {
        return new InvalidityReportGeneratorEE(this);
    }

    /**
     * Make a package loader, capable of loading packages from saved SEF files
     */

    @Override
    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Create a SchemaCompiler, which can then be used to compile a schema.
     *
     * @return a SchemaCompiler which can be used to compile schema components
     * from one or more schema documents, producing a {@link PreparedSchema} as
     * the output.
     */

    public SchemaCompiler newSchemaCompiler() {
        // Each compiler takes the schema language version current at creation; a later change does
        // not reach compilers already made.
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set the limits to be used when instantiating a repeating particle (typically an element or xs:choice
     * group with a large maxOccurs).
     *
     * @param minimum the lowest number of repetitions at which a warning will be given that template
     *                expansion is being used
     * @param maximum the lowest number of repetitions at which the content must be implemented as an
     *                array rather than individual fields. In practice, templates may be used up to this
     *                maximum.
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Equal limits are rejected too; for example, (100, 100) fails.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the limits to be used when instantiating a repeating particle (typically an element or xs:choice
     * group with a large maxOccurs).
     *
     * @return the limits as an array. Element zero is the lowest number of repetitions at which a warning will
     * be given that template expansion is being used. Element 1 is the lowest number of repetitions at which
     * the content must be implemented as an array rather than individual fields. In practice, templates may
     * be used up to this maximum.
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get the schema URI resolver (SchemaURIResolver)
     *
     * @return the SchemaURIResolver (never null; if no SchemaURIResolver has
     * been supplied, this method returns the standard schema resolver).
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // This falls back to the standard resolver, so the result is never null.
        SchemaURIResolver r = schemaURIResolver;
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Process a schema document, adding its declarations to the schema cache. This method has
     * no effect if the schema specified by the schemaLocation has already been read
     *
     * @param pipe           Pipeline configuration for compiling the schema
     * @param baseURI        base URI of the schema document
     * @param schemaLocation the URI that identifies the document containing the schema
     * @param expected       if specified, this method will check that the resulting schema
     *                       is present in the cache under the supplied target namespace URI. Specify zero length or null if no
     *                       check is required.
     * @return the target namespace of the newly added schema
     */

    @Override
    public NamespaceUri readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, NamespaceUri expected) throws SchemaException {
        // Compilation happens only for status 1 (no schema known), or for status 3 (loaded) when
        // MULTIPLE_SCHEMA_IMPORTS is on. Surrogate (2) and sealed (4) namespaces are never read
        // here, and in those cases the supplied expected namespace is returned unchanged. The pipe
        // must be non-null.
        synchronized (superSchema) {  // minimize damage if two threads try to load several schemas at once
            // Already loaded?
            int status = getNamespaceStatus(expected);
            if (status == 1 ||
                    (status == 3 && getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS).booleanValue())) {
                SchemaCompiler schemaCompiler = newSchemaCompiler();
                if (pipe.getErrorReporter() != null) {
                    schemaCompiler.setErrorReporter(pipe.getErrorReporter());
                }
                NamespaceUri ns = schemaCompiler.readSchema(pipe, baseURI, schemaLocation, expected);
                // Automata are built and then checked for everything the compiler read, before the
                // namespace is returned to the caller.
                schemaCompiler.makeAllAutomata();
                schemaCompiler.checkAllAutomata();
                return ns;
            }
        }
        return expected;
    }

    /**
     * Read multiple schema documents, adding their declarations to the schema cache. This method does nothing if the expected
     * namespace is already known to the configuration.
     *
     * @param pipe            Pipeline configuration for compiling the schema
     * @param baseURI         base URI of the xs:include or xs:import declaration
     * @param schemaLocations the URIs that identify the documents containing the declarations of the target namespace
     * @param expected        the target namespace; or zero-length string to indicate the absent namespace
     * @throws SchemaException if the schema cannot be read or compiled
     */
    @Override
    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List<String> schemaLocations, NamespaceUri expected) throws SchemaException {
        // A fresh compiler is made on every call, using the current schema language version.
        SchemaCompiler schemaCompiler = newSchemaCompiler();
        schemaCompiler.readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read a schema appearing as an inline declaration
     *
     * @param root          the node representing the xs:schema element
     * @param expected      the namespace for which this schema is expected (used for validation)
     * @param errorReporter an ErrorReporter to receive details of the syntax errors, if any
     * @return the target namespace of the schema
     * @throws SchemaException if the content of the xs:schema element is invalid
     */
    @Override
    public NamespaceUri readInlineSchema(NodeInfo root, NamespaceUri expected, ErrorReporter errorReporter) throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expected, errorReporter);
    }

    /**
     * Register a schema document, contained in an input source, with the Configuration.
     * <p>This method registers the schema in a cache of schemas that is available across all queries and/or
     * transformations using this Configuration. It is not necessary to call this method if the schema is referenced
     * in a schema <code>import</code> declaration in the query or stylesheet, but it can be used to override the
     * schema document referenced in the import declaration, in which case it should be called before compiling the
     * query or stylesheet. It is also possible to use this to provide a "fallback" version of the schema document
     * that is to be used when no <code>schemaLocation</code> is given.</p>
     *
     * @param schemaSource  The XML Schema document, supplied as a source document.
     * @param errorReporter used to report errors in the schema
     * @throws net.sf.saxon.type.SchemaException
     *          if reading or processing the schema fails.
     */

    @Override
    public void addSchemaSource(Source schemaSource, ErrorReporter errorReporter) throws SchemaException {
        addSchemaSource(schemaSource, errorReporter, newSchemaCompiler());
    }

    /**
     * This is synchronized on the configuration.
     */
    public synchronized void addSchemaSource(Source schemaSource, ErrorReporter errorReporter, SchemaCompiler compiler) throws SchemaException{
        try {
            // With IGNORE_SAX_SOURCE_PARSER set, the reader supplied with a SAXSource is removed
            // before the source is parsed.
            if (schemaSource instanceof SAXSource &&
                    getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
                ((SAXSource) schemaSource).setXMLReader(null);
            }

            if (errorReporter != null) {
                compiler.setErrorReporter(errorReporter);
            }
            PipelineConfiguration pipe = makePipelineConfiguration();
            // The pipeline always gets a reporter, either the caller's or a new default one. The
            // compiler is given only a reporter the caller supplied.
            pipe.setErrorReporter(errorReporter == null ? makeErrorReporter() : errorReporter);
            pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
            SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);   // may now include a compiled schema module

            // A compiled schema module is imported as components and never validated again. A
            // source schema is validated and only then marked as loaded (3).
            if (schemadoc.isCompiledSchemaDocument()) {
                try {
                    importComponents(schemadoc.getDocument().getRootNode().asActiveSource());
                } catch (XPathException e) {
                    throw new SchemaException(e);
                }
            } else {
                compiler.validate(schemadoc);
                setNamespaceStatus(schemadoc.getTargetNamespace(), 3);
            }
        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException) xe;
            } else {
                throw new SchemaException(xe);
            }
        }

    }

    /**
     * Add a PreparedSchema to the Configuration. Validation construction can then reference
     * any of the components in this schema.
     *
     * @param pschema the schema to be added.
     * @throws SchemaException if the supplied schema conflicts with a schema already added, or if a
     *                         component is missing.
     */
    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        // The schema's own local license ID is passed, so a secondary license can authorize it.
        checkLicensedFeature(1, "schema processing", pschema.getLocalLicenseId());

        // The identity check stops the configuration's schema from being copied into itself.
        if (pschema == superSchema) {
            // already part of the configuration's schema
            return;
        }
        // add the new schema
        if (pschema instanceof SingleNamespaceSchema) {
            NamespaceUri targetNamespace = ((SingleNamespaceSchema)pschema).getTargetNamespace();
            setNamespaceStatus(targetNamespace, 3);
        } else {
            for (NamespaceUri ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        }
        // The target namespaces are marked loaded (3) before the components are copied.
        pschema.copyTo(superSchema, newSchemaCompiler());

        // The configuration schema takes the local license ID of the most recently added schema.
        superSchema.setLocalLicenseId(pschema.getLocalLicenseId());
    }

    /**
     * Status 2 makes isSchemaAvailable true, but readSchema will never load a real schema for this
     * namespace.
     */
    public synchronized void addSurrogateSchema(NamespaceUri namespace) {
        checkLicensedFeature(1, "schema processing", -1);
        setNamespaceStatus(namespace, 2);
    }

    @Override
    public void addSchemaForBuiltInNamespace(NamespaceUri namespace) {
        // Only a namespace with no known schema gets the built-in one. Namespaces other than XML,
        // XSI and FN are rejected with the namespace as the message.
        if (getNamespaceStatus(namespace) != 1) {
            return;
        }
        if (namespace == NamespaceUri.XML) {
            addSchemaForXmlNamespace();
        } else if (namespace == NamespaceUri.SCHEMA_INSTANCE) {
            addSchemaForXsiNamespace();
        } else if (namespace == NamespaceUri.FN) {
            InputStream in = Version.platform.locateResource("xpath-functions.scm", new ArrayList<>());
            if (isTiming()) {
                getLogger().info("Loading schema from resources for: http://www.w3.org/2005/xpath-functions");
            }

            // Any failure to load the bundled functions schema becomes an IllegalStateException.
            try {
                addSchemaSource(new StreamSource(in), makeErrorReporter());
                in.close();
            } catch (SchemaException | IOException e) {
                throw new IllegalStateException("Failed to load internal copy of xpath-functions.scm");
            }
        } else {
            throw new IllegalArgumentException(namespace.toString());
        }
    }

    /**
     * The status is checked again under the lock, because the caller tested it without one; two
     * threads therefore cannot both build the schema. Failure of the built-in schema is treated as
     * impossible.
     */
    private synchronized void addSchemaForXmlNamespace() {
        if (getNamespaceStatus(NamespaceUri.XML) == 1) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                throw new AssertionError(err);
            }
            setNamespaceStatus(NamespaceUri.XML, 3);
        }
    }

    private synchronized void addSchemaForXsiNamespace() {
        if (getNamespaceStatus(NamespaceUri.SCHEMA_INSTANCE) == 1) {
            try {
                addSchema(XSINamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                throw new AssertionError(err);
            }
            setNamespaceStatus(NamespaceUri.SCHEMA_INSTANCE, 3);
        }
    }

    /**
     * Get the status of a namespace: 1 (the default) means no schema is known for it,
     * 2 a surrogate schema, 3 a loaded schema, 4 a sealed namespace
     */
    public synchronized int getNamespaceStatus(NamespaceUri namespace) {
        return namespaceStatus.getOrDefault(namespace, 1);
    }

    public synchronized void setNamespaceStatus(NamespaceUri namespace, int status) {
        // Status 1 is stored by removing the entry.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Determine whether a given namespace is known to the schema processor.
     *
     * @param targetNamespace the namespace URI to be tested
     * @return true if the namespace has been declared
     */

    @Override
    public boolean isSchemaAvailable(NamespaceUri targetNamespace) {
        // This is true for surrogate, loaded and sealed namespaces alike.
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a schema document (more strictly, a namespace) from the cache.
     *
     * @param namespace the namespace to be removed
     */

    public synchronized void removeSchema(NamespaceUri namespace) {
        // Only the status entry is dropped; components already copied into superSchema stay there.
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the set of all namespaces that have been loaded
     *
     * @return the set of namespace URIs
     */

    @Override
    public synchronized Set<NamespaceUri> getImportedNamespaces() {
        // This is the map's live key set, so it covers surrogate and sealed namespaces as well as
        // loaded ones.
        return namespaceStatus.keySet();
    }

    /**
     * Get the PreparedSchema representing the contents of the Configuration.
     *
     * @return the PreparedSchema containing all the top-level declarations that comprise
     * the Configuration
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Mark a namespace as being referenced in the context of a query or stylesheet but
     * <i>not available for import</i>. The anonymous namespace is never sealed.
     */
    @Override
    public void sealNamespace(NamespaceUri namespace) {
        // Sealing overwrites any earlier status, including loaded (3).
        if (!namespace.equals(NamespaceUri.ANONYMOUS)) {
            setNamespaceStatus(namespace, 4);
        }
    }

    /**
     * Ask if a namespace is "sealed"
     *
     * @param namespace a potential namespace URI
     * @return true if the namespace is sealed.
     */

    public boolean isSealedNamespace(NamespaceUri namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get all schema global parameters declared in the schemas loaded into this configuration.
     *
     * @return a collection containing the global parameters.
     */
    @Override
    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return getSuperSchema().getGlobalParams();
    }

    /**
     * Get the types derived by extension from a given type. For a user-defined type these are held
     * by the type itself; for a built-in type they are obtained from the schema cache.
     */

    @Override
    public Iterable<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        // User-defined types hold their own extensions; built-in types are looked up by
        // fingerprint in the configuration schema.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType)type).getExtensionTypes();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint());
        }
    }

    /**
     * Import a schema document and add all its declarations to the cache
     *
     * @param source the document containing the exported schema component model
     * @throws XPathException if parsing fails.
     */

    @Override
    public void importComponents(Source source) throws XPathException {
        // A SchemaException from loading or adding is rethrown as XPathException.
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);
            schema.copyTo(superSchema, newSchemaCompiler());
            for (NamespaceUri ns : schema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Load a stub function library (that is, the signatures of extension functions loaded as JSON).
     *
     * @param jsonSignatures A JSON document (appearing as a StreamSource) containing the signatures and
     *                       other information about the functions.
     * @return the loaded function library
     * @throws XPathException if (for example) the JSON document is malformed.
     */
    @Override
    public FunctionLibrary loadStubFunctionLibrary(StreamSource jsonSignatures) throws XPathException {
        StubFunctionLibrary lib = new StubFunctionLibrary(this);
        lib.loadSignatures(jsonSignatures);
        return lib;
    }

    /**
     * Export the schema cache in a form that can be re-imported at a later time.
     *
     * @param out the destination to which the components are written. This must be properly opened
     *            and closed by the caller.
     * @throws XPathException if any failure occurs
     */

    @Override
    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Discard all schema components.
     * <p>Note that this destroys all existing preparation of schemas that might be in use in
     * user queries, user-defined extension functions, collations. external object models,
     * and other such places. The user is responsible for ensuring that the Configuration
     * is not used for compiling further queries or stylesheets before calling this method.</p>
     */

    @Override
    public void clearSchemaCache() {
        // Both the components and the statuses are discarded, so every namespace, built-in ones
        // included, goes back to status 1 and can be loaded again.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<>();
    }

    /**
     * Get the Element Declaration (in the compiled schema) that corresponds to a given
     * element name, identified by fingerprint in the name pool.
     *
     * @return the ElementDecl object if found, or null otherwise. This may
     *         be a "surrogate" declaration with no element name or type.
     */

    @Override
    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get the Element Declaration (in the compiled schema) that corresponds to a given
     * element name, identified by its StructuredQName
     *
     * @param qName the StructuredQName of the element
     * @return the ElementDecl object if found, or null otherwise. This may
     *         be a "surrogate" declaration with no element name or type.
     */

    /*@Nullable*/
    @Override
    public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return superSchema.getElementDecl(qName);
    }

    /**
     * Get the Attribute Declaration (in the compiled schema) that corresponds to a given
     * attribute name, identified by fingerprint in the name pool.
     *
     * @return the AttributeDecl object if found, or null otherwise. This may
     *         be a "surrogate" declaration with no attribute name or type.
     */

    @Override
    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get the Attribute Declaration (in the compiled schema) that corresponds to a given
     * attribute name, identified by StructuredQName
     *
     * @return the AttributeDecl object if found, or null otherwise. This may
     *         be a "surrogate" declaration with no attribute name or type.
     */

    @Override
    public SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return superSchema.getAttributeDecl(attributeName);
    }

    /**
     * Get the type with a given name, either a built-in type or a user-defined type
     *
     * @return the SchemaType object if found, or null if not
     */

    /*@Nullable*/
    @Override
    public SchemaType getSchemaType(StructuredQName name) {
        // Built-in types are tried only in the XML Schema namespace. A local name unknown there
        // still falls through to the user schema.
        if (name.hasURI(NamespaceUri.SCHEMA)) {
            SchemaType t = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (t != null) {
                return t;
            }
        }
        return superSchema.getType(name);
    }

    /**
     * Create a local union type programmatically
     *
     * @param memberTypes the member types of the union
     * @return the constructed union type
     */

    @Override
    public UserUnionType makeUserUnionType(List<AtomicType> memberTypes) {
        List<TypeReference> memberRefs = new ArrayList<>(memberTypes.size());
        for (AtomicType at : memberTypes) {
            TypeReference ref = new TypeReference(at.getFingerprint(), this, Loc.NONE);
            memberRefs.add(ref);
        }
        UserUnionType uut = new UserUnionType(this);

        // Give the union an anonymous name

        StringBuilder fsb = new StringBuilder(256);
        // The union's local name is the member names joined by "-"; members A and B give "A-B".
        // The same members in the same order give the same name and fingerprint.
        String sep = "";
        for (AtomicType at : memberTypes) {
            fsb.append(sep);
            sep = "-";
            fsb.append(at.getName());
        }
        String localName = fsb.toString();
        StructuredQName name = new StructuredQName("anon", NamespaceUri.ANONYMOUS, localName);
        uut.setTypeName(name, getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, localName));

        uut.setMemberTypeReferences(memberRefs);
        return uut;
    }

    /**
     * Test whether a name is a declared notation
     *
     * @param uri   the namespace URI of the notation name
     * @param local the local part of the notation name
     * @return true if there is a notation with this name in the target namespace
     */

    @Override
    public boolean isDeclaredNotation(NamespaceUri uri, String local) {
        // Only the namespace and local name are compared; the prefix is empty.
        return superSchema.getNotation(new StructuredQName("", uri, local)) != null;
    }

    /**
     * Check that a type is validly derived from a given type
     *
     * @param derived the derived type
     * @param base    the base type; the algorithm tests whether derived is derived from base by
     *                one or more derivation steps of the permitted kinds
     * @param block   the derivations that are not permitted
     * @throws SchemaException if the derivation is not valid
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        // Simple types report a failure as a message string, where null means valid. Complex types
        // throw directly.
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType)derived, base, block);
        }
    }

    /**
     * Prepare for reporting of validation failures. This implementation does nothing.
     *
     * @param context the XPath dynamic context
     * @param options if available, the validation options that were chosen, or null if not
     */
    @Override
    public void prepareValidationReporting(XPathContext context, ParseOptions options) {
    }

    /**
     * Get a Receiver to which events can be sent for document validation
     *
     * @param receiver          the receiver to which the validated events should be sent.
     * @param systemId          the base URI of the document being validated. This is used for reporting in error messages.
     * @param validationOptions parameters influencing the way validation is performed
     * @return the receiver (that is, the input to which events are sent), which may not be the same
     *         object as the receiver passed as the first argument.
     */

    @Override
    public Receiver getDocumentValidator(Receiver receiver,
                                                     String systemId,
                                                     ParseOptions validationOptions,
                                                     Location initiatingLocation) {

        // The document pipeline, in event order, is: DocumentValidator, PathMaintainer,
        // AttributeInheritor, XSIAttributeHandler, ValidationStack, the optional assertion tree
        // builder, then a tee. One branch of the tee is the IdValidator (which feeds the optional
        // EntityValidator, the optional stripper and the caller's receiver); the other is the
        // ConstraintChecker. The head of this chain is what is returned.
        int validationMode = validationOptions.getSchemaValidationMode();
        SpaceStrippingRule stripRules = validationOptions.getSpaceStrippingRule();
        SchemaType schemaType = validationOptions.getTopLevelType();

        StructuredQName topLevelElementName = validationOptions.getTopLevelElement();
        ValidationParams params = validationOptions.getValidationParams();

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // validation mode 1 is strict, 2 is lax, 4 is skip
        if (validationMode == 1 ||
                validationMode == 2 ||
                schemaType != null) {

            // Prepare the receiver if necessary to support the chosen validation
            Receiver destination = receiver;
            // When the options carry no rule, the configuration's parse options supply one. A
            // stripper is inserted only when the result is the ignorable-whitespace rule; any
            // other rule adds nothing here.
            if (stripRules == null) {
                stripRules = getParseOptions().getSpaceStrippingRule();
            }
            if (stripRules == IgnorableSpaceStrippingRule.getInstance()) {
                destination = stripRules.makeStripper(destination);
            }

            ValidationContext vc = new ValidationContext(getConversionRules());
            vc.setInitiatingLocation(initiatingLocation);
            vc.setErrorLimit(validationOptions.getValidationErrorLimit());
            // A pipeline with no controller gets a new one marked schema-aware, so the validation
            // context always has a controller to report through.
            if (pipe.getController() == null) {
                pipe.setController(new Controller(this));
                pipe.getController().getExecutable().setSchemaAware(true);
            }
            vc.setController(pipe.getController());
            vc.setValidationParams(params);

            // The context is registered under its class name so that other pipeline stages can
            // find it through the pipeline configuration.
            pipe.setComponent(ValidationContext.class.getName(), vc);

            // The entity validator wraps the destination before the IdValidator does, so it sits
            // downstream of ID checking.
            if (validationOptions.isCheckEntityReferences()) {
                EntityValidator ev = new EntityValidator(destination);
                ev.setValidationContext(vc);
                destination = ev;
            }

            allocateInvalidityHandler(validationOptions, vc);

            // Protect against ID collisions
            IdValidator idval = new IdValidator(destination);
            idval.setValidationContext(vc);

            ConstraintChecker checker = new ConstraintChecker(pipe);
            checker.setValidationContext(vc);

            destination = new TeeOutputter(idval, checker);

            destination = allocateAssertionTreeBuilder(destination, pipe, vc);

            ValidationStack validationStack = new ValidationStack(destination, validationMode, schemaType);
            validationStack.setPipelineConfiguration(pipe);
            validationStack.setValidationContext(vc);
            vc.setConstraintChecker(checker);
            if (topLevelElementName != null) {
                validationStack.setTopLevelElement(
                        new FingerprintedQName(topLevelElementName.getPrefix(), topLevelElementName.getNamespaceUri(), topLevelElementName.getLocalPart()));
            }

            HostLanguage hostLanguage = pipe.getHostLanguage();
            if (hostLanguage == HostLanguage.XSLT) {
                // In XSLT the error code depends first on whether a type was requested, then on
                // strict mode; any other mode, such as lax, gets XTTE1515. XML Schema as host
                // language clears the code. Any other host language keeps whatever default the
                // context has.
                if (schemaType != null) {
                    vc.setErrorCode("XTTE1540");
                } else if (validationMode == 1) {
                    vc.setErrorCode("XTTE1510");
                } else {
                    vc.setErrorCode("XTTE1515");
                }

            } else if (hostLanguage == HostLanguage.XQUERY) {
                vc.setErrorCode("XQDY0027");
            } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
                vc.setErrorCode(null);
            }

            XSIAttributeHandler xsi = new XSIAttributeHandler(validationStack);
            xsi.setSystemId(systemId);
            AttributeInheritor attributeInheritor = new AttributeInheritor(xsi);
            vc.setAttributeInheritor(attributeInheritor);
            xsi.setValidationContext(vc);

            PathMaintainer pathMaintainer = new PathMaintainer(attributeInheritor);
            pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer);

            // XSLT requires a different error code

            DocumentValidator documentValidator =
                    new DocumentValidator(pathMaintainer, hostLanguage == HostLanguage.XSLT
                            ? "XTTE1550"
                            : "XQDY0061");

            LocationCopier copier = new LocationCopier(true, systemId);
            pipe.setCopyInformee(CSharp.methodRef((Function<NodeInfo, Object>) copier::notifyElementNode));
            // Validation is started with the system ID before any event can arrive at the returned
            // receiver.
            vc.startValidation(systemId);
            return documentValidator;
        } else if (validationMode == 4) {
            SkipValidator skipValidator = new SkipValidator(receiver);
            ValidationContext vc = new ValidationContext(getConversionRules());
            skipValidator.setValidationContext(vc);
            skipValidator.setSystemId(systemId);
            return skipValidator;
        } else {
            return receiver;
        }
    }

    /**
     * Precedence is: the invalidity handler from the options; otherwise the options' error
     * reporter; otherwise the controller's reporter; otherwise a newly made reporter. Whatever
     * error reporter wins is always wrapped as an invalidity handler.
     */
    private void allocateInvalidityHandler(ParseOptions validationOptions, ValidationContext vc) {
        if (validationOptions.getInvalidityHandler() == null) {
            ErrorReporter reporter = validationOptions.getErrorReporter();
            if (reporter == null) {
                Controller controller = vc.getController();
                if (controller != null) {
                    reporter = controller.getErrorReporter();
                } else {
                    reporter = makeErrorReporter();
                }
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
        } else {
            vc.setInvalidityHandler(validationOptions.getInvalidityHandler());
        }
    }

    /**
     * Get a Receiver which can be used to validate an element subtree. This returns a SkipValidator if validation
     * is not required, in which case the returned receiver will simply discard any type annotations.
     *
     * @param receiver   the receiver to which the validated events are sent
     * @param options    parameters affecting the validation process
     * @param location   location of the element to be validated (used for diagnostics only)
     * @return the Receiver (that is, the head of a pipeline) to which events are sent
     * @throws net.sf.saxon.trans.XPathException
     *          if any dynamic error occurs
     */

    @Override
    public Receiver getElementValidator(
            Receiver receiver,
            ParseOptions options,
            Location location)
            throws XPathException {

        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName elemName = options.getTopLevelElement();

        // validation mode 4 is skip, 8 is by type, 3 is preserve, 1 is strict
        if (validation == 4) {
            // A receiver that ignores type annotations needs no annotation stripping, so it is
            // returned without a wrapper.
            if (receiver.usesTypeAnnotations()) {
                return new SkipValidator(receiver);
            } else {
                return receiver;
            }
        }

        Receiver destination = receiver;

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Recovery is turned on for the whole pipeline if either the configuration asks for
        // validation warnings or the options ask to continue after errors.
        pipe.setRecoverFromValidationErrors(isValidationWarnings() || options.isContinueAfterValidationErrors());
        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setErrorLimit(options.getValidationErrorLimit());
        vc.setController(pipe.getController());
        vc.setValidationParams(options.getValidationParams());
        vc.setInitiatingLocation(location);

        allocateInvalidityHandler(options, vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);

        // Unlike the document validator, the element pipeline has no IdValidator, EntityValidator
        // or DocumentValidator. Events from the returned head flow through the AttributeInheritor,
        // the XSIAttributeHandler, the ValidationStack and the optional assertion builder, then
        // into the tee of the caller's receiver and the ConstraintChecker.
        destination = new TeeOutputter(destination, checker);
        vc.setConstraintChecker(checker);

        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ContentValidator contentValidator = null;
        // Mode 8 builds the validator from the top-level type, so a type must be supplied in the
        // options. Only the first reported failure is thrown.
        if (validation == 8) {
            List<ValidationFailure> failures = new ArrayList<>(1);
            contentValidator = ContentValidator.makeValidatorForType(null, schemaType, pipe, destination, failures);
            if (!failures.isEmpty()) {
                throw failures.get(0).makeException();
            }
            assert contentValidator != null;
            contentValidator.setContainingElement(options.getTopLevelElement(), location);
            contentValidator.setValidationContext(vc);
        } else if (validation != 3) {
            if (elemName == null) {
                throw new IllegalArgumentException("When validating an element, either a type or an element name must be supplied");
            }
            ElementDecl decl = (ElementDecl)getElementDeclaration(elemName);
            if (decl == null || !decl.hasTypeAlternatives()) {
                // no initial validator is set up for a declaration with type alternatives
                List<ValidationFailure> failures = new ArrayList<>(1);
                contentValidator = ContentValidator.makeValidator(
                        decl, elemName, location, vc, schemaType, validation, pipe, destination, failures);
                if (!failures.isEmpty()) {
                    throw failures.get(0).makeException();
                }
            }
        }

        // The stack is always created in strict mode with no type. The requested mode and type
        // reach validation only through the initial content validator built above.
        ValidationStack vs = new ValidationStack(destination, 1, null);

        vs.setValidationContext(vc);
        vs.setPipelineConfiguration(pipe);
        HostLanguage hostLanguage = pipe.getHostLanguage();
        if (hostLanguage == HostLanguage.XSLT) {
            if (validation == 8) {
                vc.setErrorCode("XTTE1540");
            } else if (validation == 1) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == HostLanguage.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == HostLanguage.XML_SCHEMA) {
            vc.setErrorCode(null);
        }
        if (contentValidator != null) {
            vs.setInitialValidator(contentValidator);
        }

        XSIAttributeHandler xsi = new XSIAttributeHandler(vs);
        AttributeInheritor inheritor = new AttributeInheritor(xsi);
        vc.setAttributeInheritor(inheritor);
        xsi.setValidationContext(vc);
        destination = inheritor;
        // The location must be non-null, because its system ID is read here.
        vc.startValidation(location.getSystemId());
        return destination;
    }

    private Receiver allocateAssertionTreeBuilder(Receiver destination, PipelineConfiguration pipe, ValidationContext vc) {
        // The assertion tree builder is inserted only when the configured schema language version
        // is XSD11. It sits upstream of the given destination and is registered both in the
        // validation context and in the pipeline under its class name.
        if (xsdVersion == XSD11) {
            // make a TreeBuilder to construct the tree used for evaluating assertions
            boolean retainComments = getBooleanProperty(Feature.ASSERTIONS_CAN_SEE_COMMENTS);
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            vc.setAssertionTreeBuilder(atb);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }
        return destination;
    }

    /**
     * Validate an instance of a parentless attribute node
     *
     * @param nodeName       the name of the attribute node
     * @param value          the value of the attribute node
     * @param validationMode Identifies the validation mode (strict, lax, or strip). See the constants in class
     *                       {@link net.sf.saxon.lib.Validation}
     * @throws ValidationException             if the attribute is rejected by the schema validator
     * @throws MissingComponentException if the attribute value is valid, but required component
     *                                        libraries (for example, Schema support) are not installed.
     */

    @Override
    public SimpleType validateAttribute(StructuredQName nodeName, UnicodeString value, int validationMode)
            throws ValidationException, MissingComponentException {

        // With no license found, the attribute is not validated: it is annotated untypedAtomic and
        // no error is raised.
        if (isLicenseNotFound()) {
            // No licensing information, no validation
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nodeName);
        if (decl == null) {
            // When no global declaration exists, only strict mode (1) fails, with XTTE1512. Every
            // other mode yields untypedAtomic.
            if (validationMode == 1) {
                ValidationFailure ve = new ValidationFailure("No global attribute declaration found for attribute " + nodeName.getDisplayName());
                ve.setErrorCode("XTTE1512");
                throw ve.makeException();
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        } else {
            SimpleType type = decl.getSimpleType();
            // A parentless attribute has no element to supply in-scope namespaces, so a
            // namespace-sensitive type is rejected. For the same reason the content is checked
            // against a dummy resolver.
            if (type.isNamespaceSensitive()) {
                ValidationFailure nsErr = new ValidationFailure(
                        "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
                nsErr.setSchemaType(type);
                nsErr.setErrorCode("XTTE1545");
                throw nsErr.makeException();
            }

            ValidationFailure contentErr = type.validateContent(value, DummyNamespaceResolver.getInstance(), getConversionRules());
            if (contentErr != null) {
                contentErr.setSchemaType(type);
                contentErr.setErrorCode(validationMode == 1 ? "XTTE1510" : "XTTE1515");
                throw contentErr.makeException();
            }
            return type;
        }
    }

    /**
     * Get a Receiver that can be used to strip type annotations from element and attribute nodes
     *
     * @param destination the Receiver that is to receive the stripped events.
     */

    @Override
    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }

    /**
     * Get an expression parser for a given query language
     *
     * @param language "XQ" for XQuery; any other value is handled by the superclass
     * @param updating true if expression update syntax is permitted
     * @param env the static context
     * @return a suitable parser
     * @throws net.sf.saxon.trans.XPathException if no parser is available for the specified language.
     */

    @Override
    public XPathParser newExpressionParser(String language, boolean updating, StaticContext env) throws XPathException {
        // The update check comes before the language test, so asking for update syntax needs bit 4
        // for any language.
        if (updating && !isLicensedFeature(4)) {
            throw new IllegalArgumentException("XQuery Update requires a Saxon-EE license");
        }
        if ("XQ".equals(language)) {
            XQueryParser parser = new XQueryParser(env);
            // Bit 4 gives the EE extension, which carries the updating flag; without it, bit 8
            // gives the PE extension.
            if (isLicensedFeature(4)) {
                parser.setParserExtension(new XQueryParserExtensionEE(updating));
            } else if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;
        } else {
            XPathParser parser = super.newExpressionParser(language, updating, env);
            // For non-XQuery languages, the superclass parser gets an accelerator when bit 1 is
            // granted.
            if (isLicensedFeature(1)) {
                parser.setAccelerator(new QuickXPathParser());
            }
            return parser;
        }
    }

    /**
     * Get an expression presenter, which can be used to generate an export (SEF) file
     *
     * @param target      the target platform, for example "JS", "JS2", "JS3", or another platform name
     * @param destination the output stream to which the export is written
     * @param rootPackage the containing package
     */

    @Override
    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, StylesheetPackage rootPackage) throws XPathException {
        // Export needs license bit 2. The caller keeps ownership of the destination stream.
        checkLicensedFeature(2, "stylesheet export", -1);
        ExpressionPresenter presenter = new ExpressionPresenter();
        ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
        options.rootPackage = rootPackage;
        presenter.setOptions(options);

        switch (target) {
            case "JS":
            case "JS2":
            case "JS3":
                // JS targets are refused when the package uses language version 40 or above. JS3
                // gives target version 3, JS and JS2 give 2, and output is JSON in UTF-8. Any
                // other target is written as XML with version 1.
                if (rootPackage.getHostLanguageVersion() >= 40) {
                    throw new XPathException("Cannot export SEF files to SaxonJS if 4.0 language extensions are enabled");
                }
                options.target = "JS";
                options.targetVersion = target.equals("JS3") ? 3 : 2;
                PipelineConfiguration pipe = makePipelineConfiguration();
                JSONEmitter writer = new JSONEmitter(pipe, new UTF8Writer(destination), new Properties());
                presenter.init(this, new ExpressionPresenterToJson(writer, pipe), true);
                break;
            default:
                options.target = target;
                options.targetVersion = 1;
                presenter.init(this, new StreamResult(destination), true);
        }

        return presenter;
    }

    /**
     * Construct a pending update list. This method is intended for internal use.
     *
     * @return the empty pending update list
     */

    @Override
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl();
    }

    /**
     * Construct a SchemaURIResolver that wraps a ResourceResolver. This method is intended
     * for internal use
     *
     * @param resolver the ResourceResolver to be wrapped
     * @return the constructed SchemaURIResolver
     */

    @Override
    /*@NotNull*/
    public SchemaURIResolver makeSchemaURIResolver(ResourceResolver resolver) {
        StandardSchemaResolver schemaResolver = new StandardSchemaResolver(this);
        schemaResolver.setResourceResolver(resolver);
        return schemaResolver;
    }

    /**
     * Prepare a document-projection value
     *
     * @param map the PathMapRoot to the projection paths
     * @return the projector
     */

    @Override
    public FilterFactory makeDocumentProjector(PathMap.PathMapRoot map) {
        // Bit 4 is required. The returned factory wraps whatever receiver it is handed with a
        // Projector.
        checkLicensedFeature(4, "document projection", -1);
        return next -> new Projector(map, next);
    }

    /**
     * Consider whether to apply document projection to a query
     *
     * @param exp the compiled query
     * @return the Projector if document projection should be applied; or null if not.
     */

    @Override
    public FilterFactory makeDocumentProjector(XQueryExpression exp) {
        // Null means no projection. Projection needs an EE query whose context document paths are
        // fully known.
        if (exp instanceof XQueryExpressionEE) {
            PathMap map = ((XQueryExpressionEE) exp).getPathMap();
            PathMap.PathMapRoot contextRoot = map.getContextDocumentRoot();
            if (contextRoot != null && !contextRoot.hasUnknownDependencies()) {
                return makeDocumentProjector(contextRoot);
            }
        }
        return null;
    }

    /**
     * Get a factory for FocusTrackingIterators. This will return a factory for MultithreadedFocusTrackingIterators
     * if one is specifically required, or if multithreading is allowed, the executable creates secondary
     * results, and the license permits it; otherwise it will return a factory for ordinary
     * FocusTrackingIterators.
     *
     * @param executable   the executable
     * @param multithreaded true if a multithreaded FocusTrackingIterator is specifically required
     */

    @Override
    public Function<SequenceIterator, FocusTrackingIterator> getFocusTrackerFactory(Executable executable, boolean multithreaded) {
        // The multithreaded tracker is used when it is asked for explicitly, or when all three
        // hold: multithreading is allowed, the executable creates secondary results, and bit 2 is
        // granted.
        if (!multithreaded &&
                (!getBooleanProperty(Feature.ALLOW_MULTITHREADING)
                        || !executable.createsSecondaryResult()
                        || !isLicensedFeature(2))) {
            return CSharp.constructorRef((Function<SequenceIterator, FocusTrackingIterator>) FocusTrackingIterator::new, 1);
        } else {
            return CSharp.constructorRef((Function<SequenceIterator, FocusTrackingIterator>) MultithreadedFocusTrackingIterator::new, 1);
        }
    }

    public void setStreamabilityEnabled(boolean enabled) {
        streamabilityEnabled = Optional.of(enabled);
    }

    /**
     * Ask whether the static analysis of streamability is enabled.
     * <p>Unless set explicitly, this is true when the license permits it.</p>
     * @return true if the processor will analyze streamability of constructs, false
     * if it is known that streaming will not be used.
     */

    @Override
    public boolean isStreamabilityEnabled() {
        // Unless set explicitly, streamability is on when bit 2 or bit 4 is licensed, and the
        // answer is fixed on first call.
        if (!streamabilityEnabled.isPresent()) {
            streamabilityEnabled = Optional.of(isLicensedFeature(2) ||
                    isLicensedFeature(4));
        }
        return streamabilityEnabled.get();
    }

    /**
     * Construct a streaming transformer.
     *
     * @param mode            the mode in which the transformation starts
     * @param ordinaryParams  the ordinary parameters to the stylesheet
     * @param tunnelParams    the tunnel parameters
     * @param out             the output Outputter
     * @param context         the XPathContext at the point where the transformation is invoked
     * @return the Receiver that is the entry point to the constructed pipeline.
     * @throws XPathException if any error occurs
     */

    @Override
    public Receiver makeStreamingTransformer(
            Mode mode, ParameterSet ordinaryParams,
            ParameterSet tunnelParams, Outputter out, XPathContext context) throws XPathException {
        // Bit 2 is required. The executable must be a PreparedStylesheet for the cast to succeed.
        checkLicensedFeature(2, "streaming", -1);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        AccumulatorRegistryEE am = (AccumulatorRegistryEE) ((PreparedStylesheet)context.getController().getExecutable())
                .getTopLevelPackage().getAccumulatorRegistry();
        Set<? extends Accumulator> accumulators = null;
        if (mode instanceof ModeEE) {
            Set<? extends Accumulator> modeAccs = ((ModeEE)mode).getAccumulators();
            if (modeAccs != null) {
                accumulators = modeAccs;
            }
        }
        if (accumulators == null) {
            // no accumulators apply to the mode
            accumulators = Collections.emptySet();
        }
        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        wm.setOutputter(out);
        // Accumulators are registered only when the package has a registry. A non-EE mode always
        // contributes an empty set.
        if (am != null) {
            AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
        }

        DecomposingFeed feed = new DecomposingFeed(out, context);

        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, feed, context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);
        docWatch.setActualParams(ordinaryParams);
        docWatch.setTunnelParams(tunnelParams);

        // A trigger on the document node starts apply-templates in the given mode with the
        // supplied parameters. ContentDetector is the entry point that receives events.
        Watch watch = new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, context);
        wm.addWatch(watch, true);

        return new ContentDetector(wm);
    }

    /**
     * Create a dynamic stream instruction.
     *
     * @param hrefExp         the expression that identifies the href to be processed
     * @param body            the body of the instruction
     * @param streaming       true if the option has streamable="yes"
     * @param options         the parse options
     * @param packageData     the static context
     * @param location        the location of the stream instruction in the stylesheet or query
     * @param rsc             the retained static context
     * @return the constructed stream instruction. This is a dummy instruction unless streaming is required
     * and licensed.
     * @throws XPathException if any static errors occur
     */

    @Override
    public Expression makeStreamInstruction(
            Expression hrefExp, Expression body, boolean streaming,
            ParseOptions options, PackageData packageData, Location location, RetainedStaticContext rsc)
            throws XPathException {

        // Without bit 2, or without streamable="yes", the superclass builds the instruction.
        if (streaming && isLicensedFeature(2)) {

            StreamInstr si = new StreamInstr(hrefExp, body, options);

            si.setLocation(location);
            si.setRetainedStaticContext(rsc);
            if (getBooleanProperty(Feature.STRICT_STREAMABILITY)) {
                List<String> reasons = new ArrayList<>();
                // we're not actually going to use the result of the analysis here...
                si.checkStreamability(reasons, isStreamabilityEnabled(), true);
                // Streamability data left by the strict check is cleared, so later analysis starts
                // clean.
                ExpressionTool.clearStreamabilityData(si);
            }

            // Without package data, the instruction is returned unprepared for streaming.
            if (packageData != null) {
                return si.prepareForStreaming(packageData);
            } else {
                return si;
            }
        } else {
            return super.makeStreamInstruction(hrefExp, body, streaming, options, packageData, location, rsc);
        }
    }


    /**
     * Check that a template rule is guaranteed-streamable, reporting a static error
     * (XTSE3430) if it is not
     *
     * @param template the template
     * @param body     the body of the template
     */

    @Override
    public void checkStrictStreamability(XSLTemplate template, Expression body) throws XPathException {
        ContextItemStaticInfoEE info = (ContextItemStaticInfoEE) makeContextItemStaticInfo(template.getMatch().getItemType(), false);
        // The template body is analysed with a striding context item. Any posture other than
        // grounded fails with XTSE3430, and each reason is listed on its own line.
        info.setContextPostureStriding();
        List<String> reasons = new ArrayList<>();
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        if (s.getPosture() != Posture.GROUNDED) {
            StringBuilder message = new StringBuilder("Template rule is not guaranteed-streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            template.compileError(message.toString(), "XTSE3430");
        }
        ExpressionTool.clearStreamabilityData(body);
    }

    /**
     * Ask whether a node in a streamed document is deemed to be "fleeting", that is, a
     * streamed node whose identity may be lost when the next event occurs. Saxon-EE
     * uses FleetingNode as the implementation for streamed nodes.
     *
     * @param node the node to be tested
     * @return true if the node is a FleetingNode.
     */

    @Override
    public boolean isStreamedNode(NodeInfo node) {
        return node instanceof FleetingNode;
    }

    /**
     * Get the optimizer options
     */
    @Override
    public OptimizerOptions getOptimizerOptions() {
        // Intersecting with the EE set keeps bits outside it from ever being reported.
        return optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION);
    }

    /**
     * Get the permitted optimizer options
     */
    @Override
    public OptimizerOptions getPermittedOptimizerOptions() {
        return OptimizerOptions.FULL_EE_OPTIMIZATION;
    }

    /**
     * Get the optimizer. In Saxon-EE, when licensed, the optimizer is created once and then reused.
     *
     * @return the optimizer.
     */
    @Override
    public Optimizer obtainOptimizer() {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer();
        }
        // The shared optimizer takes optimizerOptions as they are on first call; a later change to
        // optimizerOptions does not reach it.
        if (optimizer == null) {
            optimizer = new OptimizerEE(this);
            optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        }
        return optimizer;
    }

    /**
     * Get a new optimizer using the given options.
     *
     * @param options The optimizer options to use
     * @return the optimizer.
     */
    @Override
    public Optimizer obtainOptimizer(OptimizerOptions options) {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer(options);
        }
        // A new optimizer is made on each call, limited to the EE option set.
        Optimizer optimizer = new OptimizerEE(this);
        optimizer.setOptimizerOptions(options.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        return optimizer;
    }

    /**
     * Ask whether runtime compilation of the stylesheet is enabled
     * @return true if runtime compilation is enabled
     */
    @Override
    public boolean isJITEnabled() {
        // Option bit 1024 and license bit 2 are both needed.
        return optimizerOptions.isSet(1024)
                && isLicensedFeature(2);
    }

    /**
     * Create an XQueryExpression object (an executable query).
     */

    @Override
    public XQueryExpression makeXQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        // EE queries need bit 4. A code injector, if the module has one, processes the expression
        // before it is returned.
        if (!isLicensedFeature(4)) {
            return super.makeXQueryExpression(exp, mainModule, streaming);
        }
        XQueryExpressionEE xqe = new XQueryExpressionEE(exp, mainModule, streaming);
        if (mainModule.getCodeInjector() != null) {
            mainModule.getCodeInjector().process(xqe);
        }
        return xqe;
    }

    /**
     * Compile a regular expression using the methods of the selected regular expression engine.
     * If regex caching is enabled in the optimizer options, share a compiled regex in a cache.
     *
     * @param regex the string containing the regular expression in the selected regex syntax
     * @param flags the flags selected
     * @param hostLanguage XSLT or XPath: indirectly determines the flags permitted and the regex syntax
     * @param warnings a list which will be populated by any warning messages arising while processing the
     *                 regular expression
     * @return the compiled regular expression
     * @throws XPathException if the regular expression is invalid
     */

    @Override
    public RegularExpression compileRegularExpression(UnicodeString regex, String flags, String hostLanguage, List<String> warnings)
            throws XPathException {
        // option 4096 (0x1000) enables regex caching
        if (optimizerOptions.isSet(4096)) {
            regexAttempts++;
            // The key joins host language, flags and pattern as hostLanguage + flags + "=" +
            // regex. For example, host language "XP", flags "i" and pattern "a+" give "XPi=a+".
            // The same pattern with different flags or host language is therefore cached
            // separately.
            String key = hostLanguage + flags + '=' + regex.toString();
            RegularExpression re = regexCache.get(key);
            if (re == null) {
                re = super.compileRegularExpression(regex, flags, hostLanguage, warnings);
                regexCache.put(key, re);
                // Caching switches itself off when the cache reaches exactly 1000 entries after
                // fewer than 5000 lookups, which is under five lookups per distinct pattern. Bit
                // 0x1000 is then removed from optimizerOptions for the whole configuration and the
                // cache is emptied, so every later call takes the uncached branch. If 5000 or more
                // lookups have already happened when the size reaches 1000, the cache is kept and
                // has no further size check.
                if (regexCache.size() == 1000 && regexAttempts < 5000) {
                    // doesn't look promising - turn off regex caching
                    optimizerOptions = new OptimizerOptions(optimizerOptions.getOptions() & ~0x1000);
                    regexCache.clear();
                }
            }
            return re;
        } else {
            return super.compileRegularExpression(regex, flags, hostLanguage, warnings);
        }
    }

    /**
     * Allocate a new slot manager. The SlotManager is responsible for maintaining and indexing the local variables
     * associated with a stylesheet function, template, or XQuery function declaration.
     *
     * @return the newly allocated slot manager
     */

    /*@NotNull*/
    @Override
    public SlotManager makeSlotManager() {
        // A debugger takes precedence, so the superclass slot manager is used whenever one is set.
        if (getDebugger() != null) {
            return super.makeSlotManager();
        } else if (isLicensedFeature(1)) {
            return new SlotManagerEE();
        } else {
            return new SlotManager();
        }
    }

    /**
     * Get the maximum number of result documents that can be written in parallel, when using
     * xsl:result-document saxon:asynchronous="yes".
     *
     * @return the maximum number of threads that can be used to write result documents when using
     * saxon:asynchronous.
     */

    public int getResultDocumentThreadsLimit() {
        return resultDocumentThreadsLimit;
    }

    /**
     * Process a result document, allowing some work to be carried out asynchronously in another thread
     * @param instruction The result document instruction.
     * @param content Evaluator for the content of the result document
     * @param context the dynamic evaluation context
     * @throws XPathException if any failures occur
     */
    @Override
    public void processResultDocument(ResultDocument instruction, PushEvaluator content, XPathContext context) throws XPathException {
        // All conditions must hold for asynchronous output: more than one thread allowed,
        // multithreading on, saxon:asynchronous requested, bit 2, an href, a thread manager, and a
        // context item that is not a streamed node. A streamed node's identity may be lost at the
        // next event, so it cannot be handed to another thread. Otherwise the document is written
        // synchronously.
        if (resultDocumentThreadsLimit > 1
                && getBooleanProperty(Feature.ALLOW_MULTITHREADING)
                && instruction.isAsynchronous()
                && isLicensedFeature(2)
                && instruction.getHref() != null
                && !(context.getContextItem() instanceof FleetingNode)
                && context.getThreadManager() != null) {
            ThreadManagerEE manager = (ThreadManagerEE) context.getThreadManager();
            // Construct a new context stack that will be used for a new thread

            final XPathContextMajor childContext = XPathContextMajor.newThreadContext((XPathContextMinor) context);
            childContext.setOrigin(instruction);

            // Retain the context item and regex and group info from the calling context, as
            // snapshots that the new thread can use independently
            if (context.getCurrentIterator() != null) {
                // The new thread gets its own iterators: the context item and position are
                // snapshotted, while last() is still computed through the calling context.
                ManualIterator manualIterator = new ManualIterator(
                        context.getContextItem(), context.getCurrentIterator().position());
                manualIterator.setLengthFinder(CSharp.methodRef((Supplier<Integer>) context::getLast));
                childContext.setCurrentIterator(manualIterator);
            }

            GroupIterator groupItr = context.getCurrentGroupIterator();
            if (groupItr != null) {
                ManualGroupIterator manualGroupIterator = groupItr.getSnapShot(context);
                childContext.setCurrentGroupIterator(manualGroupIterator);
            }

            RegexIterator regexItr = context.getCurrentRegexIterator();
            if (regexItr != null) {
                ManualRegexIterator manualRegexIterator = new ManualRegexIterator(regexItr);
                childContext.setCurrentRegexIterator(manualRegexIterator);
            }

            // Failures are not thrown here. They travel inside the Outcome to whoever takes
            // results from the completion service.
            Callable<Outcome<Boolean>> task = () -> {
                try {
                    instruction.processInstruction(content, childContext);
                    return new Outcome<Boolean>(true);
                } catch (Exception e) {
                    return new Outcome<>(e);
                }
            };

            manager.getCompletionService().submit(task);
        } else {
            super.processResultDocument(instruction, content, context);
        }
    }

    public MultithreadingFactory getMultithreadingFactory() {
        return multithreadingFactory;
    }

    public void setMultithreadingFactory(MultithreadingFactory factory) {
        this.multithreadingFactory = factory;
    }



    /**
     * Create a multithreaded iterator that maps the input sequence independently
     * @param base the base (input) sequence
     * @param action the mapping function
     * @return the iterator over the results of the mapping function.
     */
    @Override
    public SequenceIterator getMultithreadedItemMappingIterator(
            final SequenceIterator base, final ItemMappingFunction action) throws XPathException {
        // Bit 1 and the multithreading property are both needed.
        if (!isLicensedFeature(1)) {
            return super.getMultithreadedItemMappingIterator(base, action);
        }
        if (getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeMultithreadedItemMappingIterator(base, action);
        } else {
            return super.getMultithreadedItemMappingIterator(base, action);
        }
    }

    

    /**
     * Create a GroundedValue containing all the items in a sequence. In Saxon-EE, if the reference is exactly 10000
     * a searchable value is created.
     * @param expression the expression whose results are to be grounded
     * @param ref a usage hint; 10000 requests a searchable value
     * @param context the dynamic evaluation context
     * @return a GroundedValue holding the contents of the expression once enumerated
     */
    /*@NotNull*/
    @Override
    public GroundedValue makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        // Only the exact hint 10000 gives a searchable value. Unchecked errors are unwrapped only
        // in the ordinary branch.
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        } else {
            try {
                return SequenceTool.toGroundedValue(expression.iterate(context));
            } catch (UncheckedXPathException e) {
                throw e.getXPathException();
            }
        }
    }

    /**
     * Declare the element namespaces (that is, elements in a namespace with an associated
     * extension element factory) defined by this Configuration
     */
    @Override
    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementCreator(NamespaceUri.SAXON, SaxonElementFactoryEE.FACTORY);
            setExtensionElementCreator(NamespaceUri.SAXON6, Saxon6ElementFactory.FACTORY);
            setExtensionElementCreator(NamespaceUri.of("http://welromex.com/ns/interactiveXSLT"), IXSLElementFactory.FACTORY);
        } catch (XPathException e) {
            // Only the message survives; the cause is not attached.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Create a ContextItemStaticInfo object
     * Used during XPath parsing
     * @param itemType supply the type of '.' if known
     * @param maybeUndefined - true if the context item may be absent
     */
    /*@NotNull*/
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        // Bit 2 or bit 4 gives EE context info. The strict streamability flag is copied at
        // creation, so a later change to the property does not affect it.
        if (!isLicensedFeature(2) &&
                !isLicensedFeature(4)) {
            return super.makeContextItemStaticInfo(itemType, maybeUndefined);
        }
        ContextItemStaticInfoEE cit = new ContextItemStaticInfoEE(itemType, maybeUndefined);
        cit.setStrictStreamabilityRules(getBooleanProperty(Feature.STRICT_STREAMABILITY));
        return cit;
    }

    /**
     * Get the default ContextItemStaticInfo object
     */

    @Override
    public /*@NotNull*/ ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return ContextItemStaticInfoEE.DEFAULT;
    }

    /**
     * Create a SimpleMode object to hold the rules associated with a particular mode in a transformation.
     *
     * @param modeName the name of the required mode
     * @param compilerInfo the compiler options
     * @return a ModeEE if the license permits it, otherwise a ModePE.
     */

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        // Without bit 2 a PE mode is made, and the compiler info is not used.
        if (isLicensedFeature(2)) {
            return new ModeEE(modeName, compilerInfo);
        } else {
            return new ModePE(modeName);
        }
    }


    /**
     * Create a Template Rule (an object used internally to support xsl:template)
     *
     * @return an object of class TemplateRuleEE
     */

    @Override
    public TemplateRuleEE makeTemplateRule() {
        return new TemplateRuleEE();
    }

    /**
     * Make a ThreadManager for use by this XPathContext. This method is intended for internal use.
     *
     * @return if multi-threading is required, the new ThreadManager; otherwise null.
     */
    /*@Nullable*/
    @Override
    public XPathContextMajor.ThreadManager makeThreadManager() {
        // Null means no multithreading. processResultDocument tests for null before going
        // asynchronous.
        if (getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeThreadManager();
        } else {
            return null;
        }
    }

    /**
     * Create a CompilerInfo object containing default settings relating to XPath compilation
     *
     * @return a newly constructed CompilerInfo initialised with default values
     */
    @Override
    public CompilerInfo makeCompilerInfo() {
        return super.makeCompilerInfo();
    }

}
