package com.welromex.functions.extfn;

import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.hof.CurriedFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the (Saxon-EE) extension function saxon:object-to-map()
 */

public class ObjectMap extends SystemFunction {

    /**
     * Call the function.
     *
     * @param context   The XPath dynamic evaluation context
     * @param arguments The values of the arguments, supplied as Sequences
     * @return a map representing the supplied external object
     * @throws XPathException
     */

    @Override
    public MapItem call(XPathContext context, Sequence[] arguments) throws XPathException {
        ObjectValue<?> value = (ObjectValue<?>)arguments[0].head();
        return toMap(context.getConfiguration(), value, null);
    }

    /**
     * Construct a dictionary map corresponding to a given external object
     * @param config the Saxon configuration
     * @param value the object
     * @param required optionally, the name of a single property or method to be returned. If the name ends
     *                 with {@code _n} where {@code n} is a digit, it will be matched exactly, otherwise it will
     *                 be matched ignoring the number of arguments.
     *                 If this argument is null, the entire object map is returned.
     * @return a map in which the keys are names of methods and properties, and the corresponding values are functions.
     * If the required argument is supplied, then the result will contain zero or one entries.
     */

    public static MapItem toMap(Configuration config, ObjectValue<?> value, String required) {
        Object obj = value.getObject();
        DictionaryMap mapView = new DictionaryMap();
        if (config.isLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION) &&
                config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {

            Map<String, FunctionItem> interfaceMap = null;
            if (value.getInterface() != null) {
                // Interface methods are added first and take precedence over class methods with
                // the same key.
                interfaceMap = makeMethodMap(config, value.getInterface(), required);
                for (String key : interfaceMap.keySet()) {
                    FunctionItem method = interfaceMap.get(key);
                    // The first argument is bound to the object itself, so each map value is a
                    // function taking only the method's own arguments. For example, a two-argument
                    // method gives a curried function of arity 2 on top of a base arity of 3.
                    Sequence[] boundArgs = new Sequence[method.getArity()];
                    boundArgs[0] = value;
                    CurriedFunction fn = new CurriedFunction(method, boundArgs);
                    mapView.initialPut(key, fn);
                }
            }

            Map<String, FunctionItem> methodMap = makeMethodMap(config, obj.getClass(), required);
            for (String key : methodMap.keySet()) {
                // A key already taken from the interface is skipped, so the interface signature
                // wins.
                if (interfaceMap != null && interfaceMap.containsKey(key)) {
                    // means we already have the method name from the interface
                    continue;
                }
                FunctionItem method = methodMap.get(key);
                Sequence[] boundArgs = new Sequence[method.getArity()];
                boundArgs[0] = value;
                CurriedFunction fn = new CurriedFunction(method, boundArgs);
                mapView.initialPut(key, fn);
            }

            // The "this" entry is a zero-arity function that returns the wrapped object itself.
            CallableDelegate returnThis = new CallableDelegate((c, a) -> value);
            mapView.initialPut("this", new CallableFunction(
                    0, returnThis, AnyFunctionType.getInstance()));
        }
        return mapView;
    }

    /**
     * Construct the set of methods that can be called on an external object, represented
     * as a Map using the method name, and the method name appended with "_n" where n is the
     * number of parameters, as keys. Names shared by more than one method are omitted.
     * @param config Saxon Configuration
     * @param javaClass the external Java class
     * @param required optionally, the name of a single property or method to be returned. If the name ends
     *                 with {@code _n} where {@code n} is a digit, it will be matched exactly, otherwise it will
     *                 be matched ignoring the number of arguments.
     *                 If this argument is null, the entire method map is returned.
     * @return a map in which the keys are the names of the methods that can be called, and the values
     * are function items.
     */

    public static Map<String, FunctionItem> makeMethodMap(Configuration config, Class<?> javaClass, String required) {
        HashMap<String, FunctionItem> methodMap = new HashMap<>();
        Set<String> methodsFound = new HashSet<>();
        Map<String, Method> retainedMethods = new HashMap<>();

        Method[] methods = javaClass.getMethods();
        for (Method theMethod : methods) {
            // only public non-static methods are available externally
            if (!Modifier.isPublic(theMethod.getModifiers()) || Modifier.isStatic(theMethod.getModifiers()) || theMethod.isSynthetic()) {
                continue;
            }
            for (String name : new String[]{theMethod.getName(),
                    theMethod.getName() + "_" + theMethod.getParameterCount()}) {
                if (required == null || required.equals(name)) {
                    // methodsFound is kept apart from retainedMethods so that a third occurrence
                    // of a name does not add it back after it has been removed.
                    if (methodsFound.contains(name)) {
                        // means there are overloads, we don't know which one to pick
                        retainedMethods.remove(name);
                    } else {
                        methodsFound.add(name);
                        retainedMethods.put(name, theMethod);
                    }
                }
            }
        }
        // The cast assumes a Professional configuration, which holds because toMap checks the
        // license first.
        JavaExtensionLibrary lib = new JavaExtensionLibrary((ProfessionalConfiguration) config);
        StaticContext env = new IndependentContext(config);
        for (Map.Entry<String, Method> entry : retainedMethods.entrySet()) {
            FunctionItem fn = makeFunction(lib, env, javaClass, entry.getValue());
            if (fn != null) {
                methodMap.put(entry.getKey(), fn);
            }
        }
        return methodMap;
    }

    private static FunctionItem makeFunction(JavaExtensionLibrary library, StaticContext env, Class javaClass, Method theMethod) {
        try {
            StructuredQName functionName = new StructuredQName("java",
                    NamespaceUri.of("java:" + javaClass.getName() + "?void=this"),
                    theMethod.getName());
            int methodArgs = theMethod.getParameterCount();
            // Arity counts the target object as an extra first argument. A leading XPathContext
            // parameter is supplied by the system, so it is not counted.
            int arity = 1 + methodArgs;
            if (methodArgs >= 1 && theMethod.getParameterTypes()[0].equals(XPathContext.class)) {
                arity--;
            }
            SymbolicName.F sName = new SymbolicName.F(functionName, arity);
            return library.getFunctionItem(sName, env);
        } catch (XPathException e) {
            // A failure here is treated as impossible, because the method came from the class's
            // own public methods.
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the type of a map entry's function with its first, bound argument removed.
     */
    private static SequenceType getFieldType(Map<String, FunctionItem> methodMap, String field) {
        FunctionItem fn = methodMap.get(field);
        if (fn == null) {
            return null;
        }
        FunctionItemType base = fn.getFunctionItemType();
        SequenceType resultType = base.getResultType();
        SequenceType[] baseArgTypes = base.getArgumentTypes();
        SequenceType[] curriedArgTypes = Arrays.copyOfRange(baseArgTypes, 1, baseArgTypes.length);
        FunctionItemType curried = new SpecificFunctionType(curriedArgTypes, resultType);
        return SequenceType.makeSequenceType(curried, StaticProperty.EXACTLY_ONE);
    }
}
