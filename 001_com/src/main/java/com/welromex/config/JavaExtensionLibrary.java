/*
 * Resolves extension function calls to public Java methods by reflection and wraps the chosen
 * method as a callable function item. A namespace URI becomes a class in one of two ways: through
 * the map filled by declareJavaClass, or, for a "java:" URI, by loading the named class.
 * findMethods then keeps the methods whose name matches the local name or its camel-case form and
 * whose arity matches the call. isAvailable and getFunctionItem both require the configuration's
 * ALLOW_EXTERNAL_FUNCTIONS property, and getFunctionItem rejects ambiguous matches. At call time
 * JavaFunction converts each XPath argument to its parameter type, invokes the method, and
 * converts the result back to an XPath value.
 */
package com.welromex.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Binds extension function calls to public methods of Java classes. A namespace is bound either
 * to a class declared for it, or, as "java:class.name", to the class it names. The local name of
 * the function is the method name, with hyphenated names such as "to-upper-case" also matching
 * "toUpperCase". A static method takes the function's arguments; an instance method takes the
 * target object as an extra first argument. A leading XPathContext parameter is supplied by the
 * system and is not counted in the arity.
 */
public class JavaExtensionLibrary implements FunctionLibrary {

    private final ProfessionalConfiguration config;
    /**
     * Explicit bindings are checked before the "java:" scheme, and a later declareJavaClass for
     * the same URI replaces the earlier class.
     */
    private final Map<String, Class<?>> explicitMappings = new HashMap<>();

    public JavaExtensionLibrary(ProfessionalConfiguration config) {
        this.config = config;
    }

    /**
     * Bind a namespace URI to a Java class
     */
    public void declareJavaClass(String uri, Class<?> theClass) {
        explicitMappings.put(uri, theClass);
    }

    private Class<?> getJavaClass(String uri) {
        Class<?> theClass = explicitMappings.get(uri);
        // Only URIs starting with "java:" fall back to class loading. Any other unmapped URI
        // yields null, so no methods are found for it.
        if (theClass == null && uri.startsWith("java:")) {
            String className = uri.substring(5);
            // Everything from '?' onward is dropped, so "java:java.lang.Math?x=1" loads
            // "java.lang.Math".
            int q = className.indexOf('?');
            if (q >= 0) {
                className = className.substring(0, q);
            }
            try {
                theClass = config.getDynamicLoader().getClass(className, null);
            } catch (XPathException e) {
                // A class that cannot be loaded is treated as having no binding rather than as an
                // error, so isAvailable reports false.
                return null;
            }
        }
        return theClass;
    }

    /**
     * Each hyphen is dropped and the next character is upper-cased, so "to-upper-case" becomes
     * "toUpperCase". A trailing hyphen simply vanishes, and "a--b" gives "aB".
     */
    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    private List<Method> findMethods(SymbolicName.F functionName) {
        List<Method> result = new ArrayList<>();
        StructuredQName name = functionName.getComponentName();
        Class<?> theClass = getJavaClass(name.getURI());
        if (theClass == null) {
            return result;
        }
        String local = name.getLocalPart();
        String camel = toCamelCase(local);
        // getMethods returns only public methods, inherited ones included, so overloads declared
        // in superclasses also count toward ambiguity.
        for (Method m : theClass.getMethods()) {
            if (!m.getName().equals(local) && !m.getName().equals(camel)) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            // Example: an instance method foo(XPathContext, String) has two parameters, plus one
            // for the target, minus one for the context, which gives arity 2.
            int arity = params.length + (Modifier.isStatic(m.getModifiers()) ? 0 : 1);
            if (params.length > 0 && params[0] == XPathContext.class) {
                arity--;
            }
            if (arity == functionName.getArity()) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        return config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS) && !findMethods(functionName).isEmpty();
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        if (!config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
            return null;
        }
        List<Method> methods = findMethods(functionName);
        if (methods.isEmpty()) {
            return null;
        }
        // Matching looks only at name and arity, so overloads with equal arity cannot be told
        // apart. The call is rejected with SXJE0005 instead of picking one.
        if (methods.size() > 1) {
            throw new XPathException("There are several Java methods matching " + functionName
                    + " with the same number of arguments", "SXJE0005");
        }
        return new JavaFunction(functionName, methods.get(0));
    }

    private static class JavaFunction implements FunctionItem {

