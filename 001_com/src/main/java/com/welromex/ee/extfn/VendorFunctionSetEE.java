package com.welromex.ee.extfn;

import com.welromex.functions.extfn.VendorFunctionSetPE;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;

/**
 * This class defines the vendor extension functions of the enterprise edition, in addition to
 * those imported from the professional edition's vendor function set.
 */

public class VendorFunctionSetEE extends BuiltInFunctionSet {

    /**
     * The constructor runs init(), so every function is registered before getInstance() can return
     * this instance.
     */
    private static final VendorFunctionSetEE INSTANCE = new VendorFunctionSetEE();

    public static VendorFunctionSetEE getInstance() {
        return INSTANCE;
    }

    /**
     * Private: INSTANCE is the only instance there is.
     */
    private VendorFunctionSetEE() {
        init();
    }

    /**
     * Get the namespace of the functions defined in this function library
     *
     * @return the namespace (the vendor namespace)
     */

    @Override
    public NamespaceUri getNamespace() {
        // Both the imported functions and the ones registered here are looked up under this one
        // namespace.
        return NamespaceUri.SAXON;
    }

    /**
     * Get the conventional prefix used for functions in this library
     *
     * @return the conventional prefix for this function library (the String "saxon")
     */

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }

    /**
     * Runs once, from the constructor. In each template, arg(i, type, cardinality, ifEmpty)
     * declares argument i. Where ifEmpty is EMPTY, an empty argument gives an empty result without
     * a call. Where it is null, no such shortcut applies.
     */
    private void init() {
        // The PE vendor functions (which include the HE ones) are imported first, so the
        // registrations below add the EE-only functions on top of that set.
        importFunctionSet(VendorFunctionSetPE.getInstance());

        // Arguments: the expression text, an options map, and a map of in-scope local variables,
        // which may be absent.
        register("compile-XPath", 3, template -> template.populate(
                        CompileXPath::new, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, null)
                .arg(2, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // With no arguments, a function describing the whole schema.
        register("schema", 0, template -> template.populate(
                SchemaFn::new, SpecificFunctionType.COMPONENT_FUNCTION_TYPE, StaticProperty.EXACTLY_ONE, 0));

        // With a component kind and a name, the function for one named component, or empty.
        register("schema", 2, template -> template.populate(
                        SchemaFn::new, SpecificFunctionType.COMPONENT_FUNCTION_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null));

        // The single argument may be any item or empty. An empty argument gives an empty result,
        // and otherwise the result is a component function or empty.
        register("schema-type", 1, template -> template.populate(
                        SchemaTypeFn::new, SpecificFunctionType.COMPONENT_FUNCTION_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // Returns its argument; the call is replaced at compile time by a streamed evaluation.
        register("stream", 1, template -> template.populate(
                        StreamFn::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Arguments: the node to be validated, an options map, and the parameters of customized
        // validation rules. The result is a map, or empty when the node is empty.
        register("validate", 1, 3, template -> template.populate(
                        ValidateFn::new, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, null)
                .arg(2, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, null));
    }
}
