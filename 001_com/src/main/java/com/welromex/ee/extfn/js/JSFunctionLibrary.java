package com.welromex.ee.extfn.js;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The library of global JavaScript functions: a call on {@code js:f(args)}, with the prefix bound
 * to {@link #NAMESPACE}, invokes the global function f of the script engine shared with
 * {@link IXSLFunctionSet}. Any local name and any arity is accepted at compile time; a function that
 * the script does not define fails when it is called.
 */

public class JSFunctionLibrary implements FunctionLibrary {

    /**
     * The namespace of global JavaScript functions
     */
    public static final NamespaceUri NAMESPACE = NamespaceUri.of("http://welromex.com/ns/globalJS");

    public JSFunctionLibrary() {
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        // Only the namespace is checked. Any local name and any arity is accepted, and the
        // language level is ignored.
        return functionName.getComponentName().getNamespaceUri().equals(NAMESPACE);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        // isAvailable ignores the level, so the 0 passed here has no effect.
        if (isAvailable(functionName, 0)) {
            // A new item is made for each lookup, with the arity asked for. So js:f#1 and js:f#2
            // both resolve to the same script function.
            return new JSFunction(functionName);
        }
        return null;
    }

    private static class JSFunction implements FunctionItem {

        private final SymbolicName.F name;

        JSFunction(SymbolicName.F name) {
            this.name = name;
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
            // The engine is fetched on every call, so functions defined by scripts that
            // IXSLFunctionSet has already run are visible.
            ScriptEngine engine = IXSLFunctionSet.obtainEngine();
            String function = name.getComponentName().getLocalPart();
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = toJavaScript(args[i]);
            }
            try {
                // The engine must implement Invocable, or this cast throws ClassCastException. The
                // arguments are converted before the call, so a conversion failure is raised
                // before the script runs.
                return fromJavaScript(((Invocable) engine).invokeFunction(function, jsArgs));
            } catch (ScriptException e) {
                throw new XPathException("Failure in call on js:" + function + "(): " + e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                // The engine throws NoSuchMethodException when the script defines no global
                // function of this name.
                throw new XPathException("Failure in call on js:" + function + "(): function is not defined", e);
            }
        }
    }

    /**
     * A number becomes a double, a boolean a boolean, any other atomic value or other single item
     * (a node) its string value. A sequence becomes null when empty, its only item converted when a
     * singleton, and a List of the converted items otherwise.
     */
    private static Object toJavaScript(Sequence supplied) throws XPathException {
        // Numbers and booleans are atomic values too, so they must be tested before the general
        // atomic case. For example, xs:integer 3 becomes the Double 3.0.
        if (supplied instanceof NumericValue) {
            return ((NumericValue) supplied).getDoubleValue();
        } else if (supplied instanceof BooleanValue) {
            return ((BooleanValue) supplied).getBooleanValue();
        } else if (supplied instanceof AtomicValue) {
            return ((AtomicValue) supplied).getStringValue();
        } else if (supplied instanceof Item) {
            return ((Item) supplied).getStringValue();
        }
        List<Object> list = new ArrayList<>();
        SequenceIterator iter = supplied.iterate();
        // Each item is converted through one of the single-item branches above, so a List never
        // contains a nested List.
        SequenceTool.supply(iter, next -> list.add(toJavaScript(next)));
        if (list.isEmpty()) {
            return null;
        }
        // A one-item sequence converts the same way as its only item, so the script cannot tell
        // (5) from 5.
        return list.size() == 1 ? list.get(0) : list;
    }

    /**
     * Strings, numbers and booleans become atomic values; a collection becomes the sequence of its
     * converted members; anything else, null included, becomes the empty sequence.
     */
    private static Sequence fromJavaScript(Object result) throws XPathException {
        if (result instanceof String) {
            return new StringValue((String) result);
        } else if (result instanceof Number) {
            // Every number becomes xs:double. A Long above 2^53 loses precision in doubleValue().
            return new DoubleValue(((Number) result).doubleValue());
        } else if (result instanceof Boolean) {
            return BooleanValue.get((Boolean) result);
        } else if (result instanceof Collection) {
            List<Item> items = new ArrayList<>();
            for (Object member : (Collection<?>) result) {
                // Nested collections are flattened: a result of [1, [2, 3]] becomes the sequence
                // (1.0, 2.0, 3.0).
                SequenceTool.supply(fromJavaScript(member).iterate(), items::add);
            }
            return new SequenceExtent.Of(items);
        }
        // A null result, and any object the script returns that is not one of the types above,
        // gives the empty sequence.
        return EmptySequence.getInstance();
    }
}
