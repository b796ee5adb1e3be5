/*
 * Turns short XPath expressions into Saxon expression trees without running the full grammar.
 * parse tokenizes the text up to the terminator and packs the token type codes into one long with
 * key. It looks that long up in the static patterns map, and the matching ExpressionMaker receives
 * the token texts in order together with the static context. The maker builds the tree, or returns
 * null to decline. A declined rule, an unmatched key, too many tokens, an over-long text, a
 * version below 31 and any XPathException all make parse return null; the verify helpers resolve
 * names through the context's namespace resolver.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.UnprefixedElementMatchingPolicy;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * This class is an optimization. When the XPath parser is asked to parse an expression, it goes
 * first to this rapid-fire parser which uses a hard-coded set of rules to handle a predefined set
 * of simple expressions. If no match is found, the general-purpose grammar-driven parser is used instead.
 *
 * <p>The performance leverage comes from being able to rapidly match cases using an efficient hash lookup,
 * rather than the generalized evaluation of grammar rules used by the general-purpose grammar-driven parser.
 */
public class QuickXPathParser implements XPathParser.Accelerator {

    /**
     * Receives the token texts in the same order as the codes in the key, so values.get(i) is the
     * text of the i-th token. Returning null declines the rule and parse then returns null; a
     * thrown XPathException is caught in parse with the same effect.
     */
    @FunctionalInterface
    private interface ExpressionMaker {
        Expression make(List<String> values, StaticContext env) throws XPathException;
    }

    // Keyed by the sequence of token types making up the expression; each maker builds the
    // expression from the corresponding token values, or returns null if the rule does not apply
    private static final Map<Long, ExpressionMaker> patterns = new HashMap<>();

    static {
        // A lone token whose text is parsed as a number; toNumericLiteral gives null for text that
        // parses to NaN, so in that case this rule declines.
        patterns.put(key(209), (values, env) ->
            toNumericLiteral(values.get(0)));

        // This rule and the next three build fixed trees that never read the token text: the root,
        // the context item, a parent step with a test matching any node, and a child step with an
        // element kind test.
        patterns.put(key(2), (values, env) ->
                new RootExpression());

        patterns.put(key(205), (values, env) ->
                new ContextItemExpression());

        patterns.put(key(206), (values, env) ->
                                           new AxisExpression(AxisInfo.PARENT, AnyNodeTest.getInstance()));

        patterns.put(key(207), (values, env) ->
                                           new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));

        // The second token's text is an attribute name. verifyQName gives an unprefixed name no
        // namespace, so unlike the element-name rules this one does not consult the element
        // matching policy.
        patterns.put(key(3, 201), (values, env) -> {
            StructuredQName name = verifyQName(values.get(1), env);
            return new AxisExpression(AxisInfo.ATTRIBUTE,
                                      new NameTest(Type.ATTRIBUTE, name.getNamespaceUri(), name.getLocalPart(),
                                                   env.getConfiguration().getNamePool()));
        });

        // Binds the second token's text as a variable name in the static context; an unprefixed
        // name gets no namespace.
        patterns.put(key(21, 201), (values, env) -> {
            StructuredQName name = verifyQName(values.get(1), env);
            return env.bindVariable(name);
        });

