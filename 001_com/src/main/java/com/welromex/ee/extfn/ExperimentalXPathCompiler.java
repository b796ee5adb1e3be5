/*
 * Compiles XPath expression and pattern text, read from an exported stylesheet tree, into exported
 * expression trees, and pairs each with a string form of its static type. make builds a compiler
 * whose function library chains the standard XSLT 3.0, map, array, constructor and vendor
 * functions, Java classes bound to EXSLT and archive namespaces, and typed placeholder user
 * functions. compileXPath takes its static context from SEFStaticContext, then parses,
 * type-checks, allocates variable slots after those already used by local variables, and exports
 * the result into a tree from the controller's builder. makeMap and fromMap convert between
 * SequenceType and a compact map of single-letter keys, and parseSequenceType produces that map
 * from sequence type text. Static contexts made by one compiler share its namespace binding cache
 * and its record of the last namespace attribute used.
 */
package com.welromex.ee.extfn;

import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.functions.extfn.EXPathArchive.Archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardDiagnostics;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * EXPERIMENTAL!!!!
 *
 * Compiles strings of static XPath and returns them as exported XSLT expressions
 * along with the type of the expression.
 */
public class ExperimentalXPathCompiler {

    /**
     * Set only by make and then shared by copies. SEFStaticContext itself answers getConfiguration
     * from its element, not from this field.
     */
    private Configuration config;
    /**
     * Function library list built once in make and handed out by every SEFStaticContext of this
     * compiler.
     */
    private FunctionLibrary globalFunctionLibrary;
    /**
     * Global variable names decoded from the EQName keys given to make. bindVariable only checks
     * whether a name is present here before it creates a GlobalVariableReference.
     */
    private Map<StructuredQName, GroundedValue> globalVariables = new HashMap<>();
    // Static context shared by all compilations, if set
    private SEFStaticContext uniformStaticContext;
    // Cache of namespace bindings, keyed by namespace string
    private final Map<String, Map<String, NamespaceUri>> namespaceBindingsCache = new HashMap<>();
    // Most recently used static namespace context
    private NodeInfo mostRecentNsAttribute = null;
    // Most recently used static namespace bindings
    private Map<String, NamespaceUri> mostRecentNsBindings = null;

    /**
     * Instances are created only through make or the copy constructor.
     */
    private ExperimentalXPathCompiler() {}

    /**
     * The copy shares the same configuration, library and global variable map objects. It starts
     * with no uniform static context and with its own empty namespace cache and last-used fields.
     */
    private ExperimentalXPathCompiler(ExperimentalXPathCompiler original) {
        this.config = original.config;
        this.globalFunctionLibrary = original.globalFunctionLibrary;
        this.globalVariables = original.globalVariables;
    }

    /**
     * globalVariables must be non-null because its pairs are iterated directly, but
     * globalFunctions may be null, giving an empty user library. Each variable key is an EQName
     * string such as "Q{}x", decoded with StructuredQName.fromEQName. The configuration must be a
     * ProfessionalConfiguration, or the cast for the Java extension library fails.
     */
    public static ExperimentalXPathCompiler make(XPathContext context, MapItem globalFunctions, MapItem globalVariables) {
        ExperimentalXPathCompiler compiler = new ExperimentalXPathCompiler();
        compiler.config = context.getConfiguration();
        for (KeyValuePair entry : globalVariables.keyValuePairs()) {
            String name = entry.key.getStringValue();
            GroundedValue value = entry.value;
            compiler.globalVariables.put(StructuredQName.fromEQName(name), value);
        }
        // Each Java class below is bound to a namespace, so calls to functions in that namespace
        // resolve to the class's methods.
        JavaExtensionLibrary javaLib = new JavaExtensionLibrary((ProfessionalConfiguration) context.getConfiguration());
        javaLib.declareJavaClass("http://exslt.org/sets", Sets.class);
        javaLib.declareJavaClass("http://exslt.org/math", net.sf.saxon.option.exslt.Math.class);
        javaLib.declareJavaClass("http://exslt.org/dates-and-times", Date.class);
        javaLib.declareJavaClass("http://exslt.org/random", Random.class);
        javaLib.declareJavaClass(Archive.NAMESPACE.toString(), Archive.class);
        // FunctionLibraryList asks each library in the order it was added, so the standard sets
        // come before the user placeholders when a name and arity match both.
        FunctionLibraryList libraryList = new FunctionLibraryList();
        libraryList.addFunctionLibrary(XSLT30FunctionSet.getInstance());
        libraryList.addFunctionLibrary(MapFunctionSet.getInstance(31));
        libraryList.addFunctionLibrary(ArrayFunctionSet.getInstance(31));
        libraryList.addFunctionLibrary(new ConstructorFunctionLibrary(context.getConfiguration()));
        libraryList.addFunctionLibrary(context.getConfiguration().getVendorFunctionSet());
        libraryList.addFunctionLibrary(javaLib);
        // Placeholders for the user functions are added last.
        libraryList.addFunctionLibrary(compiler.setupUserFunctionLibrary(globalFunctions));
        compiler.globalFunctionLibrary = libraryList;
        return compiler;
    }

