/*
 * Compiles an XPath expression or pattern at run time and returns its exported tree plus its
 * static type. call() reads the expression text, an options map and a locals map, and builds an
 * IndependentContext from them by declaring namespaces, typed global and local variables, and the
 * standard error variables. It builds the function library from the calling package, replacing the
 * built-in fn set and adding placeholder functions for the "globalFunctions" option. After parsing
 * and type checking, setSlots gives variables bound inside the expression slot numbers above the
 * highest supplied local and turns references to known globals into GlobalVariableReferences. The
 * expression is then exported as a node tree, and a map holding that node and the alpha code of
 * its static type is returned.
 */
package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.PublicStylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the saxon:compile-XPath extension function
 */
public class CompileXPath extends SystemFunction {
	
	/**
	 * The default namespace of the exported tree, and the namespace of the arg children read from
	 * function declarations.
	 */
	private static final net.sf.saxon.om.NamespaceUri exportURI =
			net.sf.saxon.om.NamespaceUri.of("http://ns.welromex.com/xslt/export");

    @Override
    public MapItem call(XPathContext context, Sequence[] arguments) throws net.sf.saxon.trans.XPathException  {

        Controller controller = context.getController();

        Configuration configuration = controller.getConfiguration();

        // Argument 0 is the expression text, 1 the options map and 2 the locals map; options must
        // be present because it is read at once.
        AtomicValue content = (AtomicValue)arguments[0].head();
        MapItem options = (MapItem)arguments[1].head();
        MapItem locals = (MapItem)arguments[2].head();
        // Only the value "pattern" changes how the text is parsed.
        StringValue type = (StringValue)options.get(StringValue.bmp("type"));

        String exprText = content.getStringValue();  
        IndependentContext env = new IndependentContext(configuration);
        
        // Warnings are prefixed with the expression text and passed to the controller.
        env.setWarningHandler((msg,  locator)->{
        	
            String message = "In dynamic expression {" + exprText + "}: " + msg;
            context.getController().warning(message, null, null);

        });

        // An absent option counts as false.
        BooleanValue backwards = (BooleanValue)options.get(StringValue.bmp("backwardCompatibility"));
        env.setBackwardsCompatibilityMode(backwards != null && backwards.getBooleanValue());

        env.setXPathLanguageLevel(configuration.getConfigurationProperty(Feature.XPATH_VERSION_FOR_XSLT));
        BooleanValue inCatchVal = (BooleanValue)options.get(StringValue.bmp("inCatch"));
        boolean inCatch = inCatchVal != null && inCatchVal.getBooleanValue();
        StringValue contextType = (StringValue)options.get(StringValue.bmp("context-type"));
        ItemType contextItemType = AnyItemType.getInstance();

        // Maps prefix to URI; the URI "~" means the conventional URI for that prefix, with map and
        // array falling back to the function namespaces. For example {"xs": "~"} binds xs, and any
        // other prefix with no conventional URI throws.
        MapItem namespaces = (MapItem)options.get(StringValue.bmp("namespaces"));
        if (namespaces != null) {
            AtomicIterator keys = namespaces.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                String prefix = key.getStringValue();
                String uri = namespaces.get(key).getUnicodeStringValue().toString();
                if (uri.equals("~")) {
                    uri = NamespaceConstant.getUriForConventionalPrefix(prefix);
                }
                if (uri == null) {              // fallback for the map and array prefixes
                    switch (prefix) {
                        case "map":
                            uri = "http://www.w3.org/2005/xpath-functions/map";
                            break;
                        case "array":
                            uri = "http://www.w3.org/2005/xpath-functions/array";
                            break;
                        default:
                            throw new net.sf.saxon.trans.XPathException("Unknown URI for defaulted prefix " + prefix);
                    }
                }
                env.declareNamespace(prefix, NamespaceUri.of(uri));
            }
        }
        // Keys are EQNames, and each value is a node whose sType attribute gives the variable's
        // type.
        MapItem globals = (MapItem)options.get(StringValue.bmp("globals"));
        ArrayList<String> knownGlobals = new ArrayList<>();
        
