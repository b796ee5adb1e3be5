/*
 * Returns the items of the first argument whose computed key is greatest, or, when the function is
 * called as "lowest", smallest, keeping every tied item in input order. The collator is resolved
 * first. Each item's key then comes from the supplied key function or from fn:data, is normalised
 * (untyped to double, NaN skipped) and is compared with the best key seen so far. One loop serves
 * both names because "lowest" only swaps in a reversed comparer.
 */
package com.welromex.functions.qt4;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class HighestOrLowest extends SystemFunction {

    /**
     * Evaluate the function.
     *
     * @param context   The dynamic evaluation context
     * @param arguments The values of the arguments
     * @return the result of the function.
     * @throws XPathException can be thrown by a called function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        Sequence input = arguments[0];
        String collationUri = null;
        // A supplied collation URI is made absolute against the static base URI; an empty second
        // argument leaves collationUri null, so the default collation is used below.
        if (arguments.length >= 2) {
            StringValue val = (StringValue) arguments[1].head();
            if (val != null) {
                try {
                    collationUri = ResolveURI.makeAbsolute(val.getStringValue(), getStaticBaseUriString()).toString();
                } catch (URISyntaxException e) {
                    throw new XPathException(e);
                }
            }
        }
        if (collationUri == null) {
            collationUri = getRetainedStaticContext().getDefaultCollationName();
        }
        StringCollator collator = config.getCollation(collationUri);
        // An unknown collation name fails with FOCH0002 instead of falling back to the default.
        if (collator == null) {
            throw new XPathException("Unknown collation " + collationUri, "FOCH0002");
        }
        AtomicComparer comparer = new GenericAtomicComparer(collator, context);
        // Wrapping the comparer in a DescendingComparer inverts its sign, so "result > 0" below
        // means "smaller" and the same loop collects the minimum instead of the maximum.
        if (getFunctionName().getLocalPart().equals("lowest")) {
            comparer = new DescendingComparer(comparer);
        }

        // maxSoFar holds the best key seen and stays null until the first usable key; highestSoFar
        // holds every item whose key equals it.
        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<>();

        FunctionItem keyFn;
        if (arguments.length >= 3) {
            keyFn = (FunctionItem) arguments[2].head();
        } else {
            keyFn = SystemFunction.makeFunction("data", getRetainedStaticContext(), 1);
        }
        // One argument array is reused for every key-function call, with its single slot
        // overwritten for each item.
        Sequence[] args = new Sequence[1];
        SequenceIterator iter = arguments[0].iterate();
        Item next;
        while ((next = iter.next()) != null) {
            args[0] = next;
            Sequence key = dynamicCall(keyFn, context, args);
            Item head = key.head();
            // Only the first item of the key is examined; an empty key leaves the item out of
            // consideration entirely.
            if (head == null) {
                // ignore
            } else if (head instanceof AtomicValue) {
                AtomicValue keyVal = (AtomicValue) key.head();

                // Untyped keys, such as those fn:data gives for untyped nodes, are compared as
                // xs:double, so "10" beats "9"; a non-numeric string fails with FORG0001.
                if (keyVal.isUntypedAtomic()) {
                    StringToDouble converter = context.getConfiguration().getConversionRules().getStringToDoubleConverter();
                    try {
                        keyVal = new DoubleValue(converter.stringToNumber(keyVal.getUnicodeStringValue()));
                    } catch (NumberFormatException e) {
                        throw new XPathException("Failed to convert key to xs:double: " + e.getMessage(), "FORG0001")
                                .withXPathContext(context);
                    }
                }

                // Items whose key is NaN are skipped, so they never win or tie.
                if (keyVal.isNaN()) {
                    continue;
                }

                if (!keyVal.getPrimitiveType().isOrdered(false)) {
                    throw new XPathException(
                            "Type " + keyVal.getPrimitiveType() + " is not an ordered type")
                            .withErrorCode("FORG0006")
                            .asTypeError()
                            .withXPathContext(context);
                }

                // Worked example for highest with keys 3, 5, 5, 2: 3 starts the list, the first 5
                // clears it, the second 5 ties and is appended, and 2 is ignored, giving the two
                // items keyed 5.
                if (maxSoFar == null) {
                    highestSoFar.add(next);
                    maxSoFar = keyVal;
                } else {
                    int result;
                    try {
                        result = comparer.compareAtomicValues(keyVal, maxSoFar);
                    } catch (ClassCastException e) {
                        throw new XPathException(
                                "Keys computed for " + getFunctionName().getDisplayName() + " are not comparable",
                                "FORG0006");
                    }
                    if (result > 0) {
                        highestSoFar.clear();
                        highestSoFar.add(next);
                        maxSoFar = keyVal;
                    } else if (result == 0) {
                        highestSoFar.add(next);
                    }
                }
            } else {
                throw new XPathException(
                        "Result of function supplied as second argument to " + getFunctionName().getDisplayName() +
                                " must be an atomic value", "XPTY0004");
            }
        }
        // Empty input, or input in which every key is empty or NaN, yields the empty sequence.
        return new SequenceExtent.Of<>(highestSoFar);
    }

}
