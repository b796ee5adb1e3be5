/*
 * Implements the EXPath binary functions (bitwise logic, slicing, padding, searching, string
 * encoding and numeric packing over xs:base64Binary) as a Saxon built-in function set that exists
 * only as one shared instance. The constructor runs init, which registers each function name and
 * arity against a nested SystemFunction subclass, its result type and its argument types. When
 * Saxon calls a function, the subclass reads the evaluated argument sequences and checks ranges
 * through the shared static helpers, which raise errors in the bin namespace. Several arities of
 * one name share a single class, which tells them apart by arguments.length and fills in defaults
 * for the missing trailing arguments.
 */
package com.welromex.functions.extfn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.resource.BinaryResource;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntIterator;

/**
 * Implementation of the extension functions in the http://expath.org/ns/binary namespace
 */
public class EXPathBinaryFunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly during class initialisation, so init runs exactly once and every caller of
     * getInstance sees the same registry of function entries.
     */
    private static final EXPathBinaryFunctionSet THE_INSTANCE = new EXPathBinaryFunctionSet();

    /**
     * Function set version
     */
    public static final double VERSION = 1.0;

    /**
     * Get the singular instance of this function set
     * @return the singleton
     */

    public static EXPathBinaryFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Private constructor
     */
    private EXPathBinaryFunctionSet() {
        // Registration has to finish here, before the instance is handed out, because the set is
        // never populated anywhere else.
        init();
    }

    /**
     * Namespace of the functions defined in this class (prefix bin)
     */

    public static final NamespaceUri NAMESPACE = NamespaceUri.EXPATH_BINARY;

    /**
     * Conventional prefix for the namespace of this module
     */

    public static final String PREFIX = "bin";

    /**
     * The namespace to be used for reporting errors
     */

    public static final NamespaceUri ERROR_NAMESPACE = NamespaceUri.EXPATH_BINARY;

    /**
     * The preferred prefix to be used for reporting errors
     */

    public static final String ERROR_PREFIX = "bin";

    /**
     * Used by endianness whenever the octet-order argument is absent, so the shorter arities of
     * the pack and unpack functions put the most significant octet first.
     */
    private static final String defaultEndianness = "BE";

    /**
     * Each register call pairs a local name and arity with an implementing constructor, and
     * populate sets the result type and cardinality. Each following arg call sets one parameter's
     * type and cardinality, plus the value Saxon returns when that argument is empty. Registering
     * one class under several arities means its call method must treat a shorter arguments array
     * as "optional arguments omitted".
     */
    private void init() {
        // Both operands are optional. An empty operand yields an empty result through the
        // registered default, and BinaryAnd also returns empty itself when head() finds nothing.
        register("and", 2, (f) -> f.populate(BinaryAnd::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance()));

        // Takes a string of binary digits, one bit per character. An absent string gives an absent
        // binary.
        register("bin", 1, (f) -> f.populate(BinaryBin::new,
                        BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.STRING, OPT, EmptySequence.getInstance()));

        // The four decode-string arities add the encoding, then the offset, then the length,
        // always in that order. BinaryDecodeString supplies UTF-8, zero and "the rest of the data"
        // for whichever of these are missing.
        register("decode-string", 1, (f) -> f.populate(BinaryDecodeString::new,
                BuiltInAtomicType.STRING, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance()));

        register("decode-string", 2, (f) -> f.populate(BinaryDecodeString::new,
                BuiltInAtomicType.STRING, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        register("decode-string", 3, (f) -> f.populate(BinaryDecodeString::new,
                BuiltInAtomicType.STRING, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        register("decode-string", 4, (f) -> f.populate(BinaryDecodeString::new,
                BuiltInAtomicType.STRING, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(3, BuiltInAtomicType.INTEGER, ONE, null));

        // With one argument the string is encoded as UTF-8. The two-argument form names the
        // encoding explicitly.
        register("encode-string", 1, (f) -> f.populate(BinaryEncodeString::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.STRING, OPT, EmptySequence.getInstance()));

        register("encode-string", 2, (f) -> f.populate(BinaryEncodeString::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.STRING, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        // The offset and the search item are both required single values. Only the data being
        // searched may be empty.
        register("find", 3, (f) -> f.populate(BinaryFind::new,
                BuiltInAtomicType.INTEGER, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.BASE64_BINARY, ONE, null));

        // Accepts any number of integers (STAR) but always yields exactly one binary, so an empty
        // input sequence gives a zero-length binary rather than an empty result.
        register("from-octets", 1, (f) -> f.populate(BinaryFromOctets::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, STAR, null));

        // Takes hexadecimal digits, four bits per character, and builds octets the same way bin
        // does.
        register("hex", 1, (f) -> f.populate(BinaryHex::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.STRING, OPT, EmptySequence.getInstance()));

        // The inserted binary is optional. When it is absent, BinaryInsertBefore returns the
        // original value unchanged.
        register("insert-before", 3, (f) -> f.populate(BinaryInsertBefore::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.BASE64_BINARY, OPT, null));

        // Joins any number of binaries into exactly one. An empty sequence gives a zero-length
        // binary.
        register("join", 1, (f) -> f.populate(BinaryJoin::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, STAR, null));

        register("length", 1, (f) -> f.populate(BinaryLength::new,
                BuiltInAtomicType.INTEGER, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, EmptySequence.getInstance()));

        // Bitwise complement of a single optional binary.
        register("not", 1, (f) -> f.populate(BinaryNot::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY,  OPT, EmptySequence.getInstance()));

        // Takes octal digits, three bits per character.
        register("octal", 1, (f) -> f.populate(BinaryOctal::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.STRING, OPT, EmptySequence.getInstance()));

        // Bitwise inclusive OR; it follows the same empty and length rules as and.
        register("or", 2, (f) -> f.populate(BinaryOr::new,
                BuiltInAtomicType.BASE64_BINARY, OPT,  0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance()));

        // Without the order argument the double is packed big-endian through defaultEndianness.
        // The value is always packed into exactly eight octets.
        register("pack-double", 1, (f) -> f.populate(BinaryPackDouble::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.DOUBLE, ONE, null));

        register("pack-double", 2, (f) -> f.populate(BinaryPackDouble::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.DOUBLE, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        // Floats always pack into four octets. The one-argument form is big-endian.
        register("pack-float", 1, (f) -> f.populate(BinaryPackFloat::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.FLOAT, ONE, null));

        register("pack-float", 2, (f) -> f.populate(BinaryPackFloat::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.FLOAT, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null));

        // The arguments are the integer to pack, the exact number of octets to produce, and an
        // optional octet order.
        register("pack-integer", 2, (f) -> f.populate(BinaryPackInteger::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("pack-integer", 3, (f) -> f.populate(BinaryPackInteger::new,
                BuiltInAtomicType.BASE64_BINARY, ONE, 0)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.STRING, ONE, null));

        // The two-argument form pads with zero octets. The three-argument form supplies the
        // padding octet value, which must be in 0–255.
        register("pad-left", 2, (f) -> f.populate(BinaryPadLeft::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("pad-left", 3, (f) -> f.populate(BinaryPadLeft::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        register("pad-right", 2, (f) -> f.populate(BinaryPadRight::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("pad-right", 3, (f) -> f.populate(BinaryPadRight::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        // With two arguments the part runs from the start offset to the end of the data. The third
        // argument gives an explicit length.
        register("part", 2, (f) -> f.populate(BinaryPart ::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("part", 3, (f) -> f.populate(BinaryPart::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        // A positive bit count shifts toward the first octet and a negative one toward the last.
        // The result always keeps the input length.
        register("shift", 2, (f) -> f.populate(BinaryShift ::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        // Returns one unsigned-byte integer per octet, so a zero-length binary gives a zero-length
        // sequence.
        register("to-octets", 1, (f) -> f.populate(BinaryToOctets::new,
                BuiltInAtomicType.INTEGER, STAR, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null));

        // The offset is required, and eight octets are always read starting from it.
        register("unpack-double", 2, (f) -> f.populate(BinaryUnpackDouble::new,
                BuiltInAtomicType.DOUBLE, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("unpack-double", 3, (f) -> f.populate(BinaryUnpackDouble::new,
                BuiltInAtomicType.DOUBLE, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.STRING, ONE, null));

        // Reads four octets from the offset and reinterprets them as an IEEE single.
        register("unpack-float", 2, (f) -> f.populate(BinaryUnpackFloat::new,
                BuiltInAtomicType.FLOAT, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null));

        register("unpack-float", 3, (f) -> f.populate(BinaryUnpackFloat::new,
                BuiltInAtomicType.FLOAT, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.STRING, ONE, null));

        // The arguments are the offset and the octet count, and the three-argument form reads
        // big-endian. Negative values come back in two's complement.
        register("unpack-integer", 3, (f) -> f.populate(BinaryUnpackInteger::new,
                BuiltInAtomicType.INTEGER, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        register("unpack-integer", 4, (f) -> f.populate(BinaryUnpackInteger::new,
                BuiltInAtomicType.INTEGER, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(3, BuiltInAtomicType.STRING, ONE, null));

        // Same layout as unpack-integer, but the octets are always read as a non-negative value.
        register("unpack-unsigned-integer", 3, (f) -> f.populate(BinaryUnpackUnsignedInteger::new,
                BuiltInAtomicType.INTEGER, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null));

        register("unpack-unsigned-integer", 4, (f) -> f.populate(BinaryUnpackUnsignedInteger::new,
                BuiltInAtomicType.INTEGER, ONE, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(3, BuiltInAtomicType.STRING, ONE, null));

        // Takes no arguments and returns the module version as an xs:decimal.
        register("version", 0, (f) -> f.populate(BinaryVersion::new,
                BuiltInAtomicType.DECIMAL, ONE, 0));

        // Bitwise exclusive OR; it follows the same empty and length rules as and.
        register("xor", 2, (f) -> f.populate(BinaryXor::new,
                BuiltInAtomicType.BASE64_BINARY, OPT, 0)
                .arg(0, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance())
                .arg(1, BuiltInAtomicType.BASE64_BINARY, OPT, EmptySequence.getInstance()));
    }

    @Override
    public NamespaceUri getNamespace() {
        // This must be the same URI as NAMESPACE, which is the namespace the functions are
        // registered and looked up under.
        return NamespaceUri.EXPATH_BINARY;
    }

    @Override
    public String getConventionalPrefix() {
        return PREFIX;
    }

    /**
     * Implementation of bin:and()
     */
    public static class BinaryAnd extends SystemFunction {
        /**
         * head() yields null for an empty argument, so either operand being absent produces an
         * empty result. Otherwise, for example, 0F F0 AND FF 00 gives 0F 00.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value1 = (Base64BinaryValue) arguments[0].head();
            Base64BinaryValue value2 = (Base64BinaryValue) arguments[1].head();

            if (value1 == null || value2 == null){
                return EmptySequence.getInstance();
            }

            // The length check must come before the loop, because the loop indexes in2 using in1's
            // length and would run past a shorter second operand.
            checkSameLength(value1, value2);
            int len = value1.getLengthInOctets();
            byte[] in1 = value1.getBinaryValue();
            byte[] in2 = value2.getBinaryValue();
            byte[] result = new byte[value1.getLengthInOctets()];
            for (int i = 0; i < len; i++) {
                result[i] = (byte) (in1[i] & in2[i]);
            }
            return one(result);
        }
    }

    /**
     * Implementation of bin:bin()
     */
    public static class BinaryBin extends SystemFunction {
        /**
         * Delegates to inputNumber with base 2 and one bit per digit. For example, "101" has three
         * bits, which are right-aligned into one octet and give 05.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StringValue s = (StringValue) arguments[0].head();
            if (s == null) {
                return EmptySequence.getInstance();
            }
            return inputNumber(s.getStringValue(), 2, 1);
        }
    }

    /**
     * Implementation of bin:decode-string()
     */
    public static class BinaryDecodeString extends SystemFunction {
        /**
         * Resolves each omitted trailing argument to its default, checks the byte range, and then
         * decodes only that slice of the binary.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            String encoding;
            int offset;
            int len;

            if (arguments.length < 2) {
                encoding = "UTF-8";
            }  else {
                encoding = arguments[1].head().getStringValue();
            }

            if (arguments.length < 3) {
                offset = 0;
            }  else {
                offset = (int)((NumericValue)arguments[2].head()).longValue();
            }

            if (arguments.length < 4) {
                // The default length is whatever remains after the offset. For example, ten octets
                // with offset 4 decode the last six.
                len = (int)value.getLengthInOctets() - offset;
            }  else {
                len = (int)((NumericValue)arguments[3].head()).longValue();
            }
            // The inclusive check lets the offset equal the data length, so an empty slice at the
            // very end passes validation.
            checkIndexInclusive(value, offset, len);
            try {
                String result = BinaryResource.decode(value.getBinaryValue(), offset, len, encoding);
                return new StringValue(result);
            } catch (XPathException e) {
                // The library exception is re-tagged with a bin error code. A message beginning
                // "Unsupported encoding" becomes unknown-encoding, and anything else becomes
                // conversion-error.
                e.setErrorCodeQName(new StructuredQName("bin", ERROR_NAMESPACE,
                        (e.getMessage().startsWith("Unsupported encoding") ?
                                ERROR_UNKNOWN_ENCODING : ERROR_CONVERSION)));
                throw e;
            }
        }
    }

    /**
     * Implementation of bin:encode-string()
     */
    public static class BinaryEncodeString extends SystemFunction {
        /**
         * Encodes the whole string in the chosen encoding, defaulting to UTF-8, and maps encoder
         * failures to bin error codes the same way decode-string does.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StringValue value = (StringValue) arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            String s = value.head().getStringValue();
            String encoding;
            if (arguments.length < 2) {
                encoding = "UTF-8";
            }  else {
                encoding = arguments[1].head().getStringValue();
            }
            byte[] data;
            try {
                data = BinaryResource.encode(s, encoding);
            } catch (XPathException e) {
                // Same mapping as in decode-string: the prefix of the exception message decides
                // between unknown-encoding and conversion-error.
                e.setErrorCodeQName(new StructuredQName("bin", ERROR_NAMESPACE,
                        (e.getMessage().startsWith("Unsupported encoding") ?
                        ERROR_UNKNOWN_ENCODING : ERROR_CONVERSION)));
                throw e;
            }
            return one(data);
        }
    }

    /**
     * Implementation of bin:find()
     */
    public static class BinaryFind extends SystemFunction {

        /**
         * Returns the index, counted from the start of the data, of the first match of the search
         * item at or after the offset. It returns empty when there is no match.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            IntegerValue offsetValue = (IntegerValue) arguments[1].head();
            // The offset is read and narrowed to int before the emptiness test on the data.
            int off = (int) offsetValue.longValue();
            Base64BinaryValue search = (Base64BinaryValue) arguments[2].head();
            if (value == null) {
                return  EmptySequence.getInstance();
            }
            byte[] in = value.getBinaryValue();
            // An empty search item matches at once, so the offset comes back exactly as supplied.
            if (search.getLengthInOctets() == 0) {
                return offsetValue;
            }
            // With length 0 this still requires the offset to be strictly less than the data
            // length. A non-empty search in a zero-length binary therefore always raises
            // index-out-of-range.
            checkIndex(value, off, 0);
            byte[] s = search.getBinaryValue();
            // For example, searching 01 02 03 in 01 02 01 02 03 from offset 0 gives 2, an index
            // into the whole array rather than into the part after the offset.
            int i = find(in, s, off);
            if (i == -1) {
                return EmptySequence.getInstance();
            }
            return new Int64Value(i);
        }
    }
    /**
     * Implementation of bin:from-octets()
     */
    public static class BinaryFromOctets extends SystemFunction {

        /**
         * Materialising the sequence first gives its length, so the byte array can be sized before
         * the single pass that fills it.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            GroundedValue gv = arguments[0].materialize();
            byte[] bytes = new byte[gv.getLength()];
            int i = 0;
            SequenceIterator iter = gv.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                long v = ((IntegerValue)item).longValue();
                // Each integer must fit one octet. For example, 255 becomes FF and 256 raises
                // octet-out-of-range. Because error always throws, i never moves past a rejected
                // item.
                if (0 <= v && v <= 255) {
                    bytes[i++] = (byte) v;
                } else {
                    error("Integer outside octet range in binary constructor:" + v, ERROR_OCTET_RANGE);
                }
            }
            return one(bytes);
        }
    }

    /**
     * Always throws. Callers that follow it with a return only do so because Java needs a value
     * there. The error QName uses the bin prefix and namespace with the given local code.
     */
    public static void error(String message, String code) throws XPathException {
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName(ERROR_PREFIX, ERROR_NAMESPACE, code));
        throw e;
    }

    /**
     * Implementation of bin:hex()
     */
    public static class BinaryHex extends SystemFunction {
        /**
         * Calls inputNumber with four bits per digit. An odd digit count gives a leading half
         * octet, so "ABC" becomes 0A BC. Integer.parseInt accepts both letter cases.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StringValue s = (StringValue) arguments[0].head();
            if (s == null) {
                return EmptySequence.getInstance();
            }
            return inputNumber(s.getStringValue(), 16, 4);
        }
    }

    /**
     * Implementation of bin:insert-before()
     */
    public static class BinaryInsertBefore extends SystemFunction {

        /**
         * Builds a new array of both lengths combined. The original octets before the offset are
         * followed by the inserted ones and then by the rest.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int valLen = value.getLengthInOctets();
            IntegerValue offsetValue = (IntegerValue) arguments[1].head();
            int off = (int)offsetValue.longValue();
            Base64BinaryValue extra = (Base64BinaryValue)arguments[2].head();

            // An absent insertion gives back the original value object itself.
            if (extra == null) {
                return value;
            }

            // The inclusive check allows an offset equal to the length, which appends the
            // insertion at the end.
            checkIndexInclusive(value, off, 0);
            int extraLen = extra.getLengthInOctets();

            byte[] result = new byte[valLen + extraLen];

            // Three copies: the prefix, the insertion, then the tail. For example, 01 02 03 with
            // offset 1 and AA gives 01 AA 02 03.
            System.arraycopy(value.getBinaryValue(), 0, result, 0, off);
            System.arraycopy(extra.getBinaryValue(), 0, result, off, extraLen);
            System.arraycopy(value.getBinaryValue(), off, result, off + extraLen, valLen - off);

            return one(result);
        }
    }

    /**
     * Implementation of bin:join()
     */
    public static class BinaryJoin extends SystemFunction {
        /**
         * Makes two passes over the materialised input: the first sums the lengths so the result
         * array is sized exactly, and the second copies each binary in order. Materialising is
         * what allows the second iterate() to start from the beginning again.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            int len = 0;
            GroundedValue input = arguments[0].materialize();
            SequenceIterator iter = input.iterate();
            Base64BinaryValue bv;
            while ((bv = (Base64BinaryValue) iter.next()) != null) {
                len += bv.getLengthInOctets();
            }
            byte[] result = new byte[len];
            int i = 0;
            iter = input.iterate();
            while ((bv = (Base64BinaryValue) iter.next()) != null) {
                int lb = bv.getLengthInOctets();
                System.arraycopy(bv.getBinaryValue(), 0, result, i, lb);
                i += lb;
            }
            return one(result);
        }

    }

    /**
     * Implementation of bin:length()
     */
    public static class BinaryLength extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The argument is declared ONE, and the result is the octet count as an xs:integer.
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            return new Int64Value(value.getLengthInOctets());
        }
    }

    /**
     * Implementation of bin:not()
     */
    public static class BinaryNot extends SystemFunction {
        /**
         * Flips every bit while keeping the length, so 0F F0 becomes F0 0F.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int len = value.getLengthInOctets();
            byte[] in = value.getBinaryValue();
            byte[] result = new byte[len];
            int i = 0;
            while (i < len) {
                // The i++ inside the index expression is what advances the loop. There is no
                // separate increment.
                result[i] = (byte)((~in[i++]));
            }
            return one(result);
        }
    }

    /**
     * Implementation of bin:octal()
     */
    public static class BinaryOctal extends SystemFunction {
        /**
         * The characters '0' to '7' are code points 0x30 to 0x37, so each one's low three bits
         * equal its digit value. Each digit is expanded into three characters of a bit string,
         * which then goes through the base-2 path. For example, "17" becomes "001111", which gives
         * 0F.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StringValue s = (StringValue)arguments[0].head();
            if (s == null) {
                return EmptySequence.getInstance();
            }
            StringBuilder binary = new StringBuilder();
            IntIterator iter = s.getUnicodeStringValue().codePoints();
            while (iter.hasNext()) {
                int c = iter.next();
                // The rejected character is reported as its numeric code point, not as the
                // character itself.
                if (c < '0' || c > '7') {
                    error("Wrong character in base 8 binary constructor string:" + c, ERROR_NON_NUMERIC_CHAR);
                }
                binary.append((c & 0x4) == 0 ? "0" : "1");
                binary.append((c & 0x2) == 0 ? "0" : "1");
                binary.append((c & 0x1) == 0 ? "0" : "1");
            }
            return inputNumber(binary.toString(), 2, 1);
        }
    }

    /**
     * Implementation of bin:or()
     */
    public static class BinaryOr extends SystemFunction {
        /**
         * Same shape as BinaryAnd but with bitwise OR. For example, 0F F0 OR 01 01 gives 0F F1.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value1 = (Base64BinaryValue)arguments[0].head();
            Base64BinaryValue value2 = (Base64BinaryValue)arguments[1].head();

            if (value1 == null || value2 == null){
                return EmptySequence.getInstance();
            }
            checkSameLength(value1, value2);
            int len = value1.getLengthInOctets();
            byte[] in1 = value1.getBinaryValue();
            byte[] in2 = value2.getBinaryValue();
            byte[] result = new byte[value1.getLengthInOctets()];
            for (int i = 0; i < len; i++) {
                result[i] = (byte)(in1[i] | in2[i]);
            }
            return one(result);
        }
    }

    /**
     * Implementation of bin:pack-double()
     */
    public static class BinaryPackDouble extends SystemFunction {
        /**
         * Every NaN is packed as the one canonical quiet pattern, so NaNs with different payloads
         * give the same octets. Other values keep their raw bits, including the sign of zero. For
         * example, 1.0 packs big-endian as 3F F0 00 00 00 00 00 00.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            DoubleValue value = (DoubleValue) arguments[0].head();
            long bits;
            if (value.isNaN()) {
                bits = QUIET_DOUBLE_NAN;
            } else {
                bits = Double.doubleToRawLongBits(value.getDoubleValue());
            }
            return pack(bits, 8, endianness(arguments, 1));
        }
    }

    /**
     * Implementation of bin:pack-float()
     */
    public static class BinaryPackFloat extends SystemFunction {

        /**
         * Works like pack-double with four octets and the single-precision NaN pattern. For
         * example, 1.0 packs big-endian as 3F 80 00 00.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            FloatValue value = (FloatValue) arguments[0].head();
            int bits;
            if (value.isNaN()) {
                bits = QUIET_SINGLE_NAN;
            } else {
                bits = Float.floatToRawIntBits(value.getFloatValue());
            }
            return pack(bits, 4, endianness(arguments, 1));
        }
    }

    /**
     * Implementation of bin:pack-integer()
     */
    public static class BinaryPackInteger extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            IntegerValue value = (IntegerValue)arguments[0].head();
            int requestedLength  = (int)((IntegerValue)arguments[1].head()).longValue();
            // Rejecting a negative length here stops the array allocation below from failing with
            // a Java exception instead of a bin error.
            if (requestedLength < 0) {
                error("Requested length of integer packing is negative", ERROR_NEGATIVE_SIZE);
            }

            BigInteger big = value.asBigInteger();
            // toByteArray returns the shortest big-endian two's-complement form. For example, 256
            // gives 01 00 and -2 gives FE.
            byte[] in = big.toByteArray();

            byte[] result = new byte[requestedLength];
            // Pre-filling with FF sign-extends negative values into any positions that the copy
            // below does not reach.
            if (big.signum() == -1) {
                Arrays.fill(result, (byte) 0xff);
            }
            int suppliedLength = in.length;

            if (endianness(arguments, 2)) {
                // Big-endian copies the lowest-order octets into the right-hand end. A larger
                // requested length keeps the fill on the left, and a smaller one drops the high
                // octets. For example, -2 at length 4 gives FF FF FF FE, and 256 at length 1 gives
                // 00.
                int bytesToCopy = Math.min(suppliedLength, requestedLength);
                System.arraycopy(in, suppliedLength - bytesToCopy, result, requestedLength - bytesToCopy, bytesToCopy);

            } else {
                // little-endian
                int i = 0;
                // Little-endian writes the octets in reverse, starting from the least significant
                // one, and leaves the fill in the trailing positions. For example, 258 (01 02) at
                // length 3 gives 02 01 00.
                while (i < requestedLength && suppliedLength > 0) {
                    result[i++] = in[--suppliedLength];
                }
            }
            return one(result);
        }
    }

    /**
     * Implementation of bin:pad-left()
     */
    public static class BinaryPadLeft extends SystemFunction {

        /**
         * Puts size copies of the padding octet in front of the data.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int size = (int)((NumericValue)arguments[1].head()).longValue();
            int oct = 0;
            if (arguments.length > 2) {
                oct = (int) ((NumericValue)arguments[2].head()).longValue();
            }

            // A negative size is rejected before the octet range is checked. The returns after
            // error are never reached.
            if (size < 0) {
                error("Pad size is negative", ERROR_NEGATIVE_SIZE);
                return null;
            }

            if (oct < 0 || 255 < oct) {
                error("Integer outside octet range in padding:" + oct, ERROR_OCTET_RANGE);
                return null;
            }

            // A zero pad gives back the original value object.
            if (size == 0) {
                return value;
            }

            int len = value.getLengthInOctets();
            byte[] in = value.getBinaryValue();
            // A new Java array is already zero-filled, so an explicit fill is only needed for a
            // non-zero padding octet.
            byte[] result = new byte[len + size];

            if (oct != 0) {
                Arrays.fill(result, 0, size, (byte) oct);
            }

            // For example, 01 02 padded with size 2 and octet 255 gives FF FF 01 02.
            System.arraycopy(in, 0, result, size, len);
            return one(result);
        }
    }

    /**
     * Implementation of bin:pad-right()
     */
    public static class BinaryPadRight extends SystemFunction {

        /**
         * Same checks and order as pad-left, but the padding goes after the data, so 01 02 with
         * size 2 and octet 255 gives 01 02 FF FF.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int size = (int)((NumericValue)arguments[1].head()).longValue();
            int oct = 0;
            if (arguments.length > 2) {
                oct = (int) ((NumericValue)arguments[2].head()).longValue();
            }

            if (size < 0) {
                error("Pad size is negative", ERROR_NEGATIVE_SIZE);
                return null;
            }

            if (oct < 0 || 255 < oct) {
                error("Integer outside octet range in padding:" + oct, ERROR_OCTET_RANGE);
                return null;
            }

            if (size == 0) {
                return value;
            }

            int len = value.getLengthInOctets();
            byte[] in = value.getBinaryValue();
            byte[] result = new byte[len + size];

            System.arraycopy(in, 0, result, 0, len);
            if (oct != 0) {
                Arrays.fill(result, len, len + size, (byte) oct);
            }

            return one(result);
        }
    }

    /**
     * Implementation of bin:part()
     */
    public static class BinaryPart extends SystemFunction {
        /**
         * Returns a copy of len octets starting at start, after an inclusive range check.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int start = (int) ((NumericValue) arguments[1].head()).longValue();
            int len;
            if (arguments.length == 2) {
                // Clamping at zero keeps the default length from going negative. A start past the
                // end then fails as index-out-of-range rather than negative-size: for example,
                // start 10 on four octets gives len 0, and then 10 > 4 fails.
                len = Math.max(0, value.getLengthInOctets() - start);
            } else {
                len = (int) ((NumericValue) arguments[2].head()).longValue();
            }
            // Because the check is inclusive, start equal to the length with len 0 is allowed and
            // gives a zero-length binary.
            checkIndexInclusive(value, start, len);
            // Asking for the whole range gives back the original value without copying.
            if (start == 0 && len == value.getLengthInOctets()) {
                return value;
            }
            byte[] result = new byte[len];
            // For example, 01 02 03 04 with start 1 and length 2 gives 02 03.
            System.arraycopy(value.getBinaryValue(), start, result, 0, len);
            return one(result);
        }
    }

    /**
     * Implementation of bin:shift()
     */
    public static class BinaryShift extends SystemFunction {
        /**
         * Shifts the whole value as one bit string of fixed length and fills vacated bits with
         * zero. If the shift is at least eight times the length, neither loop runs and the result
         * is all zeros.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue)arguments[0].head();
            if (value == null) {
                return EmptySequence.getInstance();
            }
            int bits = (int) ((NumericValue) arguments[1].head()).longValue();
            if (bits == 0) {
                return value;
            }

            int len = value.getLengthInOctets();
            byte[] in = value.getBinaryValue();
            byte[] result = new byte[len];
            // Have to do all the 'bit fiddling' by hand

            int shift = Math.abs(bits);
            // The shift is split into whole octets and leftover bits. For example, 12 gives
            // byteShift 1 and bitShift 4.
            int byteShift = shift / 8;
            int bitShift = shift % 8;

            int i = 0, offset = 0;
            byte part = 0;
            if (bits > 0) {
                offset = byteShift;
                int partShift = 8 - bitShift;
                if (bitShift == 0) {
                    // A whole-octet left shift is just a copy from byteShift onward. The trailing
                    // slots keep their zero default.
                    while (offset < len) {
                        result[i++] = in[offset++];
                    }
                } else {
                    while (offset < len) {
                        // The carry is the top bitShift bits of the next octet, moved into the low
                        // end. The last input octet has no successor and gets zero. Masking with
                        // 255 before >>> stops the sign bit from being smeared in. For example, 01
                        // 80 shifted by 1 gives 03 00.
                        part = (byte) (offset == (len - 1) ? 0 : ((in[offset + 1] & 255) >>> partShift));
                        // Shifting a byte promotes it to int, and the cast back to byte discards
                        // the bits pushed beyond eight.
                        result[i] = (byte) ((in[offset] << bitShift) | part);
                        i++;
                        offset++;
                    }
                }
            } else {
                // Right shift writes from index byteShift while reading from 0, and part carries
                // the low bits of the previous input octet into the high end of the next result.
                // When bitShift is 0, partShift is 8 and the cast to byte turns the carry into
                // zero. For example, 01 80 shifted by -1 gives 00 C0.
                i = byteShift;
                int partShift = 8 - bitShift;
                while (i < len) {
                    result[i] = (byte)(((in[offset] & 255) >>> bitShift) | part);
                    part = (byte) ((in[offset] & 255) << partShift);
                    i++;
                    offset++;
                }
            }
            return one(result);
        }
    }

    /**
     * Implementation of bin:to-octets()
     */
    public static class BinaryToOctets extends SystemFunction {
        /**
         * Masking with 255 turns each signed Java byte into 0–255, so FF comes out as 255 rather
         * than -1, typed as xs:unsignedByte.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            List<IntegerValue> result = new ArrayList<>();
            for (byte b : value.getBinaryValue()) {
                result.add(new Int64Value(b & 255, BuiltInAtomicType.UNSIGNED_BYTE));
            }
            return SequenceExtent.makeSequenceExtent(result);
        }
    }

    /**
     * Implementation of bin:unpack-double()
     */
    public static class BinaryUnpackDouble extends SystemFunction {
        /**
         * checkIndex requires all eight octets to lie within the data from the offset on. A NaN
         * result is returned as the shared DoubleValue.NaN.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            int offset = (int) ((NumericValue) arguments[1].head()).longValue();
            int len = 8;
            checkIndex(value, offset, len);

            double d = toDouble(value.getBinaryValue(), offset, len, endianness(arguments, 2));
            return Double.isNaN(d) ? DoubleValue.NaN : new DoubleValue(d);
        }

        /**
         * Assembles the eight octets into a long in the requested order and reinterprets those
         * bits as an IEEE double.
         */
        private static double toDouble(byte[] bytes, int offset, int len, boolean bigEndian) {
            long y = unpack(bytes, offset, len, bigEndian);
            return Double.longBitsToDouble(y);

        }
    }

    /**
     * Implementation of bin:unpack-float()
     */
    public static class BinaryUnpackFloat extends SystemFunction {
        /**
         * Same as unpack-double with four octets. NaN becomes FloatValue.NaN.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            int offset = (int) ((NumericValue) arguments[1].head()).longValue();
            int len = 4;
            checkIndex(value, offset, len);
            float f = toFloat(value.getBinaryValue(), offset, len, endianness(arguments, 2));
            return Float.isNaN(f) ? FloatValue.NaN : new FloatValue(f);
        }

        private float toFloat(byte[] bytes, int offset, int len, boolean bigEndian) {
            // The long holds only the four unpacked octets, so narrowing to int keeps every bit of
            // the float pattern.
            int y = (int) unpack(bytes, offset, len, bigEndian);
            return Float.intBitsToFloat(y);
        }
    }

    /**
     * Implementation of bin:unpack-integer()
     */
    public static class BinaryUnpackInteger extends SystemFunction {
        /**
         * Reads len octets as a signed two's-complement integer.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            int offset = (int) ((NumericValue) arguments[1].head()).longValue();
            int len = (int) ((NumericValue) arguments[2].head()).longValue();
            // The offset must be strictly inside the data even when len is 0, because checkIndex
            // runs before the zero-length shortcut.
            checkIndex(value, offset, len);
            boolean bigEnd = endianness(arguments, 3);

            if (len == 0) {
                return Int64Value.ZERO;
            }

            byte[] in = value.getBinaryValue();
            // the sign bit is in the most significant octet
            boolean negative = (in[bigEnd ? offset : offset + len - 1] & 0x80) != 0;
            // Eight or more octets are built with BigInteger. The signed byte array lets
            // BigInteger take the sign from the top bit.
            if (len > 7) {
                BigInteger big = bigIntegerFromBytes(offset, len, in, bigEnd);
                return new BigIntegerValue(big);
            } else {
                // For up to seven octets, unpack gives the unsigned value and signExt sets every
                // higher bit. For example, FF FE big-endian unpacks to 65534, the mask is -65536,
                // and OR-ing them gives -2.
                long signExt = negative ? -(1L << (8L * len)) : 0;
                long result = unpack(in, offset, len, bigEnd);
                return new Int64Value(result | signExt);
            }
        }

        /**
         * Reorders the octets into big-endian order with no leading zero, so BigInteger treats
         * them as two's complement.
         */
        private BigInteger bigIntegerFromBytes(int offset, int len, byte[] in, boolean bigEnd) {
            return new BigInteger(unpackBytes(in, offset, len, bigEnd, false));
        }
    }

    /**
     * Implementation of bin:unpack-unsigned-integer()
     */
    public static class BinaryUnpackUnsignedInteger extends SystemFunction {
        /**
         * Up to seven octets need at most 56 bits, so they always fit a non-negative long. Longer
         * runs go through BigInteger with a leading zero octet. For example, FF FF read
         * little-endian gives 65535.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value = (Base64BinaryValue) arguments[0].head();
            int offset = (int)((NumericValue) arguments[1].head()).longValue();
            int len = (int)((NumericValue) arguments[2].head()).longValue();
            checkIndex(value, offset, len);
            byte[] in = value.getBinaryValue();
            boolean bigEnd = endianness(arguments, 3);
            checkIndex(value, offset, len);
            if (len == 0) {
                return Int64Value.ZERO;
            }
            if (len > 7) {
                BigInteger big = bigIntegerFromBytes(in, offset, len, bigEnd);
                return new BigIntegerValue(big);
            } else {
                // len in range <1...7>
                long result = unpack(in, offset, len, bigEnd);
                return new Int64Value(result);
            }
        }

        /**
         * The extra zero octet in front keeps BigInteger from reading a set top bit as negative.
         * For example, eight FF octets give 2^64 - 1.
         */
        private static BigInteger bigIntegerFromBytes(byte[] in, int offset, int len, boolean bigEnd) {
            return new BigInteger(unpackBytes(in, offset, len, bigEnd, true));
        }
    }

    /**
     * Implementation of bin:version()
     */
    public static class BinaryVersion extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Converts the double constant 1.0 to an xs:decimal.
            return new BigDecimalValue(VERSION);
        }
    }

    /**
     * Implementation of bin:xor()
     */
    public static class BinaryXor extends SystemFunction {
        /**
         * Same shape as BinaryAnd but with exclusive OR. For example, 0F F0 XOR FF FF gives F0 0F.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Base64BinaryValue value1 = (Base64BinaryValue)arguments[0].head();
            Base64BinaryValue value2 = (Base64BinaryValue)arguments[1].head();

            if (value1 == null || value2 == null){
                return EmptySequence.getInstance();
            }

            checkSameLength(value1, value2);
            int len = value1.getLengthInOctets();
            byte[] in1 = value1.getBinaryValue();
            byte[] in2 = value2.getBinaryValue();
            byte[] result = new byte[value1.getLengthInOctets()];
            for (int i = 0; i < len; i++) {
                result[i] = (byte) (in1[i] ^ in2[i]);
            }
            return one(result);
        }
    }

    // Error codes

    private static final String ERROR_DIFFERENT_LENGTH_ARGUMENTS = "differing-length-arguments";
    /**
     * Before-start and after-end share one local error name, so the two cases differ only in their
     * message text.
     */
    private static final String ERROR_INDEX_BEFORE_START = "index-out-of-range";
    private static final String ERROR_INDEX_AFTER_END = "index-out-of-range";
    private static final String ERROR_NEGATIVE_SIZE = "negative-size";
    private static final String ERROR_EMPTY_SEARCH_ITEM = "empty-search-item";
    private static final String ERROR_OCTET_RANGE = "octet-out-of-range";
    private static final String ERROR_NON_NUMERIC_CHAR = "non-numeric-character";
    private static final String ERROR_UNKNOWN_ENCODING = "unknown-encoding";
    private static final String ERROR_CONVERSION = "conversion-error";
    private static final String ERROR_SIGNIFICANCE_ORDER = "unknown-significance-order";

    /**
     * These are the canonical IEEE 754 quiet NaN bit patterns for double and single precision. The
     * pack functions use them so that every NaN encodes identically.
     */
    private static final long QUIET_DOUBLE_NAN= 0x7ff8000000000000L;
    private static final int QUIET_SINGLE_NAN= 0x7fc00000;

    // Utility methods

    private static Base64BinaryValue one(byte[] result) {
        // Every binary result is wrapped in a Base64BinaryValue through this helper.
        return new Base64BinaryValue(result);
    }

    /**
     * Used for reads that need at least one real octet position: the offset must be strictly below
     * the length. The checks run in order and the first failure throws. For four octets, offset 3
     * with length 1 passes, offset 4 with length 0 fails, and offset 2 with length 3 fails.
     */
    private static void checkIndex(Base64BinaryValue value, int offset, int length) throws XPathException {
        if (offset < 0) {
            error("Attempting to retrieve data before the start of a binary data type", ERROR_INDEX_BEFORE_START);
        }
        int len = value.getLengthInOctets();
        if (length < 0) {
            error("Requested length of binary section is negative", ERROR_NEGATIVE_SIZE);
        }
        if (offset >= len) {
            error("Attempting to retrieve data beyond the end of a binary data type" +
                    "; index:" + offset + " data:" + len, ERROR_INDEX_AFTER_END);
        }
        if (offset + length > len) {
            error("Attempting to retrieve data beyond the end of a binary data type" +
                    "; index:" + (offset + length) + " data:" + len, ERROR_INDEX_AFTER_END);
        }
    }

    /**
     * Differs from checkIndex only in allowing the offset to equal the data length. On four
     * octets, offset 4 with length 0 passes, which lets slices and insertions sit at the end.
     */
    private static void checkIndexInclusive(Base64BinaryValue value, int offset, int length) throws XPathException {
        if (offset < 0) {
            error("Attempting to retrieve data before the start of a binary data type", ERROR_INDEX_BEFORE_START);
        }
        int len = value.getLengthInOctets();
        if (length < 0) {
            error("Requested length of binary section is negative", ERROR_NEGATIVE_SIZE);
        }
        if (offset > len) {
            error("Attempting to retrieve data beyond the end of a binary data type" +
                    "; index:" + offset + " data:" + len, ERROR_INDEX_AFTER_END);
        }
        if (offset + length > len) {
            error("Attempting to retrieve data beyond the end of a binary data type" +
                    "; index:" + (offset + length) + " data:" + len, ERROR_INDEX_AFTER_END);
        }
    }

    /**
     * Called by and, or and xor, so operands of different lengths raise differing-length-arguments
     * instead of being truncated or padded.
     */
    private static void checkSameLength(Base64BinaryValue value1, Base64BinaryValue value2) throws XPathException {
        if (value1.getLengthInOctets() != value2.getLengthInOctets()) {
            error("The arguments to a bitwise operation are differing lengths", ERROR_DIFFERENT_LENGTH_ARGUMENTS);
        }
    }


    /**
     * Get the octet endianness from an argument
     * @param args - the arguments of the function
     * @param position - the position of the endianness argument
     * @return true if the endianness is big-endian.
     * @throws XPathException if the octet order is not recognized
     */
    private static  boolean endianness(Sequence[] args, int position) throws XPathException{
        // A missing order argument is detected when the array is shorter than position, which
        // happens when a shorter arity was called.
        String s;
        if (args.length <= position) {
            s = defaultEndianness;
        } else {
            s = args[position].head().getStringValue();
        }
        // Matching ignores case and accepts three spellings for each order. For example, "le",
        // "Little-Endian" and "least-significant-first" all select little-endian.
        if (s.equalsIgnoreCase("BE") || s.equalsIgnoreCase("most-significant-first") || s.equalsIgnoreCase("big-endian")) {
            return true;
        } else if (s.equalsIgnoreCase("LE") || s.equalsIgnoreCase("least-significant-first") || s.equalsIgnoreCase("little-endian")) {
            return false;
        } else {
            error("Unrecognized octet-order request:" + s, ERROR_SIGNIFICANCE_ORDER);
            // Never reached, because error always throws.
            return false;
        }
    }


    /**
     * Compute bits from binary / octal / hexadecimal numbers
     * @param s - the string from the argument
     * @param base - 2 for binary, 8 for octal, 16 for hex
     * @param bitLength - 1 for binary, 3 for octal, 4 for hex
     * @return the value of the binary / octal / hex string
     * @throws XPathException if we encounter a problem such as illegal character
     */
    private static Base64BinaryValue inputNumber(String s, int base, int bitLength) throws XPathException{
        // Any digits that do not fill a whole octet go into a leading partial octet, and each
        // later chunk is exactly one octet. For hex "ABC": bits is 12, two octets, padLength 4,
        // and the first end is 1, so "A" gives 0A and "BC" gives BC.
        int bits = s.length() * bitLength;
        int charsPerOctet = 8 / bitLength;
        int octetLength = (bits + 7) / 8;
        int padLength = bits % 8;
        byte[] result = new byte[octetLength];
        int offset = 0;
        // With no partial octet, the first chunk is a full charsPerOctet digits. Otherwise it
        // covers only the padLength / bitLength leading digits.
        int end = padLength == 0 ? charsPerOctet : padLength / bitLength;
        int b = 0;
        try {
            while (offset < s.length()) {
                // Masking keeps the low eight bits of each parsed chunk, and b advances one octet
                // per chunk.
                result[b++] = (byte)(Integer.parseInt(s.substring(offset, end), base) & 0xff);
                offset = end;
                end = offset + charsPerOctet;
            }
        } catch (NumberFormatException e) {
            error("Wrong character in base " + base + " binary constructor string:" + s, ERROR_NON_NUMERIC_CHAR);
        }
        return one(result);
    }

    /**
     * A simple Knuth-Morris-Pratt search implementation.
     *
     * @param data The data we're looking for a match in.
     * @param pattern The sought out byte pattern.
     */
    private static int find(byte[] data, byte[] pattern, int offset) {
        // The pattern must be non-empty, because pattern[j] is read right away. BinaryFind returns
        // earlier for an empty search item. j counts how many pattern octets currently match, and
        // the result is the match start, or -1.
        int[] failure = computeFailure(pattern);
        int j = 0;
        if (data.length == 0) return -1;
        for (int i = offset; i < data.length; i++) {
            // On a mismatch, j falls back through the failure table instead of re-reading earlier
            // data, so each data octet is visited once.
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                // For example, with pattern 01 02 03 in data 01 02 01 02 03, j reaches 3 at i = 4,
                // which gives start index 2.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     *
     * @param pattern The sought out byte pattern we are preparing for matching
     */
    private static int[] computeFailure(byte[] pattern) {
        // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
        // suffix. For example, 01 01 02 gives [0, 1, 0].
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }


    private static void checkEncoding(String encoding) throws XPathException {
        String se = encoding.toUpperCase();
        if (!(se.equals("UTF-8") || se.equals("UTF-16") || se.equals("US-ASCII") || se.equals("ASCII") || se.equals("ISO-8859-1"))) {
            error("Unsupported encoding in binary encode/decode:" + encoding, ERROR_UNKNOWN_ENCODING);
        }
    }

    /**
     * Writes the low length octets of in, taking the least significant first. Big-endian fills
     * from the end of the array and little-endian from the start. For example, 0x0102 with length
     * 2 gives 01 02 big-endian and 02 01 little-endian.
     */
    private static Base64BinaryValue pack(long in, int length, boolean big) {
        byte[] result = new byte[length];
        if (big) {
            while (length > 0) {
                result[--length] = (byte)(in & 0xff);
                in = in >> 8;
            }
        } else {
            int i = 0;
            while (length-- > 0) {
                result[i++] = (byte) (in & 0xff);
                in = in >> 8;
            }
        }
        return one(result);
    }

    /**
     * Builds an unsigned value of at most eight octets by shifting in one octet at a time. For
     * example, octets 01 02 read as 0x0102 big-endian and as 0x0201 little-endian.
     */
    private static long unpack(byte[] in, int offset, int length, boolean big) {
        long result = 0;
        if (big) {
            while (length-- > 0) {
                result = (result << 8) + (in[offset++] & 255);
            }
        } else {
            // Little-endian reads backwards from the last octet, so the last octet ends up most
            // significant.
            int off = offset + length;
            while (length-- > 0) {
                --off;
                result = (result << 8) + (in[off] & 255);
            }
        }
        return result;
    }

    /**
     * Helper function for unpacking integers
     *
     * @param in The byte array for the data originally packed (presumably serialized)
     * @param offset The offset in the input array where the packed data starts
     * @param length The number of bytes packed
     * @param big Are the bytes stored in big or little endian order?
     * @param unsigned Is it OK to have an extra byte at the start of the array to avoid treating the result as negative.
     *
     * @return The n bytes found at the given offset, in big-endian order, packed into a byte array.
     */
    private static byte[] unpackBytes(byte[] in, int offset, int length, boolean big, boolean unsigned) {
        // Copies the octets into a new array in big-endian order. In unsigned mode it is one octet
        // longer, and index 0 keeps its zero default so the value reads as non-negative.
        byte[] out = new byte[length + (unsigned ? 1 : 0)];
        int i = unsigned ? 1 : 0;

        if (big) {
            while (length-- > 0) {
                out[i++] = in[offset++];
            }
        } else {
            int off = offset + length;
            while (length-- > 0) {
                --off;
                out[i++] = in[off];
            }
        }

        return out;
    }

}
