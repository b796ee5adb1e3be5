/*
 * Builds a single shared Saxon function library holding the XPath 3.1 functions and the 4.0
 * additions. The private constructor calls init, which first imports the whole 3.1 set and then
 * registers each 4.0 name with its implementation factory, result type and argument types. The
 * function types declared at the top of init describe the callbacks that several functions accept,
 * so changing one changes every signature that uses it.
 */
package com.welromex.functions.registry;

import com.welromex.functions.qt4.AllDifferent;
import com.welromex.functions.qt4.AllEqual;
import com.welromex.functions.qt4.BuildURI;
import com.welromex.functions.qt4.CharFn;
import com.welromex.functions.qt4.DecodeFromURI;
import com.welromex.functions.qt4.DuplicateValues;
import com.welromex.functions.qt4.EveryFn;
import com.welromex.functions.qt4.ExpandedQNameFn;
import com.welromex.functions.qt4.FootFn;
import com.welromex.functions.qt4.HighestOrLowest;
import com.welromex.functions.qt4.IdentityFn;
import com.welromex.functions.qt4.InScopeNamespacesFn;
import com.welromex.functions.qt4.IndexWhere;
import com.welromex.functions.qt4.Intersperse;
import com.welromex.functions.qt4.IsNaN;
import com.welromex.functions.qt4.ItemsAt;
import com.welromex.functions.qt4.ItemsEnding;
import com.welromex.functions.qt4.ItemsStarting;
import com.welromex.functions.qt4.IterateWhileFn;
import com.welromex.functions.qt4.OpFn;
import com.welromex.functions.qt4.SomeFn;
import com.welromex.functions.qt4.TransitiveClosure;
import com.welromex.functions.qt4.Trunk;
import com.welromex.functions.qt4.VoidFn;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * The XPath 4.0 function library: the XPath 3.1 functions plus the 4.0 functions implemented in
 * com.welromex.functions.qt4.
 */