        if (globals != null) {
            AtomicIterator keys = globals.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                // isGlobalReference later compares these key strings with references written in
                // Q{uri}local form, so a no-namespace global must be keyed like "Q{}x" to match.
                knownGlobals.add(key.getStringValue());
                NodeInfo n = (NodeInfo) (globals.get(key));
                String t = n.getAttributeValue(NamespaceUri.NULL, "sType");
                XPathVariable v = env.declareVariable(StructuredQName.fromEQName(key.getStringValue()));
                v.setRequiredType(makeType(t));
            }
        }
        // Declared with no type and no slot, so references to the error variables parse.
        for (StructuredQName errorVariable : StandardNames.errorVariables) {
            env.declareVariable(errorVariable);
        }

        // Each local maps to a sequence whose item 1 is its slot and item 2 its type string;
        // maxSlot keeps the highest slot so that new bindings go above it. Slots 0 and 3 give
        // maxSlot 3, and the first new binding gets 4; with no locals the first is 1.
        int maxSlot = 0;
        if (locals != null) {
            AtomicIterator keys = locals.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                SequenceExtent s = (SequenceExtent)locals.get(key);
                String staticType = s.itemAt(2).getStringValue();
                int slot = (int) ((Int64Value) s.itemAt(1)).longValue();
                if (slot > maxSlot) {
                    maxSlot = slot;
                }
                XPathVariable v = env.declareVariable(StructuredQName.fromEQName(key.getStringValue()));
                v.setSlotNumber(slot);
                v.setRequiredType(makeType(staticType));
            }
        }

        FunctionLibraryList libraryList = new FunctionLibraryList();
        ExecutableFunctionLibrary userFunctionLibrary = new LocalFunctionLibrary(context.getConfiguration());
        FunctionLibraryList libraryList0
                = ((StylesheetPackage) getRetainedStaticContext().getPackageData()).getFunctionLibrary();

        // Library order is kept; the fn built-ins become the XPath 3.1, XSLT 3.0 and vendor sets,
        // stylesheet and executable libraries are wrapped in PublicStylesheetFunctionLibrary, and
        // all others are added unchanged.
        for (FunctionLibrary lib : libraryList0.getLibraryList()) {
            if (lib instanceof BuiltInFunctionSet && ((BuiltInFunctionSet) lib).getNamespace().equals(NamespaceUri.FN)) {
                libraryList.addFunctionLibrary(XPath31FunctionSet.getInstance());
                libraryList.addFunctionLibrary(XSLT30FunctionSet.getInstance());
                libraryList.addFunctionLibrary(configuration.getVendorFunctionSet());
            } else if (lib instanceof StylesheetFunctionLibrary || lib instanceof ExecutableFunctionLibrary) {
                libraryList.addFunctionLibrary(new PublicStylesheetFunctionLibrary(lib)); 
            } else {
                libraryList.addFunctionLibrary(lib);
            }
        }

        // Keys are "EQName#arity"; each value's parent is a declaration with an optional "as"
        // result type and arg children that carry name and as.
        MapItem globalFunctions = (MapItem)options.get(StringValue.bmp("globalFunctions"));
        XPathParser parser = configuration.newExpressionParser("XP", false, env);
        // Sequence types are parsed against this fresh context, not env, so the prefixes from the
        // namespaces option do not apply to them.
        StaticContext parseContext = new IndependentContext(configuration);
        if (globalFunctions != null) {
            NameTest argTest = new NameTest(Type.ELEMENT, exportURI, "arg", configuration.getNamePool());
            StylesheetPackage sheet = new StylesheetPackage(configuration);

            AtomicIterator keys = globalFunctions.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                String nameArity =  key.getStringValue();
                NodeInfo decl = (NodeInfo)globalFunctions.get(key);
                decl = decl.getParent();
                SequenceType reqType = SequenceType.ANY_SEQUENCE;
                String rType = decl.getAttributeValue(NamespaceUri.NULL, "as");
                if (rType != null) {
                    reqType = parser.parseSequenceType(rType, parseContext);
                }
                // "Q{}f#2" splits into "Q{}f" and "2", giving arity 2; a non-integer arity throws.
                String[] parts = nameArity.split("#");
                int arity;
                try {
                    arity = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    throw new net.sf.saxon.trans.XPathException("Function arity must be an integer");
                }
                SymbolicName.F functionName = new SymbolicName.F(StructuredQName.fromEQName(parts[0]), arity);

                UserFunction fn = new UserFunction();
                fn.setFunctionName(functionName.getComponentName());
                Component component = Component.makeComponent(fn, Visibility.PUBLIC, VisibilityProvenance.DEFAULTED, sheet, sheet);
                fn.setDeclaringComponent(component);
                fn.setResultType(reqType);
                // The body is only a string literal naming the function; the stub lets calls bind
                // and type-check against the declared result type.
                fn.setBody(new StringLiteral("BODY(" + nameArity + ")"));

                // The array is sized by the declared arity and filled in the order of the arg
                // children, with i counting them.
                UserFunctionParameter[] params = new UserFunctionParameter[arity];
                int i = 0;
                AxisIterator iter = decl.iterateAxis(AxisInfo.CHILD, argTest);
                NodeInfo arg;
                while ((arg = iter.next()) != null) {
                    UserFunctionParameter p = new UserFunctionParameter();
                    String name = arg.getAttributeValue(NamespaceUri.NULL, "name");
                    reqType = SequenceType.ANY_SEQUENCE;
                    rType = arg.getAttributeValue(NamespaceUri.NULL, "as");
                    if (rType != null) {
                        reqType = parser.parseSequenceType(rType, parseContext);
                    }
                    p.setRequiredType(reqType);
                    p.setVariableQName(StructuredQName.fromEQName(name));
                    params[i++] = p;
                }

                fn.setParameterDefinitions(params);

                // The frame has one slot for each arg child found.
                fn.setStackFrameMap(new SlotManager(i));

                userFunctionLibrary.addFunction(fn);
            }
        }

        // The placeholder library is added after all the package libraries.
        libraryList.addFunctionLibrary(userFunctionLibrary);
        env.setFunctionLibrary(libraryList);

        Expression expr;
        try {
            // Both paths parse against env, with the declared variables, namespaces and library
            // list.
            if (type != null && "pattern".equals(type.getStringValue())) {
                expr = Pattern.make(exprText, env, null);
            } else {
                expr = make(exprText, env, 0, 0, null, inCatch);
            }
        } catch (XPathException e) {
            // Parse errors are rethrown as XTDE3160 with the message and the text; errors from
            // typeCheck below are not wrapped.
            throw new net.sf.saxon.trans.XPathException("Static error in XPath expression supplied to saxon:compile-XPath: " + e.getMessage() + ". Expression: {" + exprText + "}").withErrorCode("XTDE3160");
        }

        ExpressionVisitor visitor = new ExpressionVisitor(configuration);
        visitor.setStaticContext(env);

        // The context item type is always any item here.
        expr = expr.typeCheck(visitor, new ContextItemStaticInfo(contextItemType, false));

        HashMap<StructuredQName, LocalVariableBinding> internalSlotMap = new HashMap<>();

        // Numbering of inner bindings starts one above the highest supplied local slot.
        expr = setSlots(expr, knownGlobals, internalSlotMap, maxSlot + 1);

        Builder b = controller.makeBuilder();
        b.setTiming(false);
        ExpressionPresenter out = new ExpressionPresenter(configuration, b);

        out.setDefaultNamespace(exportURI);
        expr.export(out);

        // The exported expression is the first child of the builder's root.
        NodeInfo node = b.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        StringValue st = new StringValue(expr.getStaticType().toAlphaCode());

        // The result holds the exported node under "expr" and the static type's alpha code under
        // "type".
        HashTrieMap result = new HashTrieMap();
        result.initialPut(StringValue.bmp("expr"), node);
        result.initialPut(StringValue.bmp("type"), st);

        return result;
    }

    /**
     * Holds the placeholder functions keyed by name and arity. bind() resets the stored function's
     * parameters to one untyped parameter per static argument, then returns a UserFunctionCall
     * that carries only the name and the arguments.
     */
    private static class LocalFunctionLibrary
            extends ExecutableFunctionLibrary {

        final HashMap<SymbolicName.F, UserFunction> lib = new HashMap<>();

        public LocalFunctionLibrary(Configuration config) {
            super(config);
        }

        @Override
        public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
            return lib.containsKey(functionName);
        }

        @Override
        public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords, StaticContext env, List<String> reasons) {
            UserFunction fn = lib.get(functionName);
            UserFunctionParameter[] params = new UserFunctionParameter[staticArgs.length];
            int i = 0;
            for (Expression s : staticArgs) {
                UserFunctionParameter p = new UserFunctionParameter();
                p.setRequiredType(SequenceType.ANY_SEQUENCE);
                params[i++] = p;
            }

            fn.setParameterDefinitions(params);

            UserFunctionCall call = new UserFunctionCall();
            call.setArguments(staticArgs);
            call.setFunctionName(functionName.getComponentName());
            return call;
        }

        @Override
        public net.sf.saxon.functions.FunctionLibrary copy() {
            return null;
        }

        @Override
        public void addFunction(UserFunction fn) {
            // The key uses the same name-and-arity form that isAvailable, bind and getFunctionItem
            // look up.
            lib.put(new SymbolicName.F(fn.getFunctionName(), fn.getArity()), fn);
        }

        @Override
        public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
            return lib.get(functionName);
        }
    }


    /**
     * Only a type string starting with "map(" narrows the type, to exactly one map; every other
     * string gives any sequence.
     */
    private SequenceType makeType(String type) {
        SequenceType result = SequenceType.ANY_SEQUENCE;
        if(type.startsWith("map(")) {
            result = new SequenceType(MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE);
        }
        return result;
    }

    /**
     * Parses the text, attaches a retained static context to the whole tree, then simplifies it.
     * inCatch sets the catch depth to 1, and a terminator of -1 stands for end of input.
     */
    public static Expression make(String expression, StaticContext env, int start, int terminator, CodeInjector codeInjector, boolean inCatch) throws XPathException {
        env.getXPathVersion();
        XPathParser parser = env.getConfiguration().newExpressionParser("XP", false, env);
        if (inCatch) {
            parser.setCatchDepth(1);
        }
        if (codeInjector != null) {
            parser.setCodeInjector(codeInjector);
        }
        if (terminator == -1) {
            terminator = Token.EOF;
        }
        Expression exp = parser.parse(expression, start, terminator, env);
        ExpressionTool.setDeepRetainedStaticContext(exp, env.makeRetainedStaticContext());
        exp = exp.simplify();

        return exp;

    }

    /**
     * Walks the tree depth first, numbering Assignations whose slot is -999 from nextSlot and
     * linking -999 references by name through internalSlotMap. Because nextSlot is passed by
     * value, an increment is seen only below that node, so sibling subtrees start from the same
     * number. With maxSlot 3, `for $i in E return $i` puts $i in slot 4, and the reference is
     * fixed up to that binding.
     */
    private Expression setSlots (Expression expr, ArrayList<String> globals, HashMap<StructuredQName, LocalVariableBinding> internalSlotMap, int nextSlot) {
        Expression possible = isGlobalReference(expr, globals);
        if (possible != null) {
            return possible;
        }

        if (expr instanceof Assignation) {
            Assignation f = (Assignation) expr;
            if (f.getLocalSlotNumber() == -999) {
                StructuredQName name = f.getVariableQName();
                LocalVariableBinding b = new LocalVariableBinding(name, f.getStaticType());
                b.setSlotNumber(nextSlot);
                ((Assignation) expr).setSlotNumber(nextSlot);
                // The map is keyed by name, so a later binding with the same name replaces the
                // earlier entry.
                internalSlotMap.put(name, b);

                nextSlot++;
            }
        }

        if (expr instanceof LocalVariableReference) {
            LocalVariableReference lvr = (LocalVariableReference)expr;
            if (lvr.getBinding().getLocalSlotNumber() == -999) {
                StructuredQName name = lvr.getVariableName();
                lvr.fixup(internalSlotMap.get(name));
            }
        }

        Iterable<Operand> ops = expr.operands();
        for (Operand o : ops) {
            Expression e = o.getChildExpression();
            possible = isGlobalReference(e, globals);
            if (possible != null) {
                // A global reference in a child is swapped in place through its operand; only the
                // root's replacement is returned.
                o.setChildExpression(possible);
            } else {
                setSlots(e, globals, internalSlotMap, nextSlot);
            }
        }

        return expr;
    }

    /**
     * Names with no namespace are put in "Q{}" form, so "x" becomes "Q{}x" before it is looked up
     * in globals. A match becomes a GlobalVariableReference that keeps the retained static
     * context; otherwise null is returned.
     */
    private Expression isGlobalReference (Expression expr, ArrayList<String> globals) {
        if (expr instanceof VariableReference) {
            String n = ((VariableReference)expr).getEQName();
            if (!n.startsWith("Q{")) {
                n = "Q{}" + n;
            }
            if (globals.contains(n)) {
                GlobalVariableReference g = new GlobalVariableReference(((VariableReference) expr).getVariableName());
                g.setRetainedStaticContext(expr.getRetainedStaticContext());
                return g;
            }
        }
        return null;
    }
}
