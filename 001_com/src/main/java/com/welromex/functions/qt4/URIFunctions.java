/*
 * Serves as the shared base for URI functions: it holds the tables of known schemes and default
 * ports, the string keys used in option maps and result maps, per-call option state, and
 * percent-encoding helpers for path segments, query parts and fragment identifiers. Calls built
 * through makeFunctionCall always get an options map as their second argument, so checkOptions can
 * read the map and set the separator and flag fields. Those fields live on the function object and
 * encodeQueryPart reads querySeparator, so checkOptions has to run before query encoding for that
 * option to take effect.
 */
package com.welromex.functions.qt4;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.DefaultedArgumentExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public abstract class URIFunctions extends SystemFunction {

    protected static HashSet<String> hierarchicalSchemes = new HashSet<>(Arrays.asList(
            "http", "https", "ftp", "file"
    ));

    protected static HashSet<String> nonHierarchicalSchemes = new HashSet<>(Arrays.asList(
            "urn", "mailto", "news", "tel", "tag", "jar"
    ));

    /**
     * Maps a scheme name to its default port as a string; filled once by the static block below
     * and shared by all instances.
     */
    protected static HashMap<String, String> defaultPorts = new HashMap<>();

    //Option keys
    protected static final AtomicValue URI = new StringValue("uri");
    protected static final AtomicValue PATH_SEPARATOR = new StringValue("path-separator");
    protected static final AtomicValue QUERY_SEPARATOR = new StringValue("query-separator");
    protected static final AtomicValue ALLOW_DEPRECATED_FEATURES = new StringValue("allow-deprecated-features");
    protected static final AtomicValue OMIT_DEFAULT_PORTS = new StringValue("omit-default-ports");
    protected static final AtomicValue UNC_PATH = new StringValue("unc-path");

    //Map keys
    protected static final AtomicValue SCHEME = new StringValue("scheme");
    protected static final AtomicValue AUTHORITY = new StringValue("authority");
    protected static final AtomicValue USERINFO = new StringValue("userinfo");
    protected static final AtomicValue HOST = new StringValue("host");
    protected static final AtomicValue PORT = new StringValue("port");
    protected static final AtomicValue PATH = new StringValue("path");
    protected static final AtomicValue FILEPATH = new StringValue("filepath");
    protected static final AtomicValue PATH_SEGMENTS = new StringValue("path-segments");
    protected static final AtomicValue QUERY_PARAMETERS = new StringValue("query-parameters");
    protected static final AtomicValue QUERY = new StringValue("query");
    protected static final AtomicValue KEY = new StringValue("key");
    protected static final AtomicValue VALUE = new StringValue("value");
    protected static final AtomicValue FRAGMENT = new StringValue("fragment");
    protected static final AtomicValue HIERARCHICAL = new StringValue("hierarchical");


    static {
        defaultPorts.put("http", "80");
        defaultPorts.put("https", "443");
        defaultPorts.put("ssh", "22");
        defaultPorts.put("ftp", "21");
    }

    /**
     * ASCII characters that are left unescaped: letters, digits, "-._~!$&'()*+,;=" and ':' and '@'
     */
    protected final static Set<Character> unescapedUriCharacters = unmodifiable(new HashSet<Character>() {{
        // Built through an instance initializer of an anonymous HashSet, then wrapped read-only so
        // the shared table cannot be changed by the encoders.
        for (char ch = 'A'; ch <= 'Z'; ++ch) add(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch) add(ch);
        for (char ch = '0'; ch <= '9'; ++ch) add(ch);

        add('-');
        add('.');
        add('_');
        add('~');
        add('!');
        add('$');
        add('&');
        add('\'');
        add('(');
        add(')');
        add('*');
        add('+');
        add(',');
        add(';');
        add('=');
        add(':');
        add('@');

    }});

    private static Set<Character> unmodifiable(Set<Character> chars) {
        return Collections.unmodifiableSet(chars);
    }

    // Values set as result of processing options
    protected char pathSeparator = '/';
    /**
     * These defaults apply until checkOptions overrides them; checkOptions changes nothing when
     * the arity is not 2.
     */
    protected char querySeparator = '&';
    protected boolean allowDeprecatedFeatures = false;
    protected boolean omitDefaultPorts = false;
    protected boolean hierarchical = true;
    protected boolean uncPath = false;


    @Override
    public Expression makeFunctionCall(Expression... arguments) {
        // The result always has two arguments: an explicit second argument is kept unless it is a
        // DefaultedArgumentExpression, and in every other case an empty map literal takes its
        // place, so f(x) becomes f(x, map{}).
        Expression[] newArgs = new Expression[2];
        newArgs[0] = arguments[0];
        if (arguments.length >= 2 && !(arguments[1] instanceof DefaultedArgumentExpression)) {
            newArgs[1] = arguments[1];
        } else {
            newArgs[1] = Literal.makeLiteral(new DictionaryMap());
        }
        // Setting the arity to 2 makes getArity() return 2, which is the condition checkOptions
        // tests before reading the options.
        setArity(2);
        return super.makeFunctionCall(newArgs);
    }

    protected void checkOptions(Sequence[] arguments) throws XPathException {
        if (getArity() == 2) {
            MapItem options = (MapItem) arguments[1].head();
            // An empty sequence passed as the options is treated like an empty map, so every
            // option takes its default.
            if (options == null) {
                options = new DictionaryMap();
            }
            // The separators are reset on each call so a value from an earlier call on this object
            // does not carry over when the map omits it.
            pathSeparator = '/';
            querySeparator = '&';
            if (options.get(PATH_SEPARATOR) != null) {
                String str = options.get(PATH_SEPARATOR).getStringValue();
                // An empty string or a longer one such as "::" is rejected with FOXX0000.
                if (str.length() != 1) {
                    throw new XPathException("The path separator must be a single character", "FOXX0000");
                }
                pathSeparator = str.charAt(0);
            }
            if (options.get(QUERY_SEPARATOR) != null) {
                String str = options.get(QUERY_SEPARATOR).getStringValue();
                if (str.length() != 1) {
                    throw new XPathException("The query separator must be a single character", "FOXX0000");
                }
                querySeparator = str.charAt(0);
            }
            // Each flag is false when its key is absent and otherwise takes the effective boolean
            // value of the entry.
            allowDeprecatedFeatures = options.get(ALLOW_DEPRECATED_FEATURES) != null && options.get(ALLOW_DEPRECATED_FEATURES).effectiveBooleanValue();
            omitDefaultPorts = options.get(OMIT_DEFAULT_PORTS) != null && options.get(OMIT_DEFAULT_PORTS).effectiveBooleanValue();
            uncPath = options.get(UNC_PATH) != null && options.get(UNC_PATH).effectiveBooleanValue();
        }

    }

    /**
     * Escape a sequence of characters as required for use within {@code URI Path Segments}
     *
     * @param value The value to escape (if necessary)
     * @return The possibly modified string
     */
    protected String encodePathSegment(GroundedValue value) throws XPathException {

        String input = value.getStringValue();
        StringBuilder output = new StringBuilder();

        for (int pos = 0; pos < input.length(); pos++) {
            char ch = input.charAt(pos);
            // ASCII characters outside the unescaped set become %XX and all other characters pass
            // through unchanged; for example "a b/c" becomes "a%20b%2Fc", and an accented letter
            // stays as it is.
            if (ch <= 0x7f && !unescapedUriCharacters.contains(ch)) {
                output.append("%");
                output.append(toTwoHexDigits(ch));
            } else {
                output.append(ch);
            }
        }
        return output.toString();
    }

    /**
     * Escape a sequence of characters as required for use within {@code URI Query Parts}
     *
     * @param value The value to escape (if necessary)
     * @return The possibly modified string
     */
    protected String encodeQueryPart(GroundedValue value) throws XPathException {

        String input = value.getStringValue();
        StringBuilder output = new StringBuilder();
        for (int pos = 0; pos < input.length(); pos++) {
            char ch = input.charAt(pos);

            // The configured separator is tested first so it is always escaped, even when it is
            // normally unescaped: with ';' as separator, "a;b" becomes "a%3Bb".
            if (ch == querySeparator) {
                output.append("%");
                output.append(toTwoHexDigits(querySeparator));
            } else {
                switch (ch) {
                    // '=' and '&' are escaped even though they are in the unescaped set, since
                    // they delimit keys, values and parameters in a query; with the default
                    // separator, '&' is already handled by the first branch.
                    case '=':
                        output.append("%3D");
                        break;
                    case '/':
                    case '?':
                        // These two characters are passed through unescaped
                        output.append(ch);
                        break;
                    case '&':
                        output.append("%26");
                        break;
                    default:
                        if (ch <= 0x7f && !unescapedUriCharacters.contains(ch)) {
                            output.append("%");
                            output.append(toTwoHexDigits(ch));
                        } else {
                            output.append(ch);
                        }
                }
            }
        }

        return output.toString();
    }

    /**
     * Escape a sequence of characters as required for use within {@code URI Fragment Identifier References}
     *
     * @param value The value to escape (if necessary)
     * @return The possibly modified string
     */
    protected String encodeFragmentIdentifier(GroundedValue value) throws XPathException {

        String input = value.getStringValue();
        StringBuilder output = new StringBuilder();

        for (int pos = 0; pos < input.length(); pos++) {
            char ch = input.charAt(pos);

            // Only '/' and '?' are kept among the characters that would otherwise be escaped, so
            // "a b/c?d#e" becomes "a%20b/c?d%23e".
            if (ch <= 0x7f && !unescapedUriCharacters.contains(ch)) {
                switch (ch) {
                    case '/':
                    case '?':
                        output.append(ch);
                        break;
                    default:
                        output.append("%");
                        output.append(toTwoHexDigits(ch));
                }
            } else {
                output.append(ch);
            }

        }

        return output.toString();
    }

    private String toTwoHexDigits(int ch) {
        // Pads to two upper-case hex digits, so a tab (9) gives "09" and a space gives "20".
        return String.format("%02X", ch);
    }


}
