package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Utility class to parse XQuery update expressions (as a Saxon extension)
 */
public class UpdateParser {

    private UpdateParser() {
    }

    /**
     * Parse a transform expression
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseTransformExpression(XPathParser parser) throws XPathException {
        // syntax is
        // copy $x := expr (, $y := expr)* modify expr1 return expr2
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        List<CopyClause> clauseList = new ArrayList<>(4);
        // Each call consumes one "copy" keyword plus all of its comma-separated clauses, so "copy
        // $a := x, $b := y" and "copy $a := x copy $b := y" both end up in one list.
        while (tokenizer.currentToken == 219) { // "copy"
            parseCopyClause(parser, clauseList);
        }
        int modifyOffset = tokenizer.currentTokenStartOffset;
        parser.expect(68); // "modify"
        // After a keyword the tokenizer may be in another state; reset it so the following
        // ExprSingle is tokenized as an ordinary expression.
        tokenizer.setState(Tokenizer.DEFAULT_STATE);
        parser.nextToken();
        Expression updateExp = parser.parseExprSingle();
        updateExp = parser.makeTracer(updateExp, null);
        int returnOffset = tokenizer.currentTokenStartOffset;
        parser.expect(25); // "return"
        tokenizer.setState(Tokenizer.DEFAULT_STATE);
        parser.nextToken();
        Expression returnExp = parser.parseExprSingle();
        returnExp = parser.makeTracer(returnExp, null);
        // The revalidation mode comes from the module's "declare revalidation" setting, read when
        // the expression is built.
        int revalidationMode = ((QueryModule) parser.getStaticContext()).getRevalidationMode();
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);
        Expression e = copyExp;
        List<Expression> copyBindings = new ArrayList<>(clauseList.size());
        // Build the lets from the last clause to the first, so that the first copy clause ends up
        // outermost and each later clause can see earlier variables; the modify/return expression
        // sits innermost.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            CopyClause clause = clauseList.get(i);
            LetExpression let = clause.binding;
            VariableReference varRef = new LocalVariableReference(let);
            copyBindings.add(varRef);
            let.setAction(e);
            e = let;
        }
        // The copy bindings are references to the let variables, collected in reverse clause
        // order; the CopyModifyExpression uses them to know which copied trees it may update.
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // Pop one range variable for each clause declared in parseCopyClause; the parse of modify
        // and return needed them in scope, and anything after this expression must not see them.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            parser.undeclareRangeVariable(); // variable is no longer in scope
        }

        parser.setLocation(e, offset);
        return parser.makeTracer(e, null);
    }

    /**
     * Parse one "copy" clause and any comma-continued clauses after it, adding one CopyClause per
     * variable and declaring each variable in turn so later clauses and the modify/return
     * expressions can refer to it.
     */
    private static void parseCopyClause(XPathParser parser, List<CopyClause> clauseList) throws XPathException {
        boolean first = true;
        String varName;
        Tokenizer tokenizer = parser.getTokenizer();
        while (true) {
            CopyClause clause = new CopyClause();
            // The first clause's offset is taken at the "copy" keyword; later clauses take theirs
            // at the "$" that follows the comma.
            if (first) {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            clauseList.add(clause);
            parser.nextToken();
            if (first) {
                first = false;
            } else {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            parser.expect(21); // "$"
            parser.nextToken();
            parser.expect(201); // variable name
            varName = tokenizer.currentTokenValue;
            LetExpression letExpr = new LetExpression();
            StructuredQName varQName = parser.makeStructuredQName(varName, NamespaceUri.NULL);
            // Every copy variable is bound to exactly one node.
            letExpr.setRequiredType(SequenceType.SINGLE_NODE);
            letExpr.setVariableQName(varQName);
            clause.binding = letExpr;
            parser.nextToken();
            parser.expect(58); // ":="
            parser.nextToken();
            Expression rhs = parser.parseExprSingle();
            // Both checks report under XUTY0013 when the source does not evaluate to a single
            // node.
            Supplier<RoleDiagnostic> role = () -> new RoleDiagnostic(10, "copyModify", 0, "XUTY0013");
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, 16384, role);
            boolean preserve = ((QueryModule) parser.getStaticContext()).isPreserveNamespaces();
            CopyOf copy = new CopyOf(rhs, preserve, 4, null, true);
            // Mark the copy as made for update, so the copied tree can be changed by the modify
            // clause without affecting the source.
            copy.setCopyForUpdate(true);
            letExpr.setSequence(copy);
            // Declared before the next clause is parsed, so "copy $a := x, $b := $a/y" can use $a.
            parser.declareRangeVariable(letExpr);
            // A comma continues the same copy clause list; anything else ends it, leaving the
            // current token for the caller (normally "modify").
            if (tokenizer.currentToken != 7) { // ","
                break;
            }
        }
    }

    /**
     * Class holding information about one copy clause in a transform expression
     */

    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    /**
     * Parse an insert expression (XQuery update facility), resulting in an InsertExpression.
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseInsertExpression(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        parser.nextToken();
        Expression source = parser.parseExprSingle();
        // After the source expression the current token names the insert position; "as" needs one
        // more token to say first or last.
        int op = tokenizer.currentToken;
        int position = op;
        if (op == 71) { // "as"
            parser.nextToken();
            op = tokenizer.currentToken;
            if (op == 131 || op == 132) { // "first into" or "last into"
                position = op;
            } else {
                // grumble reports a static error; position keeps the "as" token only if it
                // returns.
                parser.grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (op == 133 || op == 134 || op == 135) { // "before", "after" or "into"
            position = op;
        } else {
            parser.grumble("insert position must be one of: before | after | as first into | as last into | into");
        }
        // Skip the position keyword so the target expression starts at the next token.
        parser.nextToken();
        Expression target = parser.parseExprSingle();

        // Construction mode and namespace inheritance and preservation are fixed from the static
        // context at parse time.
        QueryModule env = (QueryModule) parser.getStaticContext();
        int constructionMode = env.getConstructionMode();
        boolean inherit = env.isInheritNamespaces();
        boolean preserve = env.isPreserveNamespaces();

        Expression e = new InsertExpression(source, target, position, constructionMode, inherit, preserve);
        return parser.makeTracer(e, null);
    }

    /**
     * Parse a delete expression (XQuery update facility), resulting in a DeleteExpression.
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseDeleteExpression(XPathParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        Expression target = parser.parseExprSingle();
        Expression e = new DeleteExpression(target);
        return parser.makeTracer(e, null);
    }

    /**
     * Parse a replace node expression (XQuery update facility)
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseReplaceNodeExpression(XPathParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        Expression target = parser.parseExprSingle();
        parser.expect(136); // "with"
        parser.nextToken();
        Expression replacement = parser.parseExprSingle();

        QueryModule env = (QueryModule) parser.getStaticContext();

        Expression e = new ReplaceNodeExpression(target, replacement,
                env.getConstructionMode(),
                env.isInheritNamespaces());
        return parser.makeTracer(e, null);
    }

    /**
     * Parse a replace value of node expression (XQuery update facility)
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseReplaceValueExpression(XPathParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        Expression target = parser.parseExprSingle();
        parser.expect(136); // "with"
        parser.nextToken();
        Expression replacement = parser.parseExprSingle();
        Expression e = new ReplaceValueExpression(target, replacement);
        return parser.makeTracer(e, null);
    }

    /**
     * Parse a rename node expression (XQuery update facility)
     *
     * @param parser the Expression Parser
     * @return the expression that results from the parse
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    public static Expression parseRenameExpression(XPathParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        QueryModule env = (QueryModule) parser.getStaticContext();
        parser.nextToken();
        Expression target = parser.parseExprSingle();
        parser.expect(71); // "as"
        parser.nextToken();
        Expression newName = parser.parseExprSingle();

        boolean inherit = env.isInheritNamespaces();

        // The namespace resolver and default element namespace are captured so a new name given as
        // a lexical QName can be resolved later.
        Expression e = new RenameExpression(
                target, newName, env.getNamespaceResolver(), env.getDefaultElementNamespace(), inherit);
        return parser.makeTracer(e, null);
    }

}
