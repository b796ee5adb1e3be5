/*
 * Registers the Saxon-namespace extension functions on top of the HE vendor set and implements
 * many of them as nested SystemFunction subclasses. Construction runs init, which first imports
 * the HE set and then registers each function name and arity. A registration pairs a constructor
 * reference with a result type, a cardinality, a numeric flag and per-argument types and
 * cardinalities. At run time each call() receives its arguments as Sequences, reads them with
 * head() or iterate(), and returns an atomic value, a node, a map or an empty sequence. Private
 * static helpers convert integer sequences to byte arrays and decode bytes into strings, checking
 * each decoded character against the configuration's XML character rules.
 */
package com.welromex.functions.extfn;

import com.welromex.functions.qt4.HighestOrLowest;
import com.welromex.functions.qt4.InScopeNamespacesFn;
import com.welromex.functions.qt4.IndexWhere;
import com.welromex.functions.qt4.IsNaN;
import com.welromex.functions.qt4.ItemsEnding;
import com.welromex.functions.qt4.ItemsStarting;
import com.welromex.functions.qt4.ParcelFn;
import com.welromex.functions.qt4.ParseHtml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.number.NamedTimeZone;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.Doc_2;
import net.sf.saxon.functions.SaxonDeepEqual;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.lib.StandardDiagnostics;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.ma.Parcel;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.ma.map.RecordTest;
import net.sf.saxon.om.DocumentKey;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.charcode.UTF16CharacterSet;
import net.sf.saxon.serialize.charcode.UTF8CharacterSet;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.tiny.TinyAttributeImpl;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.tree.util.ProcInstParser;
import net.sf.saxon.type.AnyExternalObjectType;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.LocalUnionType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * This class defines the Saxon vendor extension functions available in Saxon-PE, in addition to
 * those imported from the Saxon-HE vendor function set.
 */

public class VendorFunctionSetPE extends BuiltInFunctionSet {

    /**
     * Shared instance, built when the class is initialized; building it runs the whole
     * registration in init.
     */
    private static final VendorFunctionSetPE INSTANCE = new VendorFunctionSetPE();
    /**
     * Returns the shared instance. The public constructor can still create further instances, and
     * each of those runs init again.
     */
    public static VendorFunctionSetPE getInstance() {
        return INSTANCE;
    }

    /**
     * Every instance is fully populated on construction, so it needs no separate setup call before
     * it is used.
     */
    public VendorFunctionSetPE() {
        init();
    }

    // Define the property keys for the analyze-uri result map
    private static final List<String> analyzeUriKeys = Arrays.asList(
            "isValid", "isAbsolute", "isOpaque", "port", "queryParams", "authority",
            "rawAuthority", "userInfo", "rawUserInfo", "scheme", "host",
            "schemeSpecificPart", "rawSchemeSpecificPart", "path", "rawPath",
            "query", "rawQuery", "fragment", "rawFragment", "asciiString", "error");
    /**
     * Parallel to analyzeUriKeys, position by position; both lists hold 21 entries. isValid,
     * isAbsolute and isOpaque are single booleans, port is an optional integer, and queryParams is
     * an optional map from string keys to single strings. The remaining sixteen keys, authority
     * through error, are optional strings.
     */
    private static final List<SequenceType> analyzeUriValues = Arrays.asList(
            SequenceType.SINGLE_BOOLEAN, SequenceType.SINGLE_BOOLEAN, SequenceType.SINGLE_BOOLEAN,
            SequenceType.OPTIONAL_INTEGER,
            SequenceType.makeSequenceType(new MapType(BuiltInAtomicType.STRING, SequenceType.SINGLE_STRING),
                    StaticProperty.ALLOWS_ZERO_OR_ONE),
            SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING,
            SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING,
            SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING,
            SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING,
            SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING,
            SequenceType.OPTIONAL_STRING);

    /**
     * Record type built from the two parallel lists above. Its only use is as the declared result
     * type of analyze-uri.
     */
    private static final RecordTest analyzeUriResult = new RecordTest(analyzeUriKeys, analyzeUriValues, new ArrayList<>(), false);
    /**
     * Function type that takes exactly one item and returns one boolean. It is shared by
     * group-starting, index-where, the four items-* functions and the two-argument form of
     * leading.
     */
    private static final SpecificFunctionType predicate = new SpecificFunctionType(
            new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);

    /**
     * Get the namespace of the functions defined in this function library
     *
     * @return the namespace (the Saxon namespace)
     */

