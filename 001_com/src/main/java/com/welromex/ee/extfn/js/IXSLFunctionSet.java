/*
 * Registers the functions of the ixsl namespace with Saxon and supplies their Java
 * implementations. init() runs once, from the private constructor of the single shared instance.
 * It maps each local name and arity to an implementation factory, a result type and cardinality, a
 * property mask and argument types. Every registered entry except source, call and eval uses Stub,
 * which fails at run time with a message naming the function. Call and Eval go through one lazily
 * created Nashorn engine held in a static field. Call converts values both ways with
 * convertToJavaScript and convertFromJavaScript, while Eval passes its string straight to the
 * engine and converts the result with a JPConverter.
 */
package com.welromex.ee.extfn.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMapper;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Saxon-JS extension functions in the ixsl namespace. Most of them are stubs that
 * fail when called, since they are available only in SaxonJS.
 */

public class IXSLFunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly when the class is initialised, and the constructor runs init(), so all
     * registrations exist before getInstance() can hand the instance out.
     */
    private static final IXSLFunctionSet THE_INSTANCE = new IXSLFunctionSet();

    /**
     * Every caller, including the instruction classes below that build function calls from
     * attributes, shares this one instance and its registrations.
     */
    public static IXSLFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Private, so THE_INSTANCE is the only set created here and init() runs exactly once.
     */
    private IXSLFunctionSet() {
        init();
    }

    /**
     * Initialises the set of functions in this function library.
     * Properties are given as raw bit masks.
     */

    private void init() {

        // Each entry gives the local name, the arity and a lambda that fills the entry with an
        // implementation factory, the result item type, its cardinality (ONE, OPT or STAR) and the
        // mask. Each .arg call then sets one argument's position, type and cardinality, with null
        // as its default.
        register("page", 0, e -> e.populate(Stub::new,
                                             NodeKindTest.DOCUMENT, ONE, 8704)

        );

        // source() is one of the few entries implemented here; OPT lets the result be empty when
        // no global context item exists.
        register("source", 0, e -> e.populate(Source::new,
                                               NodeKindTest.DOCUMENT, OPT, 512));

        register("window", 0, e -> e.populate(Stub::new,
                                               AnyItemType.getInstance(), ONE, 512));

        register("query-params", 0, e -> e.populate(Stub::new,
                                                     MapType.ANY_MAP_TYPE, ONE, 8704));

        register("event", 0, e -> e.populate(Stub::new,
                                              AnyItemType.getInstance(), OPT, 8704));

        register("location", 0, e -> e.populate(Stub::new,
                                                 BuiltInAtomicType.STRING, ONE, 8704));

        register("style", 1, e -> e.populate(Stub::new,
                                              MapType.ANY_MAP_TYPE, ONE, 8704)
                .arg(0, AnyItemType.getInstance(), OPT, null));

        register("get", 2, e -> e.populate(Stub::new,
                                            AnyItemType.getInstance(), STAR, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        // call takes a target, a method name and an array, and is backed by the script engine
        // rather than by Stub.
        register("call", 3, e -> e.populate(Call::new,
                                             AnyItemType.getInstance(), STAR, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, ArrayItemType.getInstance(), ONE, null));

        register("contains", 2, e -> e.populate(Stub::new,
                                                 BuiltInAtomicType.BOOLEAN, ONE, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        // eval takes one string, the script text, and may return any number of items.
        register("eval", 1, e -> e.populate(Eval::new,
                                             AnyItemType.getInstance(), STAR, 8704)
                .arg(0, BuiltInAtomicType.STRING, ONE, null));

        register("apply", 2, e -> e.populate(Stub::new,
                                              AnyItemType.getInstance(), STAR, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, ArrayItemType.getInstance(), ONE, null));

        // Two arities share this local name. The four-argument form adds an optional map, which
        // IXSLScheduleAction supplies from its http-request attribute.
        register("schedule-action", 3, e -> e.populate(Stub::new,
                                                        AnyItemType.getInstance(), STAR, 8704)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), STAR, null));

        register("schedule-action", 4, e -> e.populate(Stub::new,
                                                        AnyItemType.getInstance(), STAR, 8704)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), STAR, null)
                .arg(3, MapType.ANY_MAP_TYPE, OPT, null));

        // The five entries from set-attribute to set-style use the mask 31236 where most other
        // entries use 8704, and each declares an optional result.
        register("set-attribute", 3, e -> e.populate(Stub::new,
                                                      AnyItemType.getInstance(), OPT, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, AnyItemType.getInstance(), ONE, null));

        register("remove-attribute", 2, e -> e.populate(Stub::new,
                                                         AnyItemType.getInstance(), OPT, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, AnyItemType.getInstance(), ONE, null));

        register("set-property", 3, e -> e.populate(Stub::new,
                                                     AnyItemType.getInstance(), OPT, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, AnyItemType.getInstance(), OPT, null)
                .arg(2, AnyItemType.getInstance(), ONE, null));

        register("remove-property", 2, e -> e.populate(Stub::new,
                                                        AnyItemType.getInstance(), OPT, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, AnyItemType.getInstance(), ONE, null));

        register("set-style", 3, e -> e.populate(Stub::new,
                                                  AnyItemType.getInstance(), OPT, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), ONE, null));
    }

    /**
     * Get the namespace associated with this function library
     */

    @Override
    public NamespaceUri getNamespace() {
        // Calls whose function name is in this namespace are looked up in this set.
        return NamespaceUri.IXSL;
    }

    @Override
    public String getConventionalPrefix() {
        return "ixsl";
    }

    /**
     * Shared implementation for registered functions that cannot run in this processor; the
     * arguments are never read.
     */
    public static class Stub extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // The name comes from the function's details, so one class serves every stubbed name
            // and arity. For example, a call to ixsl:window() fails with "ixsl:window is available
            // only in SaxonJS".
            throw new XPathException("ixsl:" + getDetails().name.getLocalPart() + " is available only in SaxonJS");
        }
    }

    /**
     * Implementation of ixsl:source(), which needs no arguments.
     */
    public static class Source extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Returns the controller's global context item as it stands, so the result can be
            // empty when there is none.
            return context.getController().getGlobalContextItem();
        }
    }

    /**
     * Scheduling at run time: the whitespace-separated document names in argument 1 are loaded
     * first, then the action expression carried in argument 2 is evaluated lazily.
     */
    public static class ScheduleActionFn extends SystemFunction {

        /**
         * Assigned in makeFunctionCall, so it is set only after a call has been built through this
         * object.
         */
        Location location; // Just for supplying to DocumentFn at run-time

        @Override
        public Expression makeFunctionCall(Expression... arguments) {
            // Works on a copy so the caller's argument array is left unchanged.
            Expression[] copiedArgs = Arrays.copyOf(arguments, arguments.length);
            // The action is wrapped in an ObjectValue literal, so call() receives the expression
            // itself instead of its value and can evaluate it after the documents are loaded.
            copiedArgs[2] = Literal.makeLiteral(new ObjectValue(arguments[2]));
            ExpressionTool.copyLocationInfo(arguments[2], copiedArgs[2]);
            // The location of the wait argument is kept for the document loads made in call().
            location = arguments[0].getLocation();
            return super.makeFunctionCall(copiedArgs);
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The casts rely on the argument layout set up above: an integer wait, an optional
            // string, and the object literal made in makeFunctionCall.
            IntegerValue wait = (IntegerValue)arguments[0].head();
            StringValue documents = (StringValue)arguments[1].head();
            ObjectValue<Expression> wrappedActionObject = (ObjectValue<Expression>)arguments[2].head();
            Expression action = wrappedActionObject.getObject();

            // pre-load all the documents mentioned
            if (documents != null) {
                //Tokenize "documents":
                AtomicIterator tokenIter =
                        new Whitespace.Tokenizer(documents.getUnicodeStringValue());
                // Base URI and package data come from the static context retained at compile time,
                // so relative document names resolve against the static base URI.
                String baseURI = getRetainedStaticContext().getStaticBaseUriString();
                PackageData pd = getRetainedStaticContext().getPackageData();
                ParseOptions options = context.getConfiguration().getParseOptions();
                // Each whitespace-separated token becomes one document load; for the string "a.xml
                // b.xml" two loads are made.
                ItemMappingFunction mapper =
                        ItemMapper.of(token -> DocumentFn.makeDoc(token.getStringValue(), baseURI, pd, options, context, location, false));
                // The configuration supplies the mapping iterator, which may run the loads on
                // several threads; nothing is loaded until the sequence is grounded below.
                SequenceIterator mapped = context.getConfiguration().getMultithreadedItemMappingIterator(tokenIter, mapper);
                try {
                    // force loading of all the requested nodes
                    SequenceTool.toGroundedValue(mapped);
                } catch (UncheckedXPathException e) {
                    // A load failure raised inside the mapper arrives as UncheckedXPathException
                    // and is rethrown as the XPathException it wraps, so the caller sees an
                    // ordinary dynamic error.
                    throw e.getXPathException();
                }

                // Assuming retrieval is successful, return the action for subsequent evaluation
                return new LazySequence(action.iterate(context));
            } else {
                // Without a document string the result is the empty sequence and the action
                // expression is not evaluated.
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * Implementation of ixsl:call(), running the named method through the shared script engine.
     */
    public static class Call extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Shares the one engine with Eval, so script state set by one function is visible to
            // the other.
            ScriptEngine engine = obtainEngine();
            Object target = convertToJavaScript(arguments[0]);
            String method = convertToJavaScript(arguments[1]).toString();
            // Argument positions from 2 on are converted one by one and become the method's
            // parameters; with the registered arity of 3 there is exactly one.
            Object[] args = new Object[arguments.length - 2];
            for (int i = 2; i < arguments.length; i++) {
                args[i - 2] = convertToJavaScript(arguments[i]);
            }
            try {
                // invokeMethod looks up the named method on the converted target; a missing method
                // gives NoSuchMethodException, which is reported with the method's name.
                Object result = ((Invocable)engine).invokeMethod(target, method, args);
                return convertFromJavaScript(result);
            } catch (ScriptException e) {
                throw new XPathException("Failure in ixsl:call(): ", e);
            } catch (NoSuchMethodException e) {
                throw new XPathException("Failure in ixsl:call(): method " + method + " is not defined", e);
            }
        }

    }

    /**
     * Implementation of ixsl:eval(), evaluating its argument as script text.
     */
    public static class Eval extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            ScriptEngine engine = obtainEngine();
            try {
                // The single string argument is evaluated as a whole script, and the value of the
                // script is the result.
                Object result = engine.eval(arguments[0].head().getUnicodeStringValue().toString());
                // A null result gives the empty sequence; the converter below is chosen from the
                // result's class, so null has to be handled first.
                if (result == null) {
                    return EmptySequence.getInstance();
                }
                // Unlike Call, the result goes through the JPConverter Saxon allocates for its
                // runtime class, not through convertFromJavaScript.
                return JPConverter.allocate(result.getClass(), null, context.getConfiguration()).convert(result, context);
            } catch (ScriptException e) {
                throw new XPathException("Failure in ixsl:eval(): ", e);
            }
        }
    }

    /**
     * Holds the engine once it is created; being static, it is shared by every call in the JVM.
     */
    public static ScriptEngine engine = null;

    /**
     * Synchronized, so threads calling at the same time create only one engine. A failed lookup
     * leaves the field null, so every later call tries the lookup again and fails again.
     */
    public static synchronized ScriptEngine obtainEngine() throws XPathException {
        if (engine == null) {
            engine = new ScriptEngineManager().getEngineByName("nashorn");
            if (engine == null) {
                throw new XPathException("Javascript extensions not available (needs Java 8)");
            }
        }
        return engine;
    }

    /**
     * Maps a script result back to XPath. String, Double and Boolean become the matching atomic
     * values, a Collection is flattened with each element converted in turn, and anything else,
     * including null or other number classes, becomes empty. For example, a list of "a" and a
     * nested list of true and 2.0 gives ("a", true(), 2.0e0).
     */
    private static Sequence convertFromJavaScript(Object result) throws XPathException {
        if (result instanceof String) {
            return new StringValue((String)result);
        } else if (result instanceof Double) {
            return new DoubleValue((Double)result);
        } else if (result instanceof Boolean) {
            return BooleanValue.get((Boolean)result);
        } else if (result instanceof Collection) {
            // Nested collections come out flat because each element's converted sequence is
            // appended item by item to one list.
            List<Item> items = new ArrayList<>();
            for (Object val : (Collection<?>)result) {
                SequenceIterator converted = convertFromJavaScript(val).iterate();
                SequenceTool.supply(converted, items::add);
            }
            return new SequenceExtent.Of(items);
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * A numeric value becomes a double and a boolean becomes a boolean. Any other atomic value,
     * and any other single item such as a node, becomes its Unicode string value. Otherwise the
     * sequence is iterated: empty gives null, one
     * item gives that item converted, and more gives a List. For example, (1, 2) gives a list of
     * 1.0 and 2.0.
     */
    private static Object convertToJavaScript(Sequence supplied) throws XPathException {
        // NumericValue and BooleanValue are tested before AtomicValue, since both are atomic and
        // would otherwise become strings.
        if (supplied instanceof NumericValue) {
            return ((NumericValue)supplied).getDoubleValue();
        } else if (supplied instanceof BooleanValue) {
            return ((BooleanValue)supplied).getBooleanValue();
        } else if (supplied instanceof AtomicValue) {
            return ((AtomicValue)supplied).getUnicodeStringValue();
        } else if (supplied instanceof Item) {
            return ((Item)supplied).getUnicodeStringValue();
        } else {
            // Any other sequence is converted item by item, each item through a recursive call
            // that takes one of the branches above.
            List<Object> list = new ArrayList<>();
            SequenceIterator iter = supplied.iterate();
            SequenceTool.supply(iter, next -> list.add(convertToJavaScript(next)));
            if (list.isEmpty()) {
                return null;
            }
            if (list.size() > 1) {
                return list;
            }
            return list.get(0);
        }

    }
}