        private final SymbolicName.F name;
        private final Method method;

        JavaFunction(SymbolicName.F name, Method method) {
            this.name = name;
            this.method = method;
        }

        @Override
        public int getArity() {
            return name.getArity();
        }

        @Override
        public StructuredQName getFunctionName() {
            return name.getComponentName();
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            Class<?>[] params = method.getParameterTypes();
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // a walks the supplied arguments. For an instance method the target consumes args[0],
            // so the parameters start from args[1].
            int a = 0;
            Object target = null;
            if (!isStatic) {
                target = toJava(args[a++], method.getDeclaringClass());
            }
            Object[] javaArgs = new Object[params.length];
            for (int p = 0; p < params.length; p++) {
                // Only the first parameter can receive the context. It consumes no supplied
                // argument, so a is not advanced for it.
                javaArgs[p] = p == 0 && params[0] == XPathContext.class ? context : toJava(args[a++], params[p]);
            }
            try {
                return fromJava(method.invoke(target, javaArgs));
            } catch (InvocationTargetException e) {
                // An XPathException thrown inside the method passes through unchanged and keeps
                // its error code. Any other exception is wrapped, with its cause attached.
                if (e.getCause() instanceof XPathException) {
                    throw (XPathException) e.getCause();
                }
                throw new XPathException("Exception in extension function " + name + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new XPathException("Cannot call extension function " + name + ": " + e.getMessage(), e);
            }
        }

        private static Object toJava(Sequence arg, Class<?> type) throws XPathException {
            // A parameter typed as a Sequence subtype receives the argument unconverted when the
            // argument is already of that type.
            if (Sequence.class.isAssignableFrom(type) && type.isInstance(arg)) {
                return arg;
            }
            // All the remaining conversions look only at the first item, and any further items are
            // ignored.
            Item item = arg.head();
            if (item == null) {
                // An empty argument maps to null, which a primitive parameter cannot hold.
                if (type.isPrimitive()) {
                    throw new XPathException("An empty sequence cannot be passed as " + type.getName(), "SXJE0001");
                }
                return null;
            }
            if (type.isInstance(item)) {
                return item;
            }
            // Items wrapping a Java object, as fromJava produces, are unwrapped, so an object
            // returned by one extension call can be passed to another.
            if (item instanceof ObjectValue && type.isInstance(((ObjectValue<?>) item).getObject())) {
                return ((ObjectValue<?>) item).getObject();
            }
            // Otherwise conversion works from the string value. For example, an integer 42 passed
            // to an int parameter is parsed from "42", while "4.5" sent to int fails with
            // SXJE0001.
            String s = item.getStringValue();
            try {
                if (type == String.class || type == CharSequence.class || type == Object.class) {
                    return s;
                } else if (type == long.class || type == Long.class) {
                    return Long.parseLong(s);
                } else if (type == int.class || type == Integer.class) {
                    return Integer.parseInt(s);
                } else if (type == double.class || type == Double.class) {
                    return Double.parseDouble(s);
                } else if (type == boolean.class || type == Boolean.class) {
                    // Booleans use the effective boolean value of the whole argument rather than
                    // its string, so a non-empty string gives true.
                    return arg.materialize().effectiveBooleanValue();
                }
            } catch (NumberFormatException e) {
                throw new XPathException("Cannot convert '" + s + "' to " + type.getName(), "SXJE0001");
            }
            // Reached for types outside the list above, such as float, or a class the item is not
            // an instance of.
            throw new XPathException("Cannot convert the supplied value to " + type.getName(), "SXJE0001");
        }

        private static Sequence fromJava(Object result) {
            if (result == null) {
                return EmptySequence.getInstance();
            } else if (result instanceof Sequence) {
                return (Sequence) result;
            } else if (result instanceof String) {
                return new StringValue((String) result);
            } else if (result instanceof Long || result instanceof Integer || result instanceof Short || result instanceof Byte) {
                return new Int64Value(((Number) result).longValue());
            } else if (result instanceof Number) {
                return new DoubleValue(((Number) result).doubleValue());
            } else if (result instanceof Boolean) {
                return BooleanValue.get((Boolean) result);
            }
            // Any other result is wrapped as an ObjectValue, which toJava can unwrap when it is
            // passed to a later call.
            return new ObjectValue<>(result);
        }
    }
}
