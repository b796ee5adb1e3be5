/*
 * Parses the restricted XPath used for the selector and field of identity constraints and turns it
 * into a streaming pattern. parseSelector tokenizes the whole string, then descends through
 * parseUnionExpression, parseRelativePath and parseStepExpression, which build union, slash and
 * axis expressions directly and reject anything outside the subset. The isFieldSubset flag is set
 * by parseSelector and read during step parsing, so parseSelector must run before the parse
 * methods. After simplification and type checking, the expression is kept for
 * getOptimizedExpression and handed to StreamingPatternMaker.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * SelectionParser is used to parse the selector and field expressions in identity constraint definitions
 */

public class SelectionParser extends XPathParser {

    /**
     * Set on each parseSelector call; parseStepExpression reads it so that attribute steps are
     * allowed only in fields.
     */
    boolean isFieldSubset;
    /**
     * Holds the type-checked expression from the most recent parseSelector call, and stays null
     * until one gets past type checking.
     */
    Expression optimizedExpression;

    public SelectionParser(StaticContext env) {
        super(env);
    }

    /**
     * Parse the selector or field. The parser sets isFieldSubset to the value of isField,
     * and parses the expression as a union of relative paths
     *
     * @param expression      the expression to be parsed
     * @param env             the static context for the expression
     * @param isField         true to check the stricter rules that apply for a Field; false for a Selector
     * @return the streaming pattern made from the parsed expression
     * @throws XPathException if the expression contains a syntax error
     */
    public Pattern parseSelector(String expression, StaticContext env, boolean isField)
            throws XPathException {
        this.env = env;
        charChecker = env.getConfiguration().getValidCharacterChecker();
        // Must be assigned before parsing starts, because the step rules depend on it.
        isFieldSubset = isField;
        t = new Tokenizer();
        t.languageLevel = 20;
        QNameParser qp = new QNameParser(env.getNamespaceResolver());
        setQNameParser(qp);
        try {
            t.tokenize(expression, 0, -1);
        } catch (XPathException err) {
            // A tokenizing failure is reported through grumble, the same route as the syntax
            // errors found later.
            grumble(err.getMessage());
        }
        Expression exp = parseUnionExpression();
        // token 0: end of the expression
        if (t.currentToken != 0) {
            // Once the union has been parsed, any remaining token is trailing text; for example
            // "a/b c" stops at "c" and is rejected here.
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }
        exp.setLocation(makeLocation());
        exp.setRetainedStaticContext(env.makeRetainedStaticContext());

        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // Type checking assumes the context item may be any node; the result is what gets stored
        // and turned into a pattern.
        exp = exp.simplify().typeCheck(visitor,
                                env.getConfiguration().makeContextItemStaticInfo(AnyNodeTest.getInstance(), true));
        optimizedExpression = exp;
        List<String> reasonsForFailure = new ArrayList<String>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(exp, env.getConfiguration(), reasonsForFailure);
        // Any recorded reason fails the parse, even if a pattern was returned, and only the first
        // reason is reported.
        if (!reasonsForFailure.isEmpty()) {
            throw new XPathException(reasonsForFailure.get(0));
        }
        return pattern;
    }

    protected Expression parseUnionExpression() throws XPathException {
        Expression exp = parseRelativePath();
        // token 1: union operator
        while (t.currentToken == 1) {
            // The keyword and '|' arrive as the same token, so the token text decides: "a | b" is
            // accepted and "a union b" is rejected.
            if (t.currentTokenValue.equals("union")) {
                grumble("Union operator in the selector/field XPath subset must be written as '|'");
            }
            nextToken();
            // Unions nest to the left, so "a|b|c" becomes ((a|b)|c).
            exp = new VennExpression(exp, 1, parseRelativePath());
            setLocation(exp);
        }
        return exp;
    }

    @Override
    protected Expression parseRelativePath() throws XPathException {
        boolean first = true;
        Expression exp = parseStepExpression();
        // token 2: '/', token 8: '//'
        while ((t.currentToken == 2) || (t.currentToken == 8)) {
            // '//' is accepted only as the first operator directly after a leading '.', so ".//a"
            // passes while "a//b" and "./a//b" fail.
            if (t.currentToken == 8 && !(first && (exp instanceof ContextItemExpression))) {
                grumble("The // operator can be used only at the start of the path, preceded by '.'");
            }
            first = false;
            int op = t.currentToken;
            nextToken();
            Expression next = parseStepExpression();
            if (op == 2) {
                exp = new SlashExpression(exp, next);
            } else {
                // A descendant-or-self step with no node test is put in front of the next step;
                // for ".//a" the leading '.' is then dropped, leaving that step followed by a.
                AxisExpression ae = new AxisExpression(AxisInfo.DESCENDANT_OR_SELF, null);
                setLocation(ae);
                SlashExpression se = new SlashExpression(ae, next);
                setLocation(se);
                if (exp instanceof ContextItemExpression) {
                    exp = se;
                } else {
                    exp = new SlashExpression(exp, se);
                }
            }
            setLocation(exp);
        }
        return exp;
    }

    protected Expression parseStepExpression() throws XPathException {

        switch (t.currentToken) {
            case 3: // '@'
                // The '@' shorthand is refused in a selector, just as the explicit attribute axis
                // is below.
                if (!isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                nextToken();
                switch (t.currentToken) {
                    case 201:
                    case 207:
                    case 208:
                        // Only the same three tokens that start a plain name test may follow '@'.
                        Expression ae2 = new AxisExpression(AxisInfo.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                        setLocation(ae2);
                        return ae2;
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        return null;
                }

            case 36: // explicit axis name
                int axis = AxisInfo.getAxisNumber(t.currentTokenValue);
                // Of the explicit axes, only child and attribute are accepted, and attribute again
                // only in a field.
                if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE) {
                    grumble("Only the child and attribute axes are permitted");
                }
                if (axis == AxisInfo.ATTRIBUTE && !isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                // The node test is parsed against the axis's principal node kind, so a name
                // matches elements on child and attributes on attribute.
                short principalNodeType = AxisInfo.principalNodeType[axis];
                nextToken();
                switch (t.currentToken) {
                    case 201:
                    case 207:
                    case 208:
                        Expression ae3 = new AxisExpression(axis, parseNodeTest(principalNodeType));
                        setLocation(ae3);
                        return ae3;
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        return null;
                }

            case 201:
            case 207:
            case 208:
                // A bare name test means the child axis, as in full XPath.
                Expression ae = new AxisExpression(AxisInfo.CHILD, parseNodeTest(Type.ELEMENT));
                setLocation(ae);
                return ae;

            case 205: // '.'
                nextToken();
                // parseRelativePath checks for this expression type to allow a following '//'.
                Expression cie = new ContextItemExpression();
                setLocation(cie);
                return cie;

            default:
                grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
                return null;
        }
    }

    /**
     * Returns null if parseSelector has not yet got as far as type checking.
     */
    public Expression getOptimizedExpression() {
        return optimizedExpression;
    }
}