    @Override
    public NamespaceUri getNamespace() {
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
     * Imports the HE vendor set before any PE registration. In each register call, populate gives
     * the implementing constructor, the result item type, the result cardinality and a numeric
     * flag. Each chained arg gives the argument's position, type, cardinality and a trailing value
     * that is null, EMPTY or an empty string.
     */
    private void init() {
        importFunctionSet(VendorFunctionSetHE.getInstance());

        // Takes an optional dateTime and a required string holding a time zone name;
        // AdjustToCivilTime below returns empty when the dateTime is empty.
        register("adjust-to-civil-time", 2, template -> template.populate(
                        AdjustToCivilTime::new, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE,
                        512)
                .arg(0, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Result is one record shaped by analyzeUriResult, so callers can look up any of its 21
        // keys.
        register("analyze-uri", 1, template -> template.populate(
                        AnalyzeUri::new, analyzeUriResult, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Accepts any sequence, including empty, and returns exactly one item of the Parcel type.
        register("array-member", 1, template -> template.populate(
                        ParcelFn::new, Parcel.TYPE, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // One base64Binary in, zero or more integers out; an empty binary value yields an empty
        // sequence.
        register("base64Binary-to-octets", 1, template -> template.populate(
                        Base64BinaryToOctets::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, StaticProperty.EXACTLY_ONE, null));

        // The binary argument may be empty and then gives an empty result; the encoding name is
        // required.
        register("base64Binary-to-string", 2, template -> template.populate(
                        Base64BinaryToString::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Maps one string to a sequence of strings.
        register("characters", 1, template -> template.populate(
                        CharactersFn::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // The zero-argument form has no class of its own and is served by
        // ContextItemAccessorFunction. The one-argument form below uses ColumnNumber.
        register("column-number", 0, template -> template.populate(
                        ContextItemAccessorFunction::new, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE,
                        516));

        // The argument may be any node kind and may be empty.
        register("column-number", 1, template -> template.populate(
                        ColumnNumber::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // Produces a wrapped XQueryExpression, which is the type the first argument of the three
        // query registrations expects.
        register("compile-query", 1, template -> template.populate(
                        CompileQuery::new, JavaExternalObjectType.of(XQueryExpression.class),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Compiles from a document node and yields a wrapped PreparedStylesheet, the type required
        // as the first argument of transform.
        register("compile-stylesheet", 1, template -> template.populate(
                        CompileStylesheet::new, JavaExternalObjectType.of(PreparedStylesheet.class),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, null));

        // Exposes the Configuration as an external Java object.
        register("configuration", 0, template -> template.populate(
                        ConfigurationFn::new, JavaExternalObjectType.of(Configuration.class),
                        StaticProperty.EXACTLY_ONE, 512));

        // Exposes the live XPathContext; GetContext, registered under get-context, returns the
        // same context with a different wrapper constructor.
        register("context", 0, template -> template.populate(
                        ContextFn::new, JavaExternalObjectType.of(XPathContext.class),
                        StaticProperty.EXACTLY_ONE, 516));

        // Exposes the Controller of the running transformation or query.
        register("controller", 0, template -> template.populate(
                        ControllerFn::new, JavaExternalObjectType.of(Controller.class),
                        StaticProperty.EXACTLY_ONE, 512));

        // Returns zero or one QName. CurrentModeName returns empty both when there is no current
        // mode and when the mode is unnamed.
        register("current-mode-name", 0, template -> template.populate(
                        CurrentModeName::new, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE,
                        516));

        // Compares two arbitrary sequences, with an optional third string and a required fourth
        // string.
        register("deep-equal", 4, template -> template.populate(
                        SaxonDeepEqual::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Two optional decimals and a required integer.
        register("decimal-divide", 3, template -> template.populate(
                        DecimalDivide::new, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(2, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, null));

        // Takes and returns an optional document node; DiscardDocument below returns the same node
        // it received.
        register("discard-document", 1, template -> template.populate(
                        DiscardDocument::new, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // Maps an optional string to an optional QName.
        register("EQName", 1, template -> template.populate(
                        EQName::new, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // Returns an NCName for any string; unescape-NCName is declared with the opposite argument
        // and result types.
        register("escape-NCName", 1, template -> template.populate(
                        EscapeNCName::new, BuiltInAtomicType.NCNAME, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, EMPTY));

        // Accepts 1 to 10 arguments. The first must be a wrapped PreparedExpression of the kind
        // returned by expression; arguments 1 to 9 may each be any sequence.
        register("eval", 1, 10, template -> template.populate(
                        Eval::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 4)
                .arg(0, JavaExternalObjectType.of(Evaluate.PreparedExpression.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(4, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(5, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(6, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(7, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(8, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(9, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Same arity range and trailing argument types as eval, but the first argument is the
        // expression text as a string instead of a prepared object.
        register("evaluate", 1, 10, template -> template.populate(
                        Evaluate::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 4)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(4, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(5, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(6, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(7, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(8, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(9, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // One-argument form of expression: compiles a string into a wrapped PreparedExpression for
        // later use with eval.
        register("expression", 1, template -> template.populate(
                        ExpressionFn::new, JavaExternalObjectType.of(Evaluate.PreparedExpression.class),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // The two-argument form also takes one element node alongside the expression text.
        register("expression", 2, template -> template.populate(
                        ExpressionFn::new, JavaExternalObjectType.of(Evaluate.PreparedExpression.class),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, NodeKindTest.ELEMENT, StaticProperty.EXACTLY_ONE, null));

        // The result type comes from FunctionAnnotations.RETURN_TYPE; the argument is any function
        // item.
        register("function-annotations", 1, template -> template.populate(
                        FunctionAnnotations::new, FunctionAnnotations.RETURN_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        // Like context, but implemented by GetContext, which wraps the context without naming its
        // class.
        register("get-context", 0, template -> template.populate(
                        GetContext::new, JavaExternalObjectType.of(XPathContext.class),
                        StaticProperty.EXACTLY_ONE, 516));

        // Reads from the context item. The name argument is declared optional; GetPseudoAttribute
        // below returns empty when no such pseudo-attribute is found.
        register("get-pseudo-attribute", 1, template -> template.populate(
                        GetPseudoAttribute::new, BuiltInAtomicType.STRING,
                        StaticProperty.ALLOWS_ZERO_OR_ONE, 516)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // Splits an input sequence into arrays, using the shared one-item-to-boolean predicate
        // type.
        register("group-starting", 2, template -> template.populate(
                        GroupStarting::new, ArrayItemType.ANY_ARRAY_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        // Both arguments are node sequences of any length; HasSameNodes compares them position by
        // position.
        register("has-same-nodes", 2, template -> template.populate(
                        HasSameNodes::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Hex counterpart of base64Binary-to-octets, with identical signature shape.
        register("hexBinary-to-octets", 1, template -> template.populate(
                        HexBinaryToOctets::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, BuiltInAtomicType.HEX_BINARY, StaticProperty.EXACTLY_ONE, null));

        // Hex counterpart of base64Binary-to-string; both share decodeString.
        register("hexBinary-to-string", 2, template -> template.populate(
                        HexBinaryToString::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.HEX_BINARY, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // highest and lowest, each in one- and two-argument forms, are all implemented by
        // HighestOrLowest.
        register("highest", 1, template -> template.populate(
                        HighestOrLowest::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY));

        // Key function for the two-argument highest and lowest: it maps one item to at most one
        // atomic key.
        SpecificFunctionType orderKey = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.OPTIONAL_ATOMIC);
        register("highest", 2, template -> template.populate(
                        HighestOrLowest::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, orderKey, StaticProperty.EXACTLY_ONE, null));

        // Takes any sequence and one item, and returns exactly one map.
        register("index", 2, template -> template.populate(
                        Index::new, MapType.getInstance(), StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY));

        // Returns the integer positions of items, using the shared predicate type.
        register("index-where", 2, template -> template.populate(
                        IndexWhere::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        // The element argument's cardinality is written as a raw integer rather than a
        // StaticProperty constant.
        register("in-scope-namespaces", 1, template -> template.populate(
                        InScopeNamespacesFn::new, MapType.getInstance(), StaticProperty.EXACTLY_ONE, 0)
                .arg(0, NodeKindTest.ELEMENT, 16793600, null));

        // Requires a dateTime and a zone name. The boolean result is optional because InSummerTime
        // returns empty when the zone lookup gives no answer.
        register("in-summer-time", 2, template -> template.populate(
                        InSummerTime::new, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ZERO_OR_ONE,
                        512)
                .arg(0, BuiltInAtomicType.DATE_TIME, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Declared for any node, but IsDefaulted can only return true for tiny-tree attribute
        // nodes.
        register("is-defaulted", 1, template -> template.populate(
                        IsDefaulted::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null));

        // Accepts any single atomic value.
        register("is-NaN", 1, template -> template.populate(
                        IsNaN::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null));

        // items-after and items-from are implemented by nested classes of ItemsStarting;
        // items-before and items-until use ItemsEnding. All four share the same argument pattern,
        // with the input cardinality given as a raw integer.
        register("items-after", 2, template -> template.populate(
                        ItemsStarting.ItemsAfter::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        register("items-from", 2, template -> template.populate(
                        ItemsStarting.ItemsFrom::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        register("items-before", 2, template -> template.populate(
                        ItemsEnding.ItemsBefore::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        register("items-until", 2, template -> template.populate(
                        ItemsEnding.ItemsUntil::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, EMPTY));

        // Four arguments: a required string, a required node and two optional strings. The result
        // is a map from strings to node sequences.
        register("key-map", 4, template -> template.populate(
                        KeyMap::new, new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null));


        // Takes an optional string and returns an optional dateTime.
        register("last-modified", 1, template -> template.populate(
                        LastModified::new, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, 8)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // The one-argument form takes only the sequence. The two-argument form adds a predicate
        // whose empty-argument value is null, where most predicate arguments here use EMPTY.
        register("leading", 1, template -> template.populate(
                        Leading::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY));

        register("leading", 2, template -> template.populate(
                        Leading::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, predicate, StaticProperty.EXACTLY_ONE, null));


        // Zero-argument line-number, like column-number, is served by ContextItemAccessorFunction;
        // the one-argument form uses LineNumber.
        register("line-number", 0, template -> template.populate(
                        ContextItemAccessorFunction::new, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE,
                        516));

        register("line-number", 1, template -> template.populate(
                        LineNumber::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // Mirrors the two highest registrations with the same implementing class and the same
        // orderKey type.
        register("lowest", 1, template -> template.populate(
                        HighestOrLowest::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY));

        register("lowest", 2, template -> template.populate(
                        HighestOrLowest::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, orderKey, StaticProperty.EXACTLY_ONE, null));

        // Function type taking any sequence and returning one boolean. Only the three-argument
        // map-search uses it.
        FunctionItemType tester = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.SINGLE_BOOLEAN);

        // Both map-search forms take any items and an atomic key, with raw integer cardinalities,
        // and return zero or more maps.
        register("map-search", 2, template -> template.populate(
                        MapSearch::new, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null));

        register("map-search", 3, template -> template.populate(
                        MapSearch::new, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null)
                .arg(2, tester, 16793600, null));

        // Takes an optional QName and always returns one integer.
        register("message-count", 1, template -> template.populate(
                        MessageCount::new, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE,
                        8704)
                .arg(0, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // Builds a parentless namespace node from a prefix string and a URI string; see
        // NamespaceNodeFn for the checks.
        register("namespace-node", 2, template -> template.populate(
                        NamespaceNodeFn::new, NodeKindTest.NAMESPACE, StaticProperty.EXACTLY_ONE,
                        8704)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Union type letting new-attribute and new-element accept their name as either a string or
        // a QName.
        LocalUnionType stringOrQName = new LocalUnionType(BuiltInAtomicType.STRING, BuiltInAtomicType.QNAME);
        // new-attribute and the five new-* constructors below return exactly one node of the
        // matching kind and share the same flag value.
        register("new-attribute", 2, template -> template.populate(
                        NewAttribute::new, NodeKindTest.ATTRIBUTE, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, stringOrQName, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // The comment text may be empty.
        register("new-comment", 1, template -> template.populate(
                        NewComment::new, NodeKindTest.COMMENT, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // Accepts any content sequence for the new document.
        register("new-document", 1, template -> template.populate(
                        NewDocument::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // The name is a string or QName, and the content may be any sequence.
        register("new-element", 2, template -> template.populate(
                        NewElement::new, NodeKindTest.ELEMENT, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, stringOrQName, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Two required strings, prefix and URI, like namespace-node.
        register("new-namespace", 2, template -> template.populate(
                        NewNamespace::new, NodeKindTest.NAMESPACE, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // The processing-instruction content argument allows a sequence of strings.
        register("new-processing-instruction", 2, template -> template.populate(
                        NewProcessingInstruction::new, NodeKindTest.PROCESSING_INSTRUCTION, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // The text content may be empty.
        register("new-text", 1, template -> template.populate(
                        NewText::new, NodeKindTest.TEXT, StaticProperty.EXACTLY_ONE,
                        74240)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // Turns any external object into a map from string keys to arbitrary sequences.
        register("object-map", 1, template -> template.populate(
                        ObjectMap::new, new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE),
                        StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyExternalObjectType.THE_INSTANCE, StaticProperty.EXACTLY_ONE, null));

        // Both octets-to-* functions pass their integer sequence to toByteArray, which requires
        // each value to lie between 0 and 255.
        register("octets-to-base64Binary", 1, template -> template.populate(
                        OctetsToBase64Binary::new, BuiltInAtomicType.BASE64_BINARY, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Hex counterpart of octets-to-base64Binary; it rejects the same out-of-range integers.
        register("octets-to-hexBinary", 1, template -> template.populate(
                        OctetsToHexBinary::new, BuiltInAtomicType.HEX_BINARY, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null));


        // Parses an optional string into exactly one document node.
        register("parse", 1, template -> template.populate(
                        Parse::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        66048)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        // The options map argument takes its option details from Doc_2.makeOptionsParameter.
        register("parse", 2, template -> template.populate(
                        Parse::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        66048)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, EMPTY)
                .setOptionDetails(Doc_2.makeOptionsParameter()));


        // The result is declared as any atomic type because ParseDateTime picks the concrete
        // date/time type from the fields the pattern yields.
        register("parse-dateTime", 2, template -> template.populate(
                        ParseDateTime::new, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, EMPTY));

        // Same signature shapes as the two parse forms, including the Doc_2 option details for the
        // map argument.
        register("parse-html", 1, template -> template.populate(
                        ParseHtml::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        66048)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        register("parse-html", 2, template -> template.populate(
                        ParseHtml::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        66048)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, EMPTY)
                .setOptionDetails(Doc_2.makeOptionsParameter()));


        // Returns a document node from a required string, an optional string and an optional item.
        register("parse-XPath", 3, template -> template.populate(
                        ParseXPath::new, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE,
                        512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        // Takes a function item and returns an optional map; with-pedigree returns a function
        // item.
        register("pedigree", 1, template -> template.populate(
                        PedigreeFn::new, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        // Takes no arguments and returns the current stack description as one string built by
        // PrintStack.
        register("print-stack", 0, template -> template.populate(
                PrintStack::new, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 516));

        // The three query forms take an optional compiled XQueryExpression, then optionally an
        // item, and then optionally any number of nodes.
        register("query", 1, template -> template.populate(
                        QueryFn::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE,
                        516)
                .arg(0, JavaExternalObjectType.of(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));

        register("query", 2, template -> template.populate(
                        QueryFn::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE,
                        512)
                .arg(0, JavaExternalObjectType.of(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        register("query", 3, template -> template.populate(
                        QueryFn::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE,
                        512)
                .arg(0, JavaExternalObjectType.of(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));


        // Reads a resource named by a string into one base64Binary value.
        register("read-binary-resource", 1, template -> template.populate(
                        ReadBinaryResource::new, BuiltInAtomicType.BASE64_BINARY, StaticProperty.EXACTLY_ONE,
                        512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // Function type mapping one string to one string, used as the replacement argument of
        // replace-with.
        FunctionItemType stringReplacer = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_STRING}, SequenceType.SINGLE_STRING);
        // A string input, a required second string and a replacer function; an empty input is
        // given the empty string instead of EMPTY.
        register("replace-with", 3, template -> template.populate(
                        ReplaceWith::new, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, StringValue.EMPTY_STRING)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, stringReplacer, StaticProperty.EXACTLY_ONE, null));

        // Same as the three-argument form plus a fourth required string.
        register("replace-with", 4, template -> template.populate(
                        ReplaceWith::new, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, StringValue.EMPTY_STRING)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, stringReplacer, StaticProperty.EXACTLY_ONE, null)
                .arg(3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));


        // Takes a map, a string and one item, and returns one boolean; the four-argument form adds
        // a sequence of any items.
        register("send-mail", 3, template -> template.populate(
                        SendMail::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, MapType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        register("send-mail", 4, template -> template.populate(
                        SendMail::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, MapType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));


        // Serializes one node, with a second argument that may be any single item.
        register("serialize", 2, template -> template.populate(
                        Serialize::new, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        // Takes any sequence and a sequence of integers.
        register("slice", 2, template -> template.populate(
                        SaxonSlice::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null));


        // Both string-to-* binary functions take an optional string and a required encoding name,
        // and return empty for empty input.
        register("string-to-hexBinary", 2, template -> template.populate(
                        StringToHexBinaryFn::new, BuiltInAtomicType.HEX_BINARY, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        register("string-to-base64Binary", 2, template -> template.populate(
                        StringToBase64BinaryFn::new, BuiltInAtomicType.BASE64_BINARY, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));


        // Expands one string into the integer values of its UTF-8 octets.
        register("string-to-utf8", 1, template -> template.populate(
                        StringToUTF8::new, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));

        // With no argument, SystemId reads the context item; with one argument, it reads the
        // supplied node or returns empty.
        register("system-id", 0, template -> template.populate(
                        SystemId::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 516));

        register("system-id", 1, template -> template.populate(
                        SystemId::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY));


        // Returns one dateTimeStamp value.
        register("timestamp", 0, template -> template.populate(
                        TimestampFn::new, BuiltInAtomicType.DATE_TIME_STAMP, StaticProperty.EXACTLY_ONE,
                        8704));

        // Runs a compiled stylesheet, as produced by compile-stylesheet, against a node; the
        // three-argument form adds any sequence as a third argument.
        register("transform", 2, template -> template.populate(
                        TransformFn::new, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, JavaExternalObjectType.of(PreparedStylesheet.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null));

        register("transform", 3, template -> template.populate(
                        TransformFn::new, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, JavaExternalObjectType.of(PreparedStylesheet.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null));

        // Map type keyed by QName with arbitrary sequence values; it is the declared result of
        // tunnel-params and matches what TunnelParamsFn builds.
        MapType parameterMapType = new MapType(BuiltInAtomicType.QNAME, SequenceType.ANY_SEQUENCE);
        register("tunnel-params", 0, template -> template.populate(
                        TunnelParamsFn::new, parameterMapType, StaticProperty.EXACTLY_ONE,
                        512));

        // Takes at most one item of any kind and returns at most one QName.
        register("type-annotation", 1, template -> template.populate(
                        TypeAnnotationFn::new, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null));

        register("unescape-NCName", 1, template -> template.populate(
                        UnescapeNCName::new, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.NCNAME, StaticProperty.EXACTLY_ONE, EMPTY));

        // Its empty-argument value is EmptySequence.getInstance() rather than EMPTY.
        register("unindexed", 1, template -> template.populate(
                        Unindexed::new, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE,
                        131072)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EmptySequence.getInstance()));

        // Requires one document node and returns a sequence of entity name strings.
        register("unparsed-entities", 1, template -> template.populate(
                        UnparsedEntities::new, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE,
                        131072)
                .arg(0, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, null));

        // Takes one integer code point and returns whether the configuration accepts it as a
        // character.
        register("valid-character", 1, template -> template.populate(
                        ValidCharacter::new, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, null));

        register("with-pedigree", 1, template -> template.populate(
                        WithPedigree::new, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, null));

        // The result type is taken from XQueryFn.functionType.
        register("xquery", 1, template -> template.populate(
                        XQueryFn::new, XQueryFn.functionType, StaticProperty.EXACTLY_ONE, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null));
    }

    /**
     * Shifts a dateTime into the offset that a named civil time zone has at that moment.
     */
    public static class AdjustToCivilTime extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The first argument is declared zero-or-one, so head() is either null or a
            // DateTimeValue.
            DateTimeValue dt = (DateTimeValue)arguments[0].head();
            if (dt == null) {
                return EmptySequence.getInstance();
            }
            // A dateTime without a timezone is first given the context's implicit timezone, so the
            // zone lookup has a definite instant to work from.
            if (!dt.hasTimezone()) {
                dt = dt.adjustTimezone(context.getImplicitTimezone());
            }
            // The lookup yields seconds, but adjustTimezone takes minutes. For example, 3600
            // seconds becomes 60 minutes, so 12:00Z is returned as the same instant, 13:00+01:00;
            // integer division drops any leftover seconds.
            int seconds = NamedTimeZone.civilTimeOffsetInSeconds(dt, arguments[1].head().getStringValue());
            return dt.adjustTimezone(seconds / 60);
        }
    }

    /**
     * Converts a base64Binary value into one unsignedByte-typed integer per byte.
     */
    public static class Base64BinaryToOctets extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The argument is declared exactly one, so no empty check is made here.
            Base64BinaryValue in = (Base64BinaryValue) arguments[0].head();
            byte[] bytes = in.getBinaryValue();
            Item[] array = new Item[bytes.length];
            for (int i = 0; i < array.length; i++) {
                // Masking with 0xff turns Java's signed byte into the range 0 to 255; a byte
                // holding -1 (0xFF) becomes 255, not -1.
                array[i] = Int64Value.makeDerived(0xff & bytes[i], BuiltInAtomicType.UNSIGNED_BYTE);
            }
            // Items keep the byte order of the input; a zero-length binary value gives an empty
            // sequence.
            return new SequenceExtent.Of<Item>(array);
        }
    }

    /**
     * Decodes base64Binary content into a string using a named character encoding.
     */
    public static class Base64BinaryToString extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                // An empty first argument returns empty before the encoding argument is read.
                Base64BinaryValue in = (Base64BinaryValue) arguments[0].head();
                if (in == null) {
                    return EmptySequence.getInstance();
                }
                byte[] bytes = in.getBinaryValue();
                String encoding = arguments[1].head().getStringValue();
                return decodeString(context, bytes, normalizeEncodingName(encoding));
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }

    }

    public static class ColumnNumber extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node = (NodeInfo) arguments[0].head();
            // The argument is declared zero-or-one, and an empty argument gives an empty result.
            if (node == null) {
                return EmptySequence.getInstance();
            }
            // Returns whatever column number the node reports, with no further checks.
            return Int64Value.makeIntegerValue(node.getColumnNumber());
        }
    }

    /**
     * Hands the caller the live evaluation context as an external object.
     */
    public static class ContextFn extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The explicit class argument makes the wrapper's declared type XPathContext, matching
            // the registered result type.
            return new ObjectValue<>(context, XPathContext.class);
        }
    }

    /**
     * Wraps the controller of the current evaluation as an external object of type Controller.
     */
    public static class ControllerFn extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            return new ObjectValue<>(context.getController(), Controller.class);
        }
    }

    /**
     * Wraps the configuration object as an external object of type Configuration.
     */
    public static class ConfigurationFn extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            return new ObjectValue<>(context.getConfiguration(), Configuration.class);
        }
    }

    /**
     * Reports the name of the mode currently in force as a QName.
     */
    public static class CurrentModeName extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // A null mode means no mode is current, for example outside template processing, and
            // gives an empty result.
            Component.M mode = context.getCurrentMode();
            if (mode == null) {
                return EmptySequence.getInstance();
            }
            StructuredQName name = mode.getActor().getModeName();
            // The unnamed mode is reported as empty rather than as its internal name, so callers
            // see a QName only for explicitly named modes.
            if (name == null || name.equals(Mode.UNNAMED_MODE_NAME)) {
                return EmptySequence.getInstance();
            } else {
                return new QNameValue(name, BuiltInAtomicType.QNAME);
            }
        }
    }

    /**
     * Removes a document from the controller's document pool and returns the same document node.
     */
    public static class DiscardDocument extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public synchronized Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The method is synchronized on the function object, so concurrent calls through the
            // same instance run one at a time.
            NodeInfo doc = (NodeInfo) arguments[0].head();
            if (doc == null) {
                return EmptySequence.getInstance();
            }
            Controller c = context.getController();
            // The URI is read while the document is still in the pool; a null URI skips the
            // output-destination step but still discards the tree.
            String uri = c.getDocumentPool().getDocumentURI(doc);
            // The output-destination step applies only when the controller is an XsltController;
            // any other controller just has the document discarded.
            if (uri != null && c instanceof XsltController) {
                ((XsltController) c).removeUnavailableOutputDestination(new DocumentKey(uri));
            }
            // The whole tree that owns the node is discarded, not just the node.
            c.getDocumentPool().discard(doc.getTreeInfo());
            return doc;
        }
    }

    /**
     * Same result as ContextFn, but the ObjectValue is built without naming the wrapped class.
     */
    public static class GetContext extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            return new ObjectValue<>(context);
        }
    }

    /**
     * Extracts one pseudo-attribute from the string value of the context item, normally a
     * processing instruction.
     */
    public static class GetPseudoAttribute extends SystemFunction {

        /**
         * Evaluate in a general context (not streaming or tracing)
         *
         * @param context   the dynamic context for evaluation
         * @param arguments the values of the arguments (as Sequences).
         * @return the result of the evaluation
         * @throws XPathException if a dynamic error occurs.
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Only a missing context item is rejected; any other item is used through its string
            // value.
            Item pi = context.getContextItem();
            if (pi == null) {
                throw new XPathException("The context item for saxon:get-pseudo-attribute() is not set")
                        .withXPathContext(context);
            }
            // For a context string value of href="a.css" type="text/css" and a name argument of
            // type, the parser yields text/css.
            String value = ProcInstParser.getPseudoAttribute(pi.getStringValue(),
                    arguments[0].head().getStringValue());
            // A pseudo-attribute the parser cannot find gives an empty sequence, not an empty
            // string.
            return value == null ? EmptySequence.getInstance() : new StringValue(value);
        }
    }

    /**
     * Tests whether two node sequences hold the same nodes in the same order.
     */
    public static class HasSameNodes extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            SequenceIterator e1 = arguments[0].iterate();
            SequenceIterator e2 = arguments[1].iterate();
            // A null iterator is treated as an empty sequence, so the loop below never
            // dereferences null.
            if (e1 == null) {
                e1 = EmptyIterator.getInstance();
            }
            if (e2 == null) {
                e2 = EmptyIterator.getInstance();
            }
            // Walks both sequences in lockstep. The first position where either side runs out
            // decides the result: true only if both ran out together. So (a,b) against (a,b) is
            // true, (a,b) against (a) is false, and two empty sequences are true.
            while (true) {
                NodeInfo n1 = (NodeInfo) e1.next();
                NodeInfo n2 = (NodeInfo) e2.next();
                if (n1 == null || n2 == null) {
                    return BooleanValue.get(n1 == n2);
                }
                // Nodes are compared with equals, so the same nodes in a different order still
                // give false.
                if (!n1.equals(n2)) {
                    return BooleanValue.FALSE;
                }
            }
        }

    }

    /**
     * Hex counterpart of Base64BinaryToOctets, producing one unsignedByte integer per byte.
     */
    public static class HexBinaryToOctets extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            HexBinaryValue in = (HexBinaryValue) arguments[0].head();
            byte[] bytes = in.getBinaryValue();
            Item[] array = new Item[bytes.length];
            for (int i = 0; i < array.length; i++) {
                // Same 0xff masking as for base64; byte 0x80 (-128 in Java) becomes 128.
                array[i] = Int64Value.makeDerived(0xff & bytes[i], BuiltInAtomicType.UNSIGNED_BYTE);
            }
            return new SequenceExtent.Of<Item>(array);
        }
    }

    /**
     * Hex counterpart of Base64BinaryToString, sharing decodeString.
     */
    public static class HexBinaryToString extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                // As in the base64 form, an empty binary argument returns empty before the
                // encoding name is read.
                HexBinaryValue in = (HexBinaryValue) arguments[0].head();
                if (in == null) {
                    return EmptySequence.getInstance();
                }
                byte[] bytes = in.getBinaryValue();
                String encoding = arguments[1].head().getStringValue();
                return decodeString(context, bytes, normalizeEncodingName(encoding));
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * Returns its argument unchanged, so the encoding name reaches the Java charset lookup exactly
     * as supplied.
     */
    private static String normalizeEncodingName(String encoding) {
        return encoding;
    }

    /**
     * Decodes bytes through an InputStreamReader in the given encoding, then checks the result
     * against the configuration's character rules.
     */
    private static StringValue decodeString(XPathContext context, byte[] bytes, String encoding) throws IOException, XPathException {
        encoding = normalizeEncodingName(encoding);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        InputStreamReader reader = new InputStreamReader(stream, encoding);
        // The char buffer has one slot per input byte. For UTF-8 input C3 A9, the single read
        // stores one char, é, and used is 1.
        char[] array = new char[bytes.length];
        int used = reader.read(array, 0, array.length);
        // Only the chars the read actually filled, 0 to used, are checked; an illegal character
        // stops the call with XTDE1180.
        checkBytes(array, 0, used, context.getConfiguration().getValidCharacterChecker());
        return new StringValue(new String(array, 0, used));
    }

    /**
     * Answers whether a dateTime falls in summer time in a named zone.
     */
    public static class InSummerTime extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The dateTime argument is declared exactly one, so head() is used directly.
            DateTimeValue dt = (DateTimeValue)arguments[0].head();
            // As in AdjustToCivilTime, a timezone-less value takes the implicit timezone so it
            // denotes a single instant.
            if (!dt.hasTimezone()) {
                dt = dt.adjustTimezone(context.getImplicitTimezone());
            }
            Optional<Boolean> b = NamedTimeZone.inSummerTime(dt, arguments[1].head().getStringValue());
            // The lookup can give no answer; that is returned as an empty sequence rather than
            // false.
            if (b.isPresent()) {
                return BooleanValue.get(b.get());
            } else {
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * Reports whether an attribute node came from a default value rather than from the source
     * text.
     */
    public static class IsDefaulted extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node = (NodeInfo)arguments[0].head();
            // The instanceof test makes every non-tiny-tree node and every non-attribute node
            // answer false instead of failing.
            boolean result = node instanceof TinyAttributeImpl && ((TinyAttributeImpl) node).isDefaultedAttribute();
            return BooleanValue.get(result);
        }

    }

    /**
     * Mirrors ColumnNumber, but reads the node's line number.
     */
    public static class LineNumber extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node = (NodeInfo) arguments[0].head();
            if (node == null) {
                return EmptySequence.getInstance();
            }
            // The line number is returned as the node reports it.
            return Int64Value.makeIntegerValue(node.getLineNumber());
        }
    }


    /**
     * Builds a standalone namespace node from a prefix and a URI.
     */
    public static class NamespaceNodeFn extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String prefix0 = arguments[0].head().getStringValue();
            UnicodeString uri0 = arguments[1].head().getUnicodeStringValue();
            // An empty prefix is allowed and stands for the default namespace; a non-empty prefix
            // must be an NCName, so a prefix such as 1a fails because it starts with a digit.
            if (!prefix0.isEmpty() && !NameChecker.isValidNCName(StringTool.codePoints(prefix0))) {
                throw new XPathException("Namespace prefix " + Err.wrap(prefix0) + " is not a valid NCName");
            }
            // The URI must be non-empty, even when the prefix is empty.
            if (uri0.isEmpty()) {
                throw new XPathException("URI of namespace node must not be empty");
            }
            // An Orphan is a node without a parent. Here its kind is set to namespace, its name to
            // the prefix in no namespace, and its string value to the URI.
            Orphan node = new Orphan(context.getConfiguration());
            node.setNodeKind(Type.NAMESPACE);
            node.setNodeName(new NoNamespaceName(prefix0));
            node.setStringValue(uri0);
            return node;

        }
    }


    public static class OctetsToBase64Binary extends SystemFunction {

        /**
         * Evaluate the expression
         * @param context        the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Byte conversion and range checking happen in toByteArray; the resulting array is
            // wrapped as base64Binary.
            byte[] bytes = VendorFunctionSetPE.toByteArray(arguments[0]);
            return new Base64BinaryValue(bytes);
        }
    }

    public static class OctetsToHexBinary extends SystemFunction {

        /**
         * Evaluate the expression
         *
         * @param context     the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Same conversion as OctetsToBase64Binary, wrapped as hexBinary.
            byte[] bytes = VendorFunctionSetPE.toByteArray(arguments[0]);
            return new HexBinaryValue(bytes);
        }
    }


    /**
     * Converts a sequence of integers into a byte array, one byte per item.
     */
    private static byte[] toByteArray(Sequence arg) throws XPathException {
        // Materializing gives a known length and random access by index; an empty sequence yields
        // a zero-length array.
        GroundedValue input = arg.materialize();
        byte[] octets = new byte[input.getLength()];
        for (int i = 0; i < octets.length; i++) {
            long l = ((IntegerValue) input.itemAt(i)).longValue();
            // Values outside 0 to 255, such as -1 or 256, raise SXJX0001 before any narrowing
            // cast.
            if (l < 0 || l > 255) {
                throw new XPathException("Integers in input sequence must be in range 0-255", "SXJX0001");
            }
            // The cast keeps the low 8 bits: 200 is stored as Java byte -56 (0xC8), which binary
            // values read back as 200.
            octets[i] = (byte) l;
        }
        return octets;
    }


    /**
     * Parses a string against a java.time pattern and returns the most specific XSD date/time type
     * that the parsed fields support.
     */
    public static class ParseDateTime extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StringValue input = (StringValue)arguments[0].head();
            // An empty input returns empty before the pattern is compiled, so a bad pattern is not
            // reported in that case.
            if (input == null) {
                return EmptySequence.getInstance();
            }
            StringValue format = (StringValue) arguments[1].head();
            DateTimeFormatter formatter;
            try {
                // Matching ignores case, so a pattern with MMM accepts jan and JAN alike; the
                // SMART resolver lets java.time resolve the parsed fields, for instance
                // year-of-era to year when no era is given.
                formatter =
                        new DateTimeFormatterBuilder()
                                .parseCaseInsensitive()
                                .appendPattern(format.getStringValue())
                                .toFormatter()
                                .withResolverStyle(ResolverStyle.SMART);
            } catch (IllegalArgumentException e) {
                // Pattern syntax errors from java.time arrive as IllegalArgumentException and are
                // reported with the offending pattern.
                throw new XPathException("Invalid date/time pattern " +
                        format.getUnicodeStringValue() + ": " + e.getMessage());
            }
            TemporalAccessor ta;
            try {
                ta = formatter.parse(input.getStringValue());
            } catch (DateTimeParseException e) {
                // Input that does not match the pattern is reported with both the input and the
                // pattern.
                throw new XPathException("Supplied date/time value " + input.getUnicodeStringValue() +
                        " cannot be parsed using pattern " +
                        format.getUnicodeStringValue() +
                        ": " + e.getMessage());
            }
            // Each flag records whether the parsed result exposes that field; the branches below
            // use these flags, not the pattern text, to choose the result type.
            boolean hasYear = ta.isSupported(ChronoField.YEAR);
            boolean hasMonth = ta.isSupported(ChronoField.MONTH_OF_YEAR);
            boolean hasDay = ta.isSupported(ChronoField.DAY_OF_MONTH);
            boolean hasHour = ta.isSupported(ChronoField.HOUR_OF_DAY);
            boolean hasMinute = ta.isSupported(ChronoField.MINUTE_OF_HOUR);
            boolean hasSecond = ta.isSupported(ChronoField.SECOND_OF_MINUTE);
            boolean hasNano = ta.isSupported(ChronoField.NANO_OF_SECOND);
            boolean hasTZ = ta.isSupported(ChronoField.OFFSET_SECONDS);
            // The offset is converted from seconds to minutes, so +05:30, which is 19800 seconds,
            // becomes 330. When no offset was parsed, Integer.MIN_VALUE is passed as the timezone.
            int tz = hasTZ ? ta.get(ChronoField.OFFSET_SECONDS) / 60 : Integer.MIN_VALUE;
            int year = hasYear ? ta.get(ChronoField.YEAR) : 0;
            // Fields that were not parsed default to zero. Month, day, hour, minute and second all
            // fit in a byte.
            byte month = (byte) (hasMonth ? ta.get(ChronoField.MONTH_OF_YEAR) : 0);
            byte day = (byte) (hasDay ? ta.get(ChronoField.DAY_OF_MONTH) : 0);
            byte hour = (byte) (hasHour ? ta.get(ChronoField.HOUR_OF_DAY) : 0);
            byte minute = (byte) (hasMinute ? ta.get(ChronoField.MINUTE_OF_HOUR) : 0);
            byte second = (byte) (hasSecond ? ta.get(ChronoField.SECOND_OF_MINUTE) : 0);
            int nano = hasNano ? ta.get(ChronoField.NANO_OF_SECOND) : 0;

            // The checks run from richest to poorest. yyyy-MM-dd HH:mm gives a dateTime,
            // yyyy-MM-dd gives a date, and a date with an hour but no minute also gives a date,
            // with the hour ignored.
            if (hasYear && hasMonth && hasDay) {
                if (hasHour && hasMinute) {
                    return new DateTimeValue(
                            year, month, day, hour, minute, second, nano, tz);
                } else {
                    return new DateValue(year, month, day, tz, false);
                }
            } else if (hasHour && hasMinute) {
                return new TimeValue(hour, minute, second, nano, tz, BuiltInAtomicType.TIME);
            } else if (hasYear && hasMonth) {
                return new GYearMonthValue(year, month, tz, false);
            } else if (hasYear) {
                return new GYearValue(year, tz, false);
            } else if (hasMonth && hasDay) {
                return new GMonthDayValue(month, day, tz);
            } else if (hasMonth) {
                return new GMonthValue(month, tz);
            } else if (hasDay) {
                return new GDayValue(day, tz);
            } else {
                // If none of the date or time fields was parsed, the result is empty.
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * Captures the current stack description as a string instead of writing it to a log.
     */
    public static class PrintStack extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The 1000-byte size is only the buffer's starting capacity; it grows as the logger
            // writes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            StandardLogger logger = new StandardLogger();
            // Routing the logger to an in-memory PrintStream lets logStackTrace write into the
            // buffer.
            logger.setPrintStream(new PrintStream(baos));
            new StandardDiagnostics().logStackTrace(context, logger, 2);
            // The buffer is decoded with the platform default charset. Carriage returns are
            // removed, so lines end with a single line feed on every platform.
            return new StringValue(baos.toString().replace("\r", ""));
        }
    }


    /**
     * Encodes a string to bytes in a named character encoding and wraps them as base64Binary.
     */
    public static class StringToBase64BinaryFn extends SystemFunction {

        /**
         * Evaluate the expression
         * @param context        the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                StringValue s = (StringValue) arguments[0].head();
                if (s == null) {
                    return EmptySequence.getInstance();
                }
                StringValue encoding = (StringValue) arguments[1].head();
                // In UTF-8, é becomes bytes C3 A9, which display in base64 as w6k=. An unknown
                // encoding name raises UnsupportedEncodingException, an IOException, which the
                // catch below rethrows.
                byte[] bytes = s.getStringValue().getBytes(encoding.getStringValue());
                return new Base64BinaryValue(bytes);
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * Same encoding step as StringToBase64BinaryFn, wrapped as hexBinary.
     */
    public static class StringToHexBinaryFn extends SystemFunction {

        /**
         * Evaluate the expression
         * @param context        the dynamic evaluation context
         * @param arguments   the values of the arguments, supplied as Sequences
         */


        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                StringValue s = (StringValue)arguments[0].head();
                if (s == null) {
                    return EmptySequence.getInstance();
                }
                StringValue encoding = (StringValue) arguments[1].head();
                // é in UTF-8 gives bytes C3 A9, displayed in hex as C3A9.
                byte[] bytes = s.getStringValue().getBytes(encoding.getStringValue());
                return new HexBinaryValue(bytes);
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * Converts a string into the integer values of its UTF-8 octets.
     */
    public static class StringToUTF8 extends SystemFunction {

        /**
         * Evaluate in a general context (not streaming or tracing)
         *
         * @param context   the dynamic context for evaluation
         * @param arguments the values of the arguments (as Sequences).
         * @return the result of the evaluation
         * @throws XPathException if a dynamic error occurs.
         */

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String s = arguments[0].head().getStringValue();
            // The starting capacity of twice the char count is only a sizing guess; the list grows
            // as needed.
            ArrayList<IntegerValue> list = new ArrayList<>(s.length() * 2);
            // The scratch array holds up to four octets, the longest UTF-8 sequence for one
            // character, and is reused for every char.
            byte[] octets = new byte[4];
            for (int i=0; i<s.length();i++) {
                // The following char is passed as well, so a high surrogate can be encoded
                // together with its low surrogate; at the last position 0 is passed. The return
                // value is the number of octets written into octets.
                int used = UTF8CharacterSet.getUTF8Encoding(
                        s.charAt(i),
                        i+1 < s.length() ? s.charAt(i + 1) : 0,
                        octets);
                for (int j=0; j<used; j++) {
                    // Masking yields 0 to 255, so A gives 65 and é gives 195 then 169.
                    list.add(new Int64Value(0xff & octets[j]));
                }
            }
            return SequenceExtent.makeSequenceExtent(list);
        }
    }

    /**
     * Returns the system identifier of a node, taken either from the context item or from the
     * argument.
     */
    public static class SystemId extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node;
            // The zero-argument registration reaches this branch; a missing or non-node context
            // item raises XPDY0002.
            if (arguments.length == 0) {
                Item item = context.getContextItem();
                if (!(item instanceof NodeInfo)) {
                    throw new XPathException("Context item for saxon:system-id is not a node", "XPDY0002");
                }
                node = (NodeInfo)item;
            } else {
                node = (NodeInfo)arguments[0].head();
                // In the one-argument form, an empty argument gives an empty result rather than an
                // error.
                if (node == null) {
                    return EmptySequence.getInstance();
                }
            }
            return new StringValue(node.getSystemId());
        }
    }

    /**
     * Returns the tunnel parameters in scope as a map from parameter QName to value.
     */
    public static class TunnelParamsFn extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            ParameterSet params = context.getTunnelParameters();
            // Values are materialized before they are read, so the map holds grounded sequences.
            params.materializeValues();
            StructuredQName[] names = params.getParameterNames();
            HashTrieMap map = new HashTrieMap();
            // names and getValue share the same index, so entry i pairs the i-th name with the
            // i-th value; initialPut fills the newly created map one entry at a time.
            for (int i = 0; i < params.size(); i++) {
                map.initialPut(new QNameValue(names[i], BuiltInAtomicType.QNAME), params.getValue(i).materialize());
            }
            return map;
        }
    }


    /**
     * Returns the QName of the type of a single item.
     */
    public static class TypeAnnotationFn extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Item item = arguments[0].head();
            if (item == null) {
                return EmptySequence.getInstance();
            } else if (item instanceof NodeInfo) {
                NodeInfo node = (NodeInfo)item;
                // For a node, the result is its schema type annotation; a null annotation gives
                // empty.
                SchemaType type = node.getSchemaType();
                if (type == null) {
                    return EmptySequence.getInstance();
                } else {
                    return new QNameValue(type.getStructuredQName(), BuiltInAtomicType.QNAME);
                }
            } else if (item instanceof AtomicValue) {
                // For an atomic value, the result is the name of its own item type; for example,
                // the integer 3 gives xs:integer.
                AtomicType type = ((AtomicValue) item).getItemType();
                return new QNameValue(type.getStructuredQName(), BuiltInAtomicType.QNAME);
            } else if (item.getGenre() == Genre.EXTERNAL) {
                return new QNameValue(
                        JavaExternalObjectType.classNameToQName(((AnyExternalObject) item).getWrappedObject().getClass().getName()),
                        BuiltInAtomicType.QNAME);
            } else {
                // Any other item, such as a map, array or function, gives an empty result.
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * Lists the names of the unparsed entities declared for a document.
     */
    public static class UnparsedEntities extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The argument is declared as exactly one document node. Names are read from its tree
            // and returned in the iterator's order; a document with none gives an empty sequence.
            Iterator<String> names = ((NodeInfo) arguments[0].head()).getTreeInfo().getUnparsedEntityNames();
            List<StringValue> result = new ArrayList<>();
            while (names.hasNext()) {
                result.add(new StringValue(names.next()));
            }
            return SequenceExtent.makeSequenceExtent(result);
        }
    }

    /**
     * Tests whether an integer is a character code that the configuration accepts.
     */
    public static class ValidCharacter extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            long charCode = ((IntegerValue)arguments[0].head()).longValue();
            // The range test runs before the narrowing cast. Without it, a large long such as
            // 4294967361 would wrap to 65 and could pass as A; zero and negatives give false.
            boolean valid = charCode > 0 && charCode < 1114111 && context.getConfiguration().getValidCharacterChecker().test((int) charCode);
            return BooleanValue.get(valid);
        }
    }


    /**
     * Check the characters obtained by decoding a byte sequence, to ensure that they do not
     * include characters that are not allowed in XML.
     *
     * @param cc    the array of characters to be checked
     * @param start the start position in the array where checking is to start
     * @param end   the end position (first position not to be checked)
     * @param checker a test of whether certain codepoints are valid
     * @throws net.sf.saxon.trans.XPathException if any invalid characters are found
     */

    private static void checkBytes(char[] cc, int start, int end, IntPredicateProxy checker )
            throws XPathException {
        // The chars are turned into code points first, so a surrogate pair is tested as one
        // character. A result of -1 means every character passed.
        int ch32 = UTF16CharacterSet.firstInvalidChar(
                StringTool.codePoints(new String(cc, start, end - start)), checker);
        if (ch32 != -1) {
            // The offending code point is reported in hex, so a rejected code point 11 appears as
            // b; the error code is XTDE1180.
            throw new XPathException("The byte sequence contains a character not allowed by XML (hex " +
                                             Integer.toHexString(ch32) + ')').withErrorCode("XTDE1180");
        }
    }

}