public class XPath40FunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly when the class loads, so init runs once and every caller of getInstance
     * shares the same registrations.
     */
    private static final XPath40FunctionSet THE_INSTANCE = new XPath40FunctionSet();

    public static XPath40FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private XPath40FunctionSet() {
        init();
    }

    private void init() {
        // Imported before any register call, so the 3.1 entries are present before the 4.0 entries
        // are added.
        importFunctionSet(XPath31FunctionSet.getInstance());

        // Short aliases for the cardinalities and item types used in the register calls below: ONE
        // is exactly one, OPT zero or one, STAR zero or more.
        final int ONE = StaticProperty.EXACTLY_ONE;
        final int OPT = StaticProperty.ALLOWS_ZERO_OR_ONE;
        final int STAR = StaticProperty.ALLOWS_ZERO_OR_MORE;
        final ItemType ITEM = AnyItemType.getInstance();
        final ItemType ATOMIC = BuiltInAtomicType.ANY_ATOMIC;
        final ItemType STRING = BuiltInAtomicType.STRING;
        final ItemType BOOLEAN = BuiltInAtomicType.BOOLEAN;

        // function(item()) as xs:boolean, called once per input item
        SpecificFunctionType predicate = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);
        // function(item()*) as xs:boolean and function(item()*) as item()*, called on the whole value
        SpecificFunctionType sequencePredicate = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.SINGLE_BOOLEAN);
        SpecificFunctionType sequenceAction = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
        // Signature function(node()) as node()*, the type of the step argument of
        // transitive-closure.
        SpecificFunctionType step = new SpecificFunctionType(
                new SequenceType[]{SequenceType.makeSequenceType(Type.NODE_TYPE, ONE)},
                SequenceType.makeSequenceType(Type.NODE_TYPE, STAR));
        // Signature function(item()) as xs:anyAtomicType*, taken as the third argument of highest
        // and lowest.
        SpecificFunctionType key = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.makeSequenceType(ATOMIC, STAR));
        // Signature function(item()*, item()*) as item()*, the type of the value that op returns.
        SpecificFunctionType operator = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);

        // Each pass registers the names below again with the current arity, so all-different,
        // all-equal, build-uri, duplicate-values, every and some exist with one and with two
        // arguments; the arg chain lists both parameters on every pass.
        for (int arity = 1; arity <= 2; arity++) {
            // populate takes the factory that creates the implementation, then the result item
            // type and cardinality; here the result is exactly one xs:boolean and the second
            // argument is a single string.
            register("all-different", arity, e -> e.populate(AllDifferent::new, BOOLEAN, ONE, 0)
                    .arg(0, ATOMIC, STAR, null)
                    .arg(1, STRING, ONE, null));
            register("all-equal", arity, e -> e.populate(AllEqual::new, BOOLEAN, ONE, 0)
                    .arg(0, ATOMIC, STAR, null)
                    .arg(1, STRING, ONE, null));
            // The first argument must be one item of the type held in BuildURI.uriStructureRecord,
            // and the second is an optional map.
            register("build-uri", arity, e -> e.populate(BuildURI::new, STRING, ONE, 0)
                    .arg(0, BuildURI.uriStructureRecord, ONE, null)
                    .arg(1, MapType.ANY_MAP_TYPE, OPT, null));
            // The result is zero or more atomic values; the same DuplicateValues implementation
            // serves both arities.
            register("duplicate-values", arity, e -> e.populate(DuplicateValues::new, ATOMIC, STAR, 0)
                    .arg(0, ATOMIC, STAR, EMPTY)
                    .arg(1, STRING, ONE, null));
            // every and some share the predicate type, so their second argument must be a
            // function(item()) as xs:boolean.
            register("every", arity, e -> e.populate(EveryFn::new, BOOLEAN, ONE, 0)
                    .arg(0, ITEM, STAR, null)
                    .arg(1, predicate, ONE, null));
            register("some", arity, e -> e.populate(SomeFn::new, BOOLEAN, ONE, 0)
                    .arg(0, ITEM, STAR, null)
                    .arg(1, predicate, ONE, null));
        }
        // Three passes register highest and lowest with one, two and three arguments: the input,
        // an optional string and a function of type key.
        for (int arity = 1; arity <= 3; arity++) {
            // highest and lowest are created by the same HighestOrLowest factory and declare
            // identical arguments.
            register("highest", arity, e -> e.populate(HighestOrLowest::new, ITEM, STAR, 0)
                    .arg(0, ITEM, STAR, EMPTY)
                    .arg(1, STRING, OPT, null)
                    .arg(2, key, ONE, null));
            register("lowest", arity, e -> e.populate(HighestOrLowest::new, ITEM, STAR, 0)
                    .arg(0, ITEM, STAR, EMPTY)
                    .arg(1, STRING, OPT, null)
                    .arg(2, key, ONE, null));
        }
        register("char", 1, e -> e.populate(CharFn::new, STRING, ONE, 0)
                .arg(0, STRING, ONE, null));
        register("decode-from-uri", 1, e -> e.populate(DecodeFromURI::new, STRING, ONE, 0)
                .arg(0, STRING, OPT, null));
        register("expanded-QName", 1, e -> e.populate(ExpandedQNameFn::new, STRING, OPT, 0)
                .arg(0, BuiltInAtomicType.QNAME, OPT, EMPTY));
        register("foot", 1, e -> e.populate(FootFn::new, ITEM, OPT, 0)
                .arg(0, ITEM, STAR, EMPTY));
        register("identity", 1, e -> e.populate(IdentityFn::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, null));
        // The only argument must be a single element node, and the result is one map.
        register("in-scope-namespaces", 1, e -> e.populate(InScopeNamespacesFn::new, MapType.getInstance(), ONE, 0)
                .arg(0, NodeKindTest.ELEMENT, ONE, null));
        // Returns zero or more xs:integer values for an input sequence and a function of the
        // shared predicate type.
        register("index-where", 2, e -> e.populate(IndexWhere::new, BuiltInAtomicType.INTEGER, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, predicate, ONE, null));
        register("intersperse", 2, e -> e.populate(Intersperse::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, ITEM, STAR, null));
        register("is-NaN", 1, e -> e.populate(IsNaN::new, BOOLEAN, ONE, 0)
                .arg(0, ATOMIC, ONE, null));
        register("items-at", 2, e -> e.populate(ItemsAt::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, BuiltInAtomicType.INTEGER, STAR, EMPTY));
        // The four items-* functions take the same arguments; items-after and items-from are
        // nested classes of ItemsStarting, items-before and items-until of ItemsEnding.
        register("items-after", 2, e -> e.populate(ItemsStarting.ItemsAfter::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, predicate, ONE, null));
        register("items-from", 2, e -> e.populate(ItemsStarting.ItemsFrom::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, predicate, ONE, null));
        register("items-before", 2, e -> e.populate(ItemsEnding.ItemsBefore::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, predicate, ONE, null));
        register("items-until", 2, e -> e.populate(ItemsEnding.ItemsUntil::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY)
                .arg(1, predicate, ONE, null));
        // Unlike the per-item predicate, both callbacks here receive a whole sequence: the test
        // returns one xs:boolean and the action returns any sequence.
        register("iterate-while", 3, e -> e.populate(IterateWhileFn::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, null)
                .arg(1, sequencePredicate, ONE, null)
                .arg(2, sequenceAction, ONE, null));
        // The result type is the operator function type rather than an atomic type, so op yields a
        // single function item.
        register("op", 1, e -> e.populate(OpFn::new, operator, ONE, 0)
                .arg(0, STRING, ONE, null));
        register("transitive-closure", 2, e -> e.populate(TransitiveClosure::new, Type.NODE_TYPE, STAR, 0)
                .arg(0, Type.NODE_TYPE, OPT, EMPTY)
                .arg(1, step, ONE, null));
        register("trunk", 1, e -> e.populate(Trunk::new, ITEM, STAR, 0)
                .arg(0, ITEM, STAR, EMPTY));
        // The declared result cardinality is StaticProperty.EMPTY, so the function is typed to
        // return nothing whatever its argument.
        register("void", 1, e -> e.populate(VoidFn::new, ITEM, StaticProperty.EMPTY, 0)
                .arg(0, ITEM, STAR, null));
    }
}