    /**
     * Both nodes are required. The new context is created with a null local variable map, which
     * compileXPath replaces on each call before any variable is bound. Because the shared context
     * caches its retained static context and namespace bindings, every compilation through the
     * returned compiler takes its namespaces, base URI, collation and default namespace from this
     * sefElement. The sefElement passed to compileXPath is then used only to choose between
     * pattern and expression and to read catch and allowEmpty.
     */
    public ExperimentalXPathCompiler withUniformStaticContext(XPathContext context,
                                                              NodeInfo sefElement,
                                                              NodeInfo nsAttribute) {
        Objects.requireNonNull(sefElement);
        Objects.requireNonNull(nsAttribute);
        // The new compiler uses one static context for all expressions it compiles,
        // rather than creating a new one for each compilation.
        ExperimentalXPathCompiler newComp = new ExperimentalXPathCompiler(this);
        newComp.uniformStaticContext = new SEFStaticContext(sefElement, null, nsAttribute);
        return newComp;
    }

    /**
     * Builds a library of placeholders from a map whose keys are "EQName#arity" strings and whose
     * values are type maps in the makeMap format. For example, the key "Q{}f#2" splits into "Q{}f"
     * and "2", giving arity 2.
     */
    private FunctionLibrary setupUserFunctionLibrary(MapItem globalFunctions) {
        Map<SymbolicName.F, UserFunction> library = new HashMap<>();
        if (globalFunctions != null) {
            for (KeyValuePair kvp: globalFunctions.keyValuePairs()) {
                AtomicValue key = kvp.key;
                String nameArity = key.getStringValue();
                String[] parts = nameArity.split("#");
                int arity = Integer.parseInt(parts[1]);
                StructuredQName name = StructuredQName.fromEQName(parts[0]);
                MapItem typeAsMap = (MapItem)kvp.value;
                // The type map must decode to a specific function type, meaning "p" is exactly "F"
                // with "r" and "a" entries. Any other primary type fails this cast.
                SpecificFunctionType ft = (SpecificFunctionType)fromMap(typeAsMap).getPrimaryType();
                library.put(new SymbolicName.F(name, arity), new ProvisionalSEFFunction(name, arity, ft));
            }
        }
        // Lookups match on name and arity only, and the language level passed to isAvailable is
        // not consulted.
        return new FunctionLibrary() {
            @Override
            public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
                return library.containsKey(functionName);
            }

            @Override
            public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords, StaticContext env, List<String> reasons) {
                // On a match, a fresh UserFunctionCall is built around the static arguments and
                // bound to the shared placeholder, so type checking can use the placeholder's
                // declared function type. A null result means the name is not in this library.
                if (isAvailable(functionName, env.getXPathVersion())) {
                    UserFunction fn = library.get(functionName);
                    fn.setFunctionName(functionName.getComponentName());
                    UserFunctionCall call = new UserFunctionCall();
                    call.setArguments(staticArgs);
                    call.setFunctionName(functionName.getComponentName());
                    call.setFunction(fn);
                    return call;
                } else {
                    return null;
                }
            }