        // Attribute step with a kind test instead of a name test, so any attribute of the context
        // node matches and no token text is read.
        patterns.put(key(3, 207), (values, env) ->
                new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.ATTRIBUTE));

        // A single token whose raw text becomes a string literal as it stands, with no further
        // checking.
        patterns.put(key(202), (values, env) ->
                StringLiteral.makeLiteral(StringValue.makeStringValue(values.get(0))));

        // kind test without arguments, for example node() or text()
        patterns.put(key(69, 204), (values, env) -> {
            String name = values.get(0);
            NodeTest test;
            // Only these five kind names are built here. Any other name falls to the default
            // branch and declines, leaving it to the general parser.
            switch (name) {
                case "node":
                    test = AnyNodeTest.getInstance();
                    break;
                case "element":
                    test = NodeKindTest.ELEMENT;
                    break;
                case "text":
                    test = NodeKindTest.TEXT;
                    break;
                case "comment":
                    test = NodeKindTest.COMMENT;
                    break;
                case "processing-instruction":
                    test = NodeKindTest.PROCESSING_INSTRUCTION;
                    break;
                default:
                    return null;
            }
            return new AxisExpression(AxisInfo.CHILD, test);
        });

        // A bare name taken as a child element step. Unprefixed names are resolved against the
        // default element namespace, so the rule runs only when the context's matching policy is
        // DEFAULT_NAMESPACE and declines under any other policy. The same check guards every later
        // rule that builds an element name test.
        patterns.put(key(201), (values, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName name = verifyElementQName(values.get(0), env);
            return new AxisExpression(AxisInfo.CHILD,
                                      new NameTest(Type.ELEMENT, name.getNamespaceUri(), name.getLocalPart(),
                                                   env.getConfiguration().getNamePool()));
        });

        // function call with no arguments
        patterns.put(key(35, 204), (values, env) -> {
                // The name is resolved against the default function namespace and bound with an
                // empty argument array. Whatever bind returns, null included, is the result; parse
                // sets a location only on a non-null result.
                StructuredQName name = verifyFunctionQName(values.get(0), env);
                List<String> reasons = new ArrayList<>();
                return env.getFunctionLibrary().bind(new SymbolicName.F(name, 0),
                        new Expression[0], null, env, reasons);
        });

        // A call whose single argument is the context item. The argument gets its own location
        // here because parse sets one only on the outermost expression, and the same holds for the
        // argument built in each rule below.
        patterns.put(key(35, 205, 204), (values, env) -> {
            StructuredQName name = verifyFunctionQName(values.get(0), env);
            List<String> reasons = new ArrayList<>();
            Expression cie = new ContextItemExpression();
            cie.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(name, 1),
                                                 new Expression[]{cie}, null, env, reasons);
        });

        // values.get(0) is the function name and values.get(1) the element name of the single
        // child-step argument. The element name needs the same policy check as a bare name step,
        // while the function name does not.
        patterns.put(key(35, 201, 204), (values, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName fnName = verifyFunctionQName(values.get(0), env);
            StructuredQName elName = verifyElementQName(values.get(1), env);
            List<String> reasons = new ArrayList<>();
            Expression child = new AxisExpression(AxisInfo.CHILD,
                                                  new NameTest(Type.ELEMENT, elName.getNamespaceUri(),
                                                               elName.getLocalPart(),
                                                               env.getConfiguration().getNamePool()));
            child.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(fnName, 1),
                                                 new Expression[]{child}, null, env, reasons);
        });

        // The argument is a variable reference named by values.get(2), bound before the function
        // name is resolved. A failure in either step throws, and parse returns null.
        patterns.put(key(35, 21, 201, 204), (values, env) -> {
            StructuredQName varName = verifyQName(values.get(2), env);
            Expression varRef = env.bindVariable(varName);
            varRef.setLocation(env.getContainingLocation());
            StructuredQName name = verifyFunctionQName(values.get(0), env);
            List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(name, 1),
                                                 new Expression[]{varRef}, null, env, reasons);
        });

        // The argument is an attribute step named by values.get(2), resolved with no default
        // namespace.
        patterns.put(key(35, 3, 201, 204), (values, env) -> {
            StructuredQName attName = verifyQName(values.get(2), env);
            AxisExpression arg = new AxisExpression(AxisInfo.ATTRIBUTE,
                                                    new NameTest(Type.ATTRIBUTE, attName.getNamespaceUri(),
                                                                 attName.getLocalPart(),
                                                                 env.getConfiguration().getNamePool()));
            arg.setLocation(env.getContainingLocation());
            StructuredQName name = verifyFunctionQName(values.get(0), env);
            List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(name, 1),
                                                 new Expression[]{arg}, null, env, reasons);
        });

        // The argument is a string literal made from the raw text of values.get(1).
        patterns.put(key(35, 202, 204), (values, env) -> {
            Expression arg = StringLiteral.makeLiteral(StringValue.makeStringValue(values.get(1)));
            arg.setLocation(env.getContainingLocation());
            StructuredQName name = verifyFunctionQName(values.get(0), env);
            List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(name, 1),
                                                 new Expression[]{arg}, null, env, reasons);
        });

        // Two child element steps joined by a SlashExpression, so the second is evaluated from
        // each node the first selects. Both names go through verifyElementQName, and each step
        // carries its own location.
        patterns.put(key(201, 2, 201), (values, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName name1 = verifyElementQName(values.get(0), env);
            AxisExpression axis1 = new AxisExpression(AxisInfo.CHILD,
                                                      new NameTest(Type.ELEMENT, name1.getNamespaceUri(),
                                                                   name1.getLocalPart(), env.getConfiguration().getNamePool()));
            axis1.setLocation(env.getContainingLocation());
            StructuredQName name2 = verifyElementQName(values.get(2), env);
            AxisExpression axis2 = new AxisExpression(AxisInfo.CHILD,
                                                      new NameTest(Type.ELEMENT, name2.getNamespaceUri(), name2.getLocalPart(),
                                                                   env.getConfiguration().getNamePool()));
            axis2.setLocation(env.getContainingLocation());
            return new SlashExpression(axis1, axis2);
        });


        // union of two child element steps
        patterns.put(key(201, 1, 201), (values, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName name1 = verifyElementQName(values.get(0), env);
            AxisExpression axis1 = new AxisExpression(AxisInfo.CHILD,
                                                      new NameTest(Type.ELEMENT, name1.getNamespaceUri(),
                                                                   name1.getLocalPart(), env.getConfiguration().getNamePool()));
            axis1.setLocation(env.getContainingLocation());
            StructuredQName name2 = verifyElementQName(values.get(2), env);
            AxisExpression axis2 = new AxisExpression(AxisInfo.CHILD,
                                                      new NameTest(Type.ELEMENT, name2.getNamespaceUri(), name2.getLocalPart(),
                                                                   env.getConfiguration().getNamePool()));
            axis2.setLocation(env.getContainingLocation());
            return new VennExpression(axis1, 1, axis2);
        });

        // Child element step followed by an attribute step. values.get(2) is never read; the
        // element name comes from values.get(0) and the attribute name from values.get(3).
        patterns.put(key(201, 2, 3, 201), (values, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName name = verifyElementQName(values.get(0), env);
            AxisExpression axis1 = new AxisExpression(AxisInfo.CHILD,
                                                      new NameTest(Type.ELEMENT, name.getNamespaceUri(),
                                                                   name.getLocalPart(), env.getConfiguration().getNamePool()));
            axis1.setLocation(env.getContainingLocation());

            StructuredQName attName = verifyQName(values.get(3), env);
            AxisExpression axis2 = new AxisExpression(AxisInfo.ATTRIBUTE,
                                                      new NameTest(Type.ATTRIBUTE, attName.getNamespaceUri(),
                                                                   attName.getLocalPart(),
                                                                   env.getConfiguration().getNamePool()));
            axis2.setLocation(env.getContainingLocation());
            return new SlashExpression(axis1, axis2);
        });

        // Same shape with a variable reference as the left operand: values.get(1) names the
        // variable and values.get(4) the attribute. No policy check is needed because no element
        // name is resolved.
        patterns.put(key(21, 201, 2, 3, 201), (values, env) -> {
            StructuredQName varName = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(varName);
            varRef.setLocation(env.getContainingLocation());
            StructuredQName attName = verifyQName(values.get(4), env);
            AxisExpression axis2 = new AxisExpression(AxisInfo.ATTRIBUTE,
                                                      new NameTest(Type.ATTRIBUTE, attName.getNamespaceUri(),
                                                                   attName.getLocalPart(),
                                                                   env.getConfiguration().getNamePool()));
            axis2.setLocation(env.getContainingLocation());
            return new SlashExpression(varRef, axis2);
        });

        // variable reference with a numeric predicate
        patterns.put(key(21, 201, 4, 209, 203), (values, env) -> {
            StructuredQName varName = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(varName);
            varRef.setLocation(env.getContainingLocation());
            // Only the exact text "1" takes the FirstItemExpression shortcut. Text that differs,
            // such as "1.0", and every other number is turned into a numeric literal and used as a
            // filter subscript.
            if (values.get(3).equals("1")) {
                return FirstItemExpression.makeFirstItemExpression(varRef);
            } else {
                Expression subscript = toNumericLiteral(values.get(3));
                subscript.setLocation(env.getContainingLocation());
                return new FilterExpression(varRef, subscript);
            }
        });

        // lookup on a variable with an NCName key
        patterns.put(key(21, 201, 213, 201), (values, env) -> {
            StructuredQName varName = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(varName);
            varRef.setLocation(env.getContainingLocation());
            // The key text must be a valid NCName or the rule declines; an accepted key is passed
            // to LookupExpression as a string literal.
            if (!NameChecker.isValidNCName(values.get(3))) {
                return null;
            }
            return new LookupExpression(varRef, new StringLiteral(values.get(3)));
        });

        // Variable compared with a string literal through GeneralComparison20, with operator code
        // 6 passed unchanged. This rule and the four comparison and arithmetic rules after it all
        // decline in backwards compatible mode.
        patterns.put(key(21, 201, 6, 202), (values, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName name = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(name);
            varRef.setLocation(env.getContainingLocation());
            Expression comparand = new StringLiteral(values.get(3));
            comparand.setLocation(env.getContainingLocation());
            return new GeneralComparison20(varRef, 6, comparand);
        });

        // Same as the previous rule, but with operator code 22.
        patterns.put(key(21, 201, 22, 202), (values, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName name = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(name);
            varRef.setLocation(env.getContainingLocation());
            Expression comparand = new StringLiteral(values.get(3));
            comparand.setLocation(env.getContainingLocation());
            return new GeneralComparison20(varRef, 22, comparand);
        });

        // Numeric-comparand forms of the two rules above; values.get(3) is read through
        // toNumericLiteral instead of becoming a string literal.
        patterns.put(key(21, 201, 6, 209), (values, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName name = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(name);
            varRef.setLocation(env.getContainingLocation());
            Expression comparand = toNumericLiteral(values.get(3));
            comparand.setLocation(env.getContainingLocation());
            return new GeneralComparison20(varRef, 6, comparand);
        });

        patterns.put(key(21, 201, 22, 209), (values, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName name = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(name);
            varRef.setLocation(env.getContainingLocation());
            Expression comparand = toNumericLiteral(values.get(3));
            comparand.setLocation(env.getContainingLocation());
            return new GeneralComparison20(varRef, 22, comparand);
        });

        // Variable combined with a number by ArithmeticExpression, using operator code 15.
        patterns.put(key(21, 201, 15, 209), (values, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName name = verifyQName(values.get(1), env);
            Expression varRef = env.bindVariable(name);
            varRef.setLocation(env.getContainingLocation());
            Expression addend = toNumericLiteral(values.get(3));
            addend.setLocation(env.getContainingLocation());
            return new ArithmeticExpression(varRef, 15, addend);
        });

        // explicit axis step with an element name test
        patterns.put(key(36, 201), (values, env) -> {
            // getAxisNumber turns the axis name in values.get(0) into an index into
            // AxisInfo.isForwards. Reverse axes and the attribute and namespace axes decline. That
            // leaves forward axes, where an element name test is built.
            int axis = AxisInfo.getAxisNumber(values.get(0));
            if (!AxisInfo.isForwards[axis] || axis == AxisInfo.ATTRIBUTE || axis == AxisInfo.NAMESPACE) {
                // axis not handled by quick parser
                return null;
            }
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName name = verifyElementQName(values.get(1), env);
            return new AxisExpression(axis,
                                      new NameTest(Type.ELEMENT, name.getNamespaceUri(),
                                                   name.getLocalPart(), env.getConfiguration().getNamePool()));
        });

        // empty map or array constructor
        patterns.put(key(60, 215), (values, env) -> {
            // values.get(0) chooses between an empty HashTrieMap and the shared empty array; any
            // other text declines.
            if (values.get(0).equals("map")) {
                return Literal.makeLiteral(new HashTrieMap());
            } else if (values.get(0).equals("array")) {
                return Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY);
            } else {
                return null;
            }
        });

        // Two-token forms that read no token text: this one builds an empty array literal, and the
        // next builds the empty sequence.
        patterns.put(key(4, 203), (values, env) -> Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY));

        patterns.put(key(5, 204), (values, env) -> Literal.makeLiteral(EmptySequence.getInstance()));

    }

    public QuickXPathParser() {
    }


    /**
     * Parse an expression. If possible use a fast-track rule, otherwise return null.
     *
     * @param t          the tokenizer
     * @param env        the static context
     * @param expression the expression as a string
     * @param start      the start offset in the expression
     * @param terminator the terminator token: the quickparser must consume all tokens up to the
     *                   terminator, and must not consume the terminator token
     * @return the result of quick parsing, or null if no rule applies
     */
    @Override
    public Expression parse(Tokenizer t, StaticContext env,
                            String expression, int start, int terminator) {

        // Text more than 30 characters long after start is rejected before tokenizing, unless the
        // terminator code is 215. For example, start 0 with a 31-character expression returns null
        // at once.
        if (expression.length() - start > 30 && terminator != 215) {
            return null;
        }
        // Contexts reporting an XPath version below 31 are never quick-parsed.
        if (env.getXPathVersion() < 31) {
            return null;
        }
        try {
            // Tokenizing from start primes currentToken with the first token. The loop then
            // records each code and text until either the end code 0 or the terminator is current,
            // leaving the terminator unconsumed as the contract requires.
            t.tokenize(expression, start, -1);
            List<Integer> tokenTypes = new ArrayList<>();
            List<String> tokenValues = new ArrayList<>();
            while (t.currentToken != 0 && t.currentToken != terminator) {
                // Checked before adding, so at most seven tokens are collected. Seven eight-bit
                // codes fill 56 bits of the long key, and the longest rule has five tokens.
                if (tokenTypes.size() > 6) {
                    return null;
                }
                tokenTypes.add(t.currentToken);
                tokenValues.add(t.currentTokenValue);
                t.next();
                if (t.currentToken == 215) {
                    t.lookAhead();
                }
            }
            // Stopping at the end code 0 counts as failure unless 0 is itself the terminator.
            if (t.currentToken != terminator) {
                return null;
            }

            long keyValue = key(tokenTypes);
            ExpressionMaker maker = patterns.get(keyValue);
            if (maker == null) {
                return null;
            }
            // A maker may decline by returning null; only a built expression gets the containing
            // location.
            Expression result = maker.make(tokenValues, env);
            if (result != null) {
                result.setLocation(env.getContainingLocation());
            }
            return result;
        } catch (XPathException err) {
            // Any XPathException from tokenizing, name resolution or binding yields null instead
            // of an error.
            return null;
        }
    }

    /**
     * Packs each token code into its own byte, with the first token in the highest byte; for
     * example, key(3, 201) is (3 << 8) + 201 = 969. Codes must fit in eight bits for distinct
     * sequences to give distinct keys. A leading zero code would collide with the shorter
     * sequence, which the parse loop avoids by stopping at code 0.
     */
    private static long key(List<Integer> tokens) {
        long key = 0;
        for (int token : tokens) {
            key = (key << 8) + token;
        }
        return key;
    }


    /**
     * Varargs form used to build the map keys. It must compute exactly what the list form
     * computes, or no pattern would ever match.
     */
    private static long key(int... tokens) {
        long key = 0;
        for (int token : tokens) {
            key = (key << 8) + token;
        }
        return key;
    }


    /**
     * Parses a lexical QName with the context's namespace resolver; an unprefixed name gets
     * NamespaceUri.NULL, as used here for variables and attributes. A parse failure throws
     * XPathException, which parse turns into null.
     */
    static StructuredQName verifyQName(String name, StaticContext env) throws XPathException {
            QNameParser qNameParser = new QNameParser(env.getNamespaceResolver());
            return qNameParser.parse(name, NamespaceUri.NULL);
    }

    /**
     * Same parse, but an unprefixed name falls into the context's default element namespace.
     */
    static StructuredQName verifyElementQName(String name, StaticContext env) throws XPathException {
        QNameParser qNameParser = new QNameParser(env.getNamespaceResolver());
        return qNameParser.parse(name, env.getDefaultElementNamespace());
    }

    /**
     * Same parse, but an unprefixed name falls into the context's default function namespace.
     */
    static StructuredQName verifyFunctionQName(String name, StaticContext env) throws XPathException {
        QNameParser qNameParser = new QNameParser(env.getNamespaceResolver());
        return qNameParser.parse(name, env.getDefaultFunctionNamespace());
    }

    /**
     * Text that parses to NaN gives null rather than a literal.
     */
    private static Expression toNumericLiteral(String value) {
        NumericValue number = NumericValue.parseNumber(value);
        if (number.isNaN()) {
            return null;
        }
        return Literal.makeLiteral(number);
    }

}
