package com.welromex.functions.extfn;

import java.util.TreeMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.RangeKey;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyIndex;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * saxon:key-map()
 * A wrapper for key() that both allows a start range and allows range indexes to be used.
 */

public class KeyMap extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public MapItem call(XPathContext context, Sequence[] arguments) throws XPathException {
        String keyName = arguments[0].head().getStringValue();
        NodeInfo doc = (NodeInfo) arguments[1].head();
        Item minItem = arguments[2].head();
        Item maxItem = arguments[3].head();
        // An absent min or max is passed on as null, which leaves that end of the range open.
        UnicodeString min = minItem == null ? null : minItem.getUnicodeStringValue();
        UnicodeString max = maxItem == null ? null : maxItem.getUnicodeStringValue();
        TypeHierarchy th = context.getConfiguration().getTypeHierarchy();

        StructuredQName keyQName = StructuredQName.fromLexicalQName(keyName, false, true, getRetainedStaticContext());
        KeyManager keyManager = getRetainedStaticContext().getPackageData().getKeyManager();
        KeyDefinitionSet kds = keyManager.getKeyDefinitionSet(keyQName);
        if (kds == null) {
            throw new XPathException("Key definition " + keyName + " not found");
        }

        // The checks run before obtainIndex, so an unsuitable key definition fails without
        // building an index.
        checkKeyDefinition(th, kds, keyName);

        KeyIndex index = keyManager.obtainIndex(kds, doc.getTreeInfo(), context);
        // The cast to TreeMap relies on the key being a range key; isRangeKey is checked in
        // checkKeyDefinition.
        return new RangeKey(min, max, (TreeMap) index.getUnderlyingMap());

    }

    /**
     * The range comparison is done on strings, so the key must use codepoint collation (or none),
     * be declared as a range key, and have string or untyped key values.
     */
    private static void checkKeyDefinition(TypeHierarchy th, KeyDefinitionSet kds, String keyName) throws XPathException {
        if (kds.getCollationName() != null && !kds.getCollationName().equals("http://www.w3.org/2005/xpath-functions/collation/codepoint")) {
            throw new XPathException("Key definition " + keyName + " does not use codepoint collation");
        }
        if (!kds.isRangeKey()) {
            throw new XPathException("Key definition " + keyName + " is not defined as a range key");
        }
        for (KeyDefinition def : kds.getKeyDefinitions()) {
            ItemType it = def.getUse().getItemType();
            // Untyped atomic is accepted alongside string and its subtypes.
            if (it != BuiltInAtomicType.UNTYPED_ATOMIC && it != BuiltInAtomicType.STRING &&
                    !th.isSubType(it, BuiltInAtomicType.STRING)) {
                throw new XPathException("Key definition " + keyName + " has non-string key values");
            }
        }
    }

}
