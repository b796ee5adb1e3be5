package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.CustomMap;
import net.sf.saxon.expr.sort.SimpleTypeIdentityComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

// Holds the complete set of enumeration values permitted by a simple type, both as typed
// values and as the original strings.

public class EnumerationFacetSet extends Facet {

    /**
     * Keys use identity comparison on simple types, so equal values of different types remain
     * distinct; the value is stored as itself so getSharedInstance can return the canonical
     * instance.
     */
    private final CustomMap<AtomicSequence, AtomicSequence> typedValues = new CustomMap<>(
            SimpleTypeIdentityComparison.getInstance());
    /**
     * Insertion order is kept, and duplicates are allowed, so getValue lists values in declaration
     * order.
     */
    private final List<String> stringValues = new ArrayList<String>(20);

    /**
     * Get the name of the facet
     *
     * @return the name of the facet, for example minLength
     */

    public String getName() {
        return "enumeration";
    }

    public List<String> getStringValues() {
        return stringValues;
    }

    public void addEnumerationValue(AtomicSequence val, String stringValue) {
        typedValues.put(val, val);
        stringValues.add(stringValue);
    }

    /**
     * Return the value as a string
     *
     * @return the value, as a string
     */

    public UnicodeString getValue() {
        // For example values "a" and "b" produce "a, b"; an empty set gives an empty string.
        UnicodeBuilder sb = new UnicodeBuilder();
        boolean first = true;
        for (String s : stringValues) {
            if (first) {
                first = false;
            } else {
                sb.appendLatin(", ");
            }
            sb.append(s);
        }
        return sb.toUnicodeString();
    }

    /**
     * Check that the facet is a valid restriction of the base type
     *  @param type to the simple type being checked
     * @param baseType the base type of the facet
     * @param compiler the SchemaCompiler
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler) {
    }


    /**
     * Membership uses the map's comparison, not string equality, so "01" can equal "1" for numeric
     * types.
     */
    public boolean testAtomicValue(AtomicValue value) {
        return typedValues.containsKey(value);
    }

    public boolean testListValue(AtomicSequence value) {
        return typedValues.containsKey(value);
    }

    /**
     * Returns the stored equal string if there is one, otherwise the argument itself; this lets
     * equal strings share one instance.
     */
    public String getSharedInstance(String value) {
        for (String s : stringValues) {
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    /**
     * Returns null if the value is not enumerated.
     */
    public AtomicSequence getSharedInstance(AtomicSequence value) {
        return typedValues.get(value);
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (AtomicSequence v : typedValues.values()) {
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            for (AtomicValue av : v) {
                // QName members need their prefix declared so the serialized lexical value can be
                // read back.
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue) av).getPrefix();
                    NamespaceUri uri = ((QualifiedNameValue) av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getUnicodeStringValue().toString());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

    /**
     * Get an XDM representation of this facet as a function item, suitable for use by instance-of
     * testing to check a value against a facet
     * @return the function item, which will always take a single string argument as input (the facet name),
     * and return the value of the facet. For example calling the item as a function with arguments ("class")
     * will return a string such as "maxInclusive".
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        EnumerationFacetSet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
                case "value":
                    List<AtomicValue> list = new ArrayList<>();
                    for (String s : stringValues) {
                        list.add(new StringValue(s));
                    }
                    return new AtomicArray(list);
                case "typed-value":
                    // Typed values come in map order, which need not match the order of the string
                    // values.
                    List<GroundedValue> members = new ArrayList<>(typedValues.values());
                    return new SimpleArrayItem(members);
                default:
                    return EmptySequence.getInstance();
            }
        });

        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }


}