            @Override
            public FunctionLibrary copy() {
                return null;
            }
            // Returns the placeholder itself, or null if no entry has this name and arity.
            @Override
            public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
                return library.get(functionName);
            }
        };
    }

    /**
     * Returns a map with "expr", the exported expression element, and "type", the marshalled
     * static type. localVariableMap must be non-null, since its size sets the first free slot and
     * bindVariable looks names up in it.
     */
    public MapItem compileXPath(XPathContext context, String exprText,
                                NodeInfo sefElement, MapItem localVariableMap, NodeInfo nsAttribute) throws XPathException {
        try {
        Controller controller = context.getController();
        SEFStaticContext env;

        // With a uniform context, only the local variable map changes between calls. Otherwise
        // each call gets a fresh context that still draws namespace bindings from the
        // compiler-wide cache.
        if (uniformStaticContext != null) {
            env = uniformStaticContext;
            env.setLocalVariableMap(localVariableMap);
        } else {
            env = new SEFStaticContext(sefElement, localVariableMap, nsAttribute);
        }

        Expression expr = null;

            try {
                // An element whose local name is "pattern" is compiled as a pattern with
                // Pattern.make, and all other elements as ordinary XPath expressions.
                if (sefElement.getLocalPart().equals("pattern")) {
                    expr = Pattern.make(exprText, env, null);
                } else {
                    // The parser is told it is inside a catch clause when any ancestor element has
                    // the local name "catch", whatever its namespace.
                    boolean inCatch = sefElement.iterateAxis(AxisInfo.ANCESTOR, new LocalNameTest(config.getNamePool(), Type.ELEMENT, "catch")).next() != null;
                    // An empty expression is allowed only when the allowEmpty attribute is exactly
                    // "true".
                    boolean allowEmpty = "true".equals(sefElement.getAttributeValue(NamespaceUri.NULL, "allowEmpty"));
                    expr = make(exprText, env, inCatch, allowEmpty);
                }
            } catch (XPathException e) {
                // Any parse failure is rethrown with the expression text and the error code
                // XTDE3160. The original exception is not attached as the cause.
                throw new XPathException("Error in XPath expression {" + exprText + "}: " + e.getMessage())
                        .withErrorCode("XTDE3160");
            }

            ExpressionVisitor visitor = new ExpressionVisitor(config);
            visitor.setStaticContext(env);
            // The context item is typed as any item and marked as not possibly absent, since the
            // real context is not known at this point.
            ItemType contextItemType = AnyItemType.getInstance();
            ContextItemStaticInfo contextItemInfo = new ContextItemStaticInfo(contextItemType, false);
            expr = expr.typeCheck(visitor, contextItemInfo);
            // Slots 0 to size-1 are taken to belong to the supplied local variables, so new
            // bindings start after them. For example, with three local variables the first let or
            // for variable in the expression gets slot 3.
            int used = localVariableMap.size();
            // The count of slots used is not kept, and a fresh SlotManager is made for each
            // compilation.
            ExperimentalXPathCompiler.allocateSlots(expr, used, config.makeSlotManager());

            // The expression is exported as events into a new tree, so the result can be returned
            // as a node.
            Builder b = controller.makeBuilder();
            b.setTiming(false);
            ExpressionPresenter out = new ExpressionPresenter(config, b);
            // Unprefixed export elements are written in the Saxon XSLT export namespace.
            out.setDefaultNamespace(NamespaceUri.SAXON_XSLT_EXPORT);
            ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
            // The static context is suppressed in the output, and the export targets JS version 2.
            options.suppressStaticContext = true;
            options.target = "JS";
            options.targetVersion = 2;
            out.setOptions(options);
            expr.export(out);
            b.close();
            // The exported expression is the first child of the built root.
            NodeInfo node = b.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
            // The static type is first turned into the makeMap representation and then into a
            // string by ExperimentalSequenceTypeMarshaller.
            StringValue st = ExperimentalSequenceTypeMarshaller.unmarshal(makeMap(expr.getStaticType()));
            // map construction
            DictionaryMap result = new DictionaryMap();

            result.initialPut("expr", node);
            result.initialPut("type", st);
            return result;
        } catch(Throwable e) {
            throw e;
        }
    }

    /**
     * Parses and simplifies an XPath expression.
     * @param expression xpath to compile.
     * @param env StaticContext.
     * @param inCatch whether expression is in catch clause.
     * @param allowEmpty  whether empty expression should be allowed.
     * @return the compiled expression.
     * @throws XPathException on compilation error.
     */
    private static Expression make(String expression, StaticContext env, boolean inCatch, boolean allowEmpty) throws XPathException {
        // Failures are printed to standard error and then rethrown.
        try {
        XPathParser parser;
        parser = env.getConfiguration().newExpressionParser("XP", false, env);
        if (inCatch) {
            // A catch depth of 1 marks the parse as taking place inside one catch clause.
            parser.setCatchDepth(1);
        }
        parser.setAllowAbsentExpression(allowEmpty);
        // The whole string is parsed, starting at offset 0.
        Expression exp = parser.parse(expression, 0, 0, env);
        // Attach the retained static context to every subexpression
        ExpressionTool.setDeepRetainedStaticContext(exp, env.makeRetainedStaticContext());
        // Simplification runs after the retained static context is attached, because rewrites may
        // depend on it.
        exp = exp.simplify();
        return exp;
        } catch(Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Static context implementation which is used during static compilation of XPath taken
     * from SEF.
     */
    private class SEFStaticContext implements StaticContext, NamespaceResolver {

        /**
         * The element whose attributes supply the base URI, collation, default namespace and
         * compatibility mode. It also serves as the location for diagnostics.
         */
        private final NodeInfo sefElement;
        private RetainedStaticContext retainedStaticContext;
        /**
         * Built lazily on first namespace lookup and never rebuilt for this context, even if
         * another nsAttribute would be in force.
         */
        private Map<String, NamespaceUri> staticNamespaceBindings;
        private final PackageData packageData;
        /**
         * Maps variable EQName strings to a three-item sequence: the declaring node, the slot
         * number and the declared type string.
         */
        private MapItem localVariableMap;
        /**
         * Attribute whose string value lists the in-scope namespaces as space-separated prefix=uri
         * pairs.
         */
        private final NodeInfo nsAttribute;
        private DecimalFormatManager decimalFormatManager;


        /**
         * The package data records XPath at the version given by getXPathVersion (31) and no
         * schema awareness.
         */
        public SEFStaticContext(NodeInfo sefElement, MapItem localVariableMap, NodeInfo nsAttribute) {
            this.sefElement = sefElement;
            this.localVariableMap = localVariableMap;
            this.nsAttribute = nsAttribute;
            PackageData pd = new PackageData(config);
            pd.setHostLanguage(HostLanguage.XPATH, getXPathVersion());
            pd.setSchemaAware(false);
            packageData = pd;
        }
        @Override
        public Configuration getConfiguration() {
            return sefElement.getConfiguration();
        }

        @Override
        public PackageData getPackageData() {
            return packageData;
        }

        @Override
        public XPathContext makeEarlyEvaluationContext() {
            return new EarlyEvaluationContext(getConfiguration());
        }

        @Override
        public RetainedStaticContext makeRetainedStaticContext() {
            // Created once and reused, so every expression compiled through this context shares
            // one retained static context.
            if (retainedStaticContext == null) {
                retainedStaticContext = new RetainedStaticContext(this);
            }
            return retainedStaticContext;
        }

        @Override
        public Location getContainingLocation() {
            // The element node itself serves as the location of reported errors.
            return sefElement;
        }

        @Override
        public void issueWarning(String message, String errorCode, Location locator) {
            // Only the message is printed, and the error code and locator are dropped.
            System.err.println("WARNING: " + message);
        }

        @Override
        public String getSystemId() {
            return sefElement.getSystemId();
        }

        @Override
        public String getStaticBaseURI() {
            // Reads baseUri from the nearest element, starting with this one and moving outward,
            // that carries it.
            return Navigator.getInheritedAttributeValue(sefElement, NamespaceUri.NULL, "baseUri");
        }
        public void setLocalVariableMap(MapItem variableMap) {
            localVariableMap = variableMap;
        }

        /**
         * Binds a variable to an entry of the local variable map, or else to a global variable.
         */
        @Override
        public Expression bindVariable(StructuredQName qName) throws XPathException {
            String eqName = qName.getEQName();
            StringValue eqNameVal = new StringValue(eqName);
            // Keys are EQName strings, so a variable x in no namespace is looked up as "Q{}x".
            GroundedValue localVariableDetails = localVariableMap.get(eqNameVal);

            if (localVariableDetails != null) {
                NumericValue slotVal = (NumericValue) localVariableDetails.itemAt(1);

                SEFLocalVariableReference var = new SEFLocalVariableReference(qName);

                // The slot comes from the map entry. For example, an entry whose second item is 4
                // makes this reference read slot 4.
                var.setSlotNumber((int) slotVal.longValue());
                StringValue type = (StringValue)localVariableDetails.itemAt(2);
                var.setDeclaredType(type.getStringValue());
                // Check against possible case of supplied value
                NodeInfo decl = (NodeInfo) localVariableDetails.itemAt(0);
                // The name Q{}value declared by an accRule element in the export namespace is
                // treated as a supplied parameter, so the reference exports as a "supplied"
                // element instead of a varRef.
                if (decl.getLocalPart().equals("accRule") &&
                        decl.getNamespaceUri().equals(NamespaceUri.SAXON_XSLT_EXPORT) &&
                        eqName.equals("Q{}value")) {
                    var.setSuppliedParameter(true);
                }
                return var;
            } else  {
                // check against global variables
                if (globalVariables.containsKey(qName)) {
                    // Only the name is recorded. The value held in globalVariables is not attached
                    // here.
                    return new GlobalVariableReference(qName);
                }
                else {
                    throw new XPathException("Variable " + qName.getDisplayName() + " has not been declared");
                }

            }
        }

        @Override
        public FunctionLibrary getFunctionLibrary() {
            return globalFunctionLibrary;
        }

        @Override
        public String getDefaultCollationName() {
            // The default collation attribute is trimmed when present, and the codepoint collation
            // is used when it is missing.
            String att = sefElement.getAttributeValue(NamespaceUri.NULL, "default-collation");
            if (att == null) {
                return NamespaceConstant.CODEPOINT_COLLATION_URI;
            } else {
                return Whitespace.trim(att);
            }
        }



        @Override
        public NamespaceUri getDefaultElementNamespace() {
            // With no xpath-default-namespace attribute, unprefixed element names are in no
            // namespace.
            String att = sefElement.getAttributeValue(NamespaceUri.NULL, "xpath-default-namespace");
            if (att == null) {
                return NamespaceUri.NULL;
            } else {
                return NamespaceUri.of(att);
            }
        }

        @Override
        public NamespaceUri getDefaultFunctionNamespace() {
            return NamespaceUri.FN;
        }

        @Override
        public boolean isInBackwardsCompatibleMode() {
            // Backwards compatible mode is on whenever the BC attribute is present, whatever its
            // value.
            return sefElement.getAttributeValue(NamespaceUri.NULL, "BC") != null;
        }

        @Override
        public boolean isImportedSchema(NamespaceUri namespace) {
            // Not schema-aware: no namespace counts as an imported schema, which matches the
            // package data set in the constructor.
            return false;
        }

        @Override
        public Set<NamespaceUri> getImportedSchemaNamespaces() {
            return Collections.emptySet();
        }

        /**
         * Get the namespace resolver.
         * @return The namespace resolver, which is this static context itself.
         */
        @Override
        public NamespaceResolver getNamespaceResolver() {
            return this;
        }

        /**
         * Each space-separated token of the attribute must contain "=", and a URI of "~" stands
         * for the conventional URI of that prefix. For example, "xs=~ p=u" binds xs to the
         * conventional URI for xs and p to u.
         */
        private void makeNamespaceBindings() {
            if (staticNamespaceBindings == null) {
                assert nsAttribute != null;
                // The bindings of the most recently used namespace-context attribute are reused,
                // and bindings already built are cached by the attribute's string value.
                if (mostRecentNsAttribute != null && nsAttribute.isSameNodeInfo(mostRecentNsAttribute)) {
                    // The last-used attribute is tracked on the outer compiler, so a new context
                    // for the same attribute node reuses its map without parsing again.
                    staticNamespaceBindings = mostRecentNsBindings;
                } else {
                    mostRecentNsAttribute = nsAttribute;
                    String ns = nsAttribute.getStringValue();
                    // Attributes with equal text share one cached map, so the bindings are parsed
                    // once per distinct string.
                    Map<String, NamespaceUri> cachedValue = namespaceBindingsCache.get(ns);
                    if (cachedValue != null) {
                        staticNamespaceBindings = mostRecentNsBindings = cachedValue;
                    } else {
                        staticNamespaceBindings = mostRecentNsBindings = new HashMap<>();
                        String[] bindings = ns.split(" ");
                        for (String binding : bindings) {
                            int eq = binding.indexOf("=");
                            // A token without "=" would make substring fail when assertions are
                            // disabled.
                            assert eq >= 0;
                            String prefix = binding.substring(0, eq);
                            String uri = binding.substring(eq + 1);
                            if (uri.equals("~")) {
                                uri = NamespaceConstant.getUriForConventionalPrefix(prefix);
                                // The prefix must be one that NamespaceConstant knows a
                                // conventional URI for.
                                assert uri != null;
                            }
                            staticNamespaceBindings.put(prefix, NamespaceUri.of(uri));
                        }
                        namespaceBindingsCache.put(ns, staticNamespaceBindings);
                    }
                }
            }
        }

        /**
         * Get the namespace URI corresponding to a given prefix. Return null
         * if the prefix is not in scope.
         *
         * @param prefix          the namespace prefix
         * @param useDefault true if the default namespace is to be used when the
         *                        prefix is ""
         * @return the uri for the namespace, or null if the prefix is not in scope.
         */

        @Override
        public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
            makeNamespaceBindings();
            return staticNamespaceBindings.get(prefix);
        }

        /**
         * Get an iterator over all the prefixes declared in this namespace context.
         *
         * @return an iterator over all the prefixes declared in this namespace context.
         */

        @Override
        public Iterator<String> iteratePrefixes() {
            makeNamespaceBindings();
            return staticNamespaceBindings.keySet().iterator();
        }

        @Override
        public ItemType getRequiredContextItemType() {
            // No constraint is placed on the context item, matching the any-item type used for
            // type checking in compileXPath.
            return AnyItemType.getInstance();
        }



        @Override
        public DecimalFormatManager getDecimalFormatManager() {
            // Made on first request, for XSLT 3.0 decimal formats.
            if (decimalFormatManager == null) {
                decimalFormatManager = new DecimalFormatManager(HostLanguage.XSLT, 30);
            }
            return decimalFormatManager;
        }

        @Override
        public int getXPathVersion() {
            // Always XPath 3.1. The constructor reads this value for the package data.
            return 31;
        }

        @Override
        public KeyManager getKeyManager() {
            return null;
        }

        /**
         * Resolve a type alias as defined in a package
         *
         * @param typeName the qualified name of the type alias
         * @return always null; type aliases are not supported
         */
        @Override
        public ItemType resolveTypeAlias(StructuredQName typeName) {
            return null;
        }
    }

    private static class ProvisionalSEFFunction extends UserFunction {

        /**
         * Returned by getFunctionName in place of the name that bind assigns through
         * setFunctionName.
         */
        StructuredQName name;
        int arity;
        SpecificFunctionType functionType;

        public ProvisionalSEFFunction(StructuredQName name, int arity, SpecificFunctionType functionType) {
            this.name = name;
            this.arity = arity;
            this.functionType = functionType;
        }

        @Override
        public FunctionItemType getFunctionItemType() {
            return functionType;
        }

        @Override
        public StructuredQName getFunctionName() {
            return name;
        }

        @Override
        public int getArity() {
            return arity;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            return null;
        }

        @Override
        public String getDescription() {
            return name.getDisplayName() + "#" + arity;
        }

        @Override
        public void export(ExpressionPresenter out) throws XPathException {

        }
    }

    // Allocates slot numbers to the variables declared in the expression tree, starting at nextFree,
    // and returns the next free slot number
    public static int allocateSlots(Expression exp, int nextFree, SlotManager frame) {
        // first, allocate slots to any variables declared in this expression
        if (exp instanceof Assignation) {
            ((Assignation)exp).setSlotNumber(nextFree);
            // An Assignation may need more than one slot, so nextFree advances by its stated
            // count.
            final int count = ((Assignation)exp).getRequiredSlots();
            nextFree += count;
            // The frame is optional for assignations, which are recorded in it only when it is
            // given.
            if (frame != null) {
                frame.allocateSlotNumber(((Assignation)exp).getVariableQName(), (Assignation) exp);
            }
        }
        // A parameter that already has a slot, meaning a non-negative number, keeps it.
        if (exp instanceof LocalParam) {
            if (((LocalParam)exp).getSlotNumber() < 0) {
                ((LocalParam)exp).setSlotNumber(nextFree++);
            }
        }
        // Each range variable of each clause takes the next consecutive slot, so a "for $x at $i"
        // clause uses two. The frame is used here without a null check, so it must be non-null
        // whenever the tree has a FLWOR expression.
        if (exp instanceof FLWORExpression) {
            for (Clause c : ((FLWORExpression) exp).getClauseList()) {
                for (LocalVariableBinding b : c.getRangeVariables()) {
                    b.setSlotNumber(nextFree++);
                    frame.allocateSlotNumber(b.getVariableQName(), b);
                }
            }
        }
        // if the expression is a local variable reference, set its slot number to that of the binding
        if (exp instanceof LocalVariableReference) {
            // Bindings are numbered before their operands are visited, so a reference inside a
            // binding's scope copies the slot just assigned.
            LocalVariableReference var = (LocalVariableReference) exp;
            LocalBinding binding = var.getBinding();
            // A reference without a binding keeps its current slot number, which is how slots
            // taken from the local variable map are preserved.
            if (binding != null) {
                var.setSlotNumber(binding.getLocalSlotNumber());
            }
        }
        // The running counter is passed through each operand in turn and returned to the caller.
        for (Operand o : exp.operands()) {
            nextFree = allocateSlots(o.getChildExpression(), nextFree, frame);
        }
        return nextFree;
    }

    /**
     * A local variable reference that exports its slot number and declared type,
     * or a "supplied" element when it refers to a supplied parameter.
     */

    private static class SEFLocalVariableReference extends LocalVariableReference {
                /**
                 * Declared type string copied from the local variable map. When it is null, no
                 * type attribute is exported.
                 */
                private String declaredType;
                /**
                 * True only for the accumulator rule's Q{}value variable, which changes the
                 * element written by export.
                 */
                private boolean isSuppliedParameter;

        public SEFLocalVariableReference(StructuredQName name) {
            super(name);
        }

        public void setDeclaredType(String type) {
                    this.declaredType = type;
                }

        public void setSuppliedParameter(boolean isSupplied) {
            isSuppliedParameter = isSupplied;
                }

        @Override
        public void export(ExpressionPresenter destination) throws XPathException {
            if (isSuppliedParameter) {
                destination.startElement("supplied");
            } else {
                destination.startElement("varRef", this);
                destination.emitAttribute("name", getVariableName());
            }
                    destination.emitAttribute("slot", "" + getSlotNumber());
                    if (declaredType != null) {
                        destination.emitAttribute("type", declaredType);
                    }
                    destination.endElement();
                }
            }

    /**
     * Breakpoint utility method.
     * @param s message to print.
     */

    public static void breakpoint(String s) {
        // Prints the message to standard error.
        System.err.println(s);
    }

    /**
     * Outputs stack trace.
     * @param context to get stack trace from.
     */

    public static void stackTrace(XPathContext context) {
        // Logs the stack of the dynamic context to the configuration's logger, with 2 as the
        // detail argument.
        StandardDiagnostics sd = new StandardDiagnostics();
        sd.logStackTrace(context, context.getConfiguration().getLogger(), 2);

    }

    /**
     * The empty prefix maps to xpathDefaultNamespace only when the default is requested, falling
     * back to no namespace when that argument is null. Every other lookup goes to the namespaces
     * in scope on nsContext.
     */
    public static MapItem parseSequenceType(XPathContext context, String input, NodeInfo nsContext,
                                        NamespaceUri xpathDefaultNamespace) throws XPathException {

        try {
            IndependentContext env = new IndependentContext(context.getConfiguration());
            env.setNamespaceResolver(new NamespaceResolver() {
                final NamespaceUri defaultNS = xpathDefaultNamespace == null ? NamespaceUri.NULL : xpathDefaultNamespace;
                final NamespaceResolver supplied = nsContext.getAllNamespaces();

                @Override
                public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
                    if (prefix.isEmpty() && useDefault) {
                        return defaultNS;
                    } else {
                        return supplied.getURIForPrefix(prefix, useDefault);
                    }
                }

                @Override
                public Iterator<String> iteratePrefixes() {
                    return supplied.iteratePrefixes();
                }
            });
            // Parsing uses XPath 3.1 syntax, so map, array and function types are accepted.
            env.setXPathLanguageLevel(31);

            XPathParser parser = new XPathParser(env);
            SequenceType st = parser.parseSequenceType(input, env);
            // Disassemble the result and return a map representation
            return makeMap(st);
        }  catch (XPathException err) {
            // Parse errors are passed through unchanged.
            throw err;
        }
    }

    /**
     * Produces a map of key-value pairs that represent the static type information.
     * @param st the sequence type to represent.
     * @return a map using the following keys:
     * "o" to <code>StringValue</code> (occurrence indicator, omitted when empty)
     * "p" to <code>StringValue</code> (primary type, as the basic alpha code of the item type)
     *
     * "t" to <code>StringValue</code> (EQName of a user-defined atomic type)
     *
     * "u" to <code>ArrayItem</code> (maps for the plain member types of a union type)
     *
     * "n" to <code>StringValue</code> (name of a name test, local name test or namespace test)
     *
     * "c" to <code>StringValue</code> (EQName of the content type of a content type test)
     *
     * "e" to <code>MapItem</code> (map for the element test of a document node test)
     *
     * "k" to <code>MapItem</code> (map for the key type of a map type)
     * "v" to <code>MapItem</code> (map for the value type of a map type, or the member type of an array type)
     *
     * "r" to <code>MapItem</code> (map for the result type of a function type)
     *
     * "a" to <code>ArrayItem</code> (maps for the argument types of a function type)
     */

    public static MapItem makeMap(SequenceType st) {
        // Keys are written only when they add information. For example, element()+ gives "o" of
        // "+" and "p" of the element code that nodeTestFromAlphaCode maps back to an element test.
        ItemType primary = st.getPrimaryType();


        DictionaryMap result = new DictionaryMap();
        String occurrenceIndicator = Cardinality.getOccurrenceIndicator(st.getCardinality());
        // An exactly-one cardinality has an empty indicator, so "o" is left out and fromMap reads
        // its absence as exactly one.
        if(!occurrenceIndicator.isEmpty()) {
            result.initialPut("o", new StringValue(occurrenceIndicator));
        }
        // The check is against the EMPTY_SEQUENCE constant by identity. That type gets no "p"
        // entry, which fromMap reads back as empty-sequence().
        if (st == SequenceType.EMPTY_SEQUENCE) {
            return result;
        }
        String alphaCode = primary.getBasicAlphaCode();

        result.initialPut("p", new StringValue(alphaCode));
        if (primary instanceof UserAtomicType) {
            result.initialPut("t", new StringValue(((UserAtomicType) primary).getEQName()));
        } else if (primary instanceof UnionType) {
            // Each member of a union becomes a single-item map. If a member type cannot be
            // resolved, "u" is left out entirely.
            try {
                List<GroundedValue> memberMaps = new ArrayList<>();
                for (PlainType pt : ((UnionType) primary).getPlainMemberTypes()) {

                        memberMaps.add(makeMap(SequenceType.makeSequenceType(pt, StaticProperty.ALLOWS_ONE)));


                }
                result.initialPut("u", new SimpleArrayItem(memberMaps));
            } catch(MissingComponentException e) {
                // do not put any ItemType into the map
            }

        } else if (primary instanceof NameTest) {

            // A name test is written as its full EQName, so the namespace is kept even for
            // unprefixed names.
            String name = ((NameTest) primary).getMatchingNodeName().getEQName();
            result.initialPut("n", new StringValue(name));
        } else if (primary instanceof LocalNameTest) {
            // A local name test is written as "*:" plus the local name.
            result.initialPut("n",
                        StringValue.bmp("*:" + ((LocalNameTest) primary).getLocalName()));
        } else if (primary instanceof NamespaceTest) {
            // A namespace test is written as "Q{uri}*".
            result.initialPut("n",
                StringValue.bmp("Q{" + ((NamespaceTest) primary).getNamespaceURI() + "}*"));
        } else if (primary instanceof CombinedNodeTest) {
            ((CombinedNodeTest)primary).addTypeDetails(result);
        } else if (primary instanceof ContentTypeTest) {
            String annotation = ((ContentTypeTest) primary).getContentType().getEQName();
            result.initialPut("c", new StringValue(annotation));
        } else if (primary instanceof DocumentNodeTest) {
            // The element test of a document node test is encoded recursively as an exactly-one
            // type under "e".
            ItemType content = ((DocumentNodeTest)primary).getElementTest();
            MapItem contentMap = makeMap(SequenceType.makeSequenceType(content, StaticProperty.ALLOWS_ONE));
            result.initialPut("e", contentMap);
        } else if (primary instanceof FunctionItemType) {

            // Array and map types are checked before the general function case because both are
            // kinds of function item type here.
            if (primary instanceof ArrayItemType) {

                        SequenceType memberType = ((ArrayItemType) primary).getMemberType();

                        // The member type is left out when it is item()*, meaning an array of any
                        // members.
                        if (memberType != SequenceType.ANY_SEQUENCE) {
                            MapItem contentMap = makeMap(memberType);
                            result.initialPut("v", contentMap);
                        }


                } else if (primary instanceof MapType) {
                PlainType keyType = ((MapType) primary).getKeyType();
                // The key type is left out when it is xs:anyAtomicType, and the value type when it
                // is item()*.
                if (keyType != BuiltInAtomicType.ANY_ATOMIC) {
                    MapItem keyMap = makeMap(new SequenceType(keyType, StaticProperty.ALLOWS_ONE));
                            result.initialPut("k", keyMap);
                }
                SequenceType valueType = ((MapType) primary).getValueType();
                if (valueType != SequenceType.ANY_SEQUENCE) {
                    MapItem contentMap = makeMap(valueType);
                            result.initialPut("v", contentMap);
                        }


                } else {
                // The result type is left out when it is item()*.
                SequenceType valueType = ((FunctionItemType) primary).getResultType();
                if (valueType != SequenceType.ANY_SEQUENCE) {
                    MapItem contentMap = makeMap(valueType);
                    result.initialPut("r", contentMap);
                }
                SequenceType[] argTypes = ((FunctionItemType) primary).getArgumentTypes();
                // Argument types are written only when the type provides them, each encoded in
                // order as an element of the "a" array.
                if (argTypes != null) {
                    List<GroundedValue> argMaps = new ArrayList<>();
                    for (SequenceType at : argTypes) {
                        argMaps.add(makeMap(at));
                    }
                    ArrayItem arrayItem = new SimpleArrayItem(argMaps);
                    result.initialPut("a", arrayItem);

                }
            }
        }
        return result;
    }

    /**
     * Constructs a sequence type from the type information as provided by a map.
     * The keys that are required for translating the map of type to XPath types
     * are detailed in the Javadoc for the <code>makeMap()</code> method.
     * @param typeAsMap map of type properties with which to construct an XPath static type
     * @return the produced sequence type <code>SequenceType</code>
     * @see ExperimentalXPathCompiler#makeMap(SequenceType) formatting for the types that are represented in the map
     */

    public static SequenceType fromMap(MapItem typeAsMap) {
        // Reverses makeMap for the keys it reads: "o", "p", and for a specific function type, "r"
        // and "a". Other entries are not read.
        StringValue occVal = (StringValue)typeAsMap.get(StringValue.bmp("o"));
        // An absent "o" entry means exactly one. A present entry must have at least one character,
        // and only its first character is read as the occurrence indicator.
        int cardinality = occVal == null ? StaticProperty.ALLOWS_ONE
                : Cardinality.fromOccurrenceIndicator(occVal.getStringValue().substring(0,1));
        StringValue primaryVal = (StringValue)typeAsMap.get(StringValue.bmp("p"));
        // A map without "p" describes empty-sequence().
        if (primaryVal == null) {
            return SequenceType.EMPTY_SEQUENCE;
        }
        String primary = primaryVal.getStringValue();
        // An empty primary code stands for item().
        if (primary.isEmpty()) {
            return SequenceType.makeSequenceType(AnyItemType.getInstance(), cardinality);
        } else {
            switch(primary.charAt(0)) {
                // Atomic codes start with 'A', and the whole code is looked up as a built-in type.
                // Any "t" or "u" entry is not consulted.
                case 'A': {
                    // atomic
                    BuiltInAtomicType bat = BuiltInAtomicType.fromAlphaCode(primary);
                    assert bat != null;
                    return SequenceType.makeSequenceType(bat, cardinality);
                }
                // Node codes start with 'N' and are mapped by nodeTestFromAlphaCode.
                case 'N': {
                    return SequenceType.makeSequenceType(nodeTestFromAlphaCode(primary), cardinality);
                }
                case 'F': {
                    // A bare "F" code is a specific function type, and both "r" and "a" are
                    // decoded recursively. For example, an "a" array of two maps gives arity 2.
                    if (primary.length() == 1) {
                        // specific function type
                        MapItem resultType = (MapItem) typeAsMap.get(StringValue.bmp("r"));
                        ArrayItem argTypes = (ArrayItem) typeAsMap.get(StringValue.bmp("a"));
                        assert resultType != null;
                        assert argTypes != null;
                        SequenceType resultType1 = fromMap(resultType);
                        int arity = argTypes.arrayLength();
                        SequenceType[] argTypeArray = new SequenceType[arity];
                        for (int i = 0; i < arity; i++) {
                            argTypeArray[i] = fromMap((MapItem) argTypes.get(i));
                        }
                        // The cardinality read from "o" applies to the function item itself, not
                        // to its result.
                        SpecificFunctionType sft = new SpecificFunctionType(argTypeArray, resultType1);
                        return SequenceType.makeSequenceType(sft, cardinality);
                    } else if (primary.charAt(1) == 'M') {
                        // map type
                        return SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, cardinality);

                    } else if (primary.charAt(1) == 'A') {
                        // array type
                        return SequenceType.makeSequenceType(ArrayItemType.ANY_ARRAY_TYPE, cardinality);
                    }
                    // Function codes with a second letter other than 'M' or 'A' are rejected. An
                    // 'M' or 'A' code comes back as map(*) or array(*), because "k" and "v" are
                    // not read.
                    throw new AssertionError();
                }
                // A primary code starting with anything other than 'A', 'N' or 'F' is rejected.
                default:
                    // should never occur
                    throw new AssertionError();
            }
        }
    }

    /**
     * Gets the node test implied by an alpha code for a node.
     * @param code alpha code to translate to a <code>NodeTest</code>
     * @return the equivalent <code>NodeTest</code>.
     */

    private static NodeTest nodeTestFromAlphaCode(String code) {
        // Maps two-letter node codes to node kind tests. The bare code "N" and any code not listed
        // give a test that matches any node.
        switch(code) {
            case "NE" :
                return NodeKindTest.ELEMENT;
            case "NA" :
                return NodeKindTest.ATTRIBUTE;
            case "NT" :
                return NodeKindTest.TEXT;
            case "NC" :
                return NodeKindTest.COMMENT;
            case "NP" :
                return NodeKindTest.PROCESSING_INSTRUCTION;
            case "ND" :
                return NodeKindTest.DOCUMENT;
            case "NN" :
                return NodeKindTest.NAMESPACE;
            case "N":
            default :
                return AnyNodeTest.getInstance();
        }
    }
}
