// Stand-in for the engine's table of built-in functions: entries registered by name and arity.
package net.sf.saxon.functions.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

public abstract class BuiltInFunctionSet implements net.sf.saxon.functions.FunctionLibrary {

    public static final Sequence EMPTY = EmptySequence.getInstance();
    public static final int ONE = net.sf.saxon.expr.StaticProperty.EXACTLY_ONE;
    public static final int OPT = net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_ONE;
    public static final int STAR = net.sf.saxon.expr.StaticProperty.ALLOWS_ZERO_OR_MORE;

    private final Map<String, Entry> functionTable = new HashMap<>();

    public NamespaceUri getNamespace() {
        return NamespaceUri.FN;
    }

    public String getConventionalPrefix() {
        return "fn";
    }

    public void importFunctionSet(BuiltInFunctionSet importee) {
        functionTable.putAll(importee.functionTable);
    }

    public Entry register(String name, int arity, Function<Entry, Entry> builder) {
        return register(name, arity, arity, builder);
    }

    public Entry register(String name, int minArity, int maxArity, Function<Entry, Entry> builder) {
        Entry entry = new Entry();
        entry.name = new StructuredQName(getConventionalPrefix(), getNamespace(), name);
        builder.apply(entry);
        for (int a = minArity; a <= maxArity; a++) {
            functionTable.put(name + "#" + a, entry);
        }
        return entry;
    }

    @Override
    public boolean isAvailable(net.sf.saxon.trans.SymbolicName.F functionName, int languageLevel) {
        StructuredQName q = functionName.getComponentName();
        return q.getNamespaceUri().equals(getNamespace()) && getFunctionDetails(q.getLocalPart(), functionName.getArity()) != null;
    }

    @Override
    public net.sf.saxon.om.FunctionItem getFunctionItem(net.sf.saxon.trans.SymbolicName.F functionName, net.sf.saxon.expr.StaticContext staticContext) throws net.sf.saxon.trans.XPathException {
        StructuredQName q = functionName.getComponentName();
        return q.getNamespaceUri().equals(getNamespace()) ? makeFunction(q.getLocalPart(), functionName.getArity()) : null;
    }

    public Entry getFunctionDetails(String name, int arity) {
        return functionTable.get(name + "#" + arity);
    }

    public SystemFunction makeFunction(String name, int arity) throws net.sf.saxon.trans.XPathException {
        Entry entry = getFunctionDetails(name, arity);
        if (entry == null) {
            return null;
        }
        SystemFunction f = entry.functionFactory.get();
        f.setDetails(entry);
        f.setArity(arity);
        return f;
    }

    public static class Entry {
        public StructuredQName name;
        public Supplier<? extends SystemFunction> functionFactory;
        public net.sf.saxon.functions.OptionsParameter optionDetails;

        public Entry setOptionDetails(net.sf.saxon.functions.OptionsParameter details) {
            this.optionDetails = details;
            return this;
        }

        /**
         * Only the factory is kept; the result type, cardinality and properties that Saxon records
         * are ignored here.
         */
        public Entry populate(Supplier<? extends SystemFunction> factory, ItemType itemType, int cardinality, int properties) {
            this.functionFactory = factory;
            return this;
        }

        /**
         * Records nothing, whereas Saxon stores the argument's type, cardinality and result for an
         * empty argument.
         */
        public Entry arg(int a, ItemType type, int cardinality, Sequence resultIfEmpty) {
            return this;
        }
    }
}
