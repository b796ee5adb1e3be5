/*
 * Loads stub function signatures from a JSON text and serves them as a function library.
 * loadSignatures gets the whole text through readText, parses it with the nested JsonReader into
 * Maps, Lists, Strings, Doubles, Booleans and nulls, and turns each signature into a
 * SpecificFunctionType stored in the shared functions map under its name and arity. isAvailable
 * and getFunctionItem only look up that map, so nothing is available until loadSignatures has run.
 * Every StubFunction it holds throws when called.
 */
package com.welromex.ee.extfn.js;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * A library of stub functions: the signatures of extension functions that are implemented only in
 * the browser, loaded from a JSON document. A stylesheet calling them can be compiled (and
 * exported) outside the browser; calling one of them here raises a dynamic error.
 *
 * <p>The JSON document is an array of signatures, or an object whose "functions" property holds
 * that array. Each signature is an object with the properties "name" (the function name as an
 * EQName, {@code Q{uri}local}), "params" (an array holding the sequence type of each parameter;
 * absent for a function with no parameters) and "as" (the sequence type of the result; absent
 * means {@code item()*}).</p>
 */

public class StubFunctionLibrary implements FunctionLibrary {

    private final Configuration config;
    /**
     * Keyed by name plus arity, so one name with different parameter counts gives separate
     * entries, and a later signature with an equal key overwrites the earlier one.
     */
    private final Map<SymbolicName.F, StubFunction> functions = new HashMap<>();

    public StubFunctionLibrary(Configuration config) {
        this.config = config;
    }

    /**
     * Load the signatures of the functions in this library. Signatures loaded later replace
     * earlier ones with the same name and arity.
     * @param jsonSignatures the JSON document holding the signatures
     * @throws XPathException if the document cannot be read, is not well-formed JSON, or contains
     * an invalid name or sequence type
     */

    public void loadSignatures(StreamSource jsonSignatures) throws XPathException {
        String text = readText(jsonSignatures);
        Object doc = new JsonReader(text).readDocument();
        // When the top level is an object, only its "functions" property is used; if that property
        // is missing, get gives null, which fails the List check below.
        if (doc instanceof Map) {
            doc = ((Map<?, ?>) doc).get("functions");
        }
        if (!(doc instanceof List)) {
            throw new XPathException("Stub function library: expected an array of function signatures");
        }
        // One context and parser, built from the configuration, are reused for every sequence type
        // in the document.
        IndependentContext env = new IndependentContext(config);
        XPathParser parser = new XPathParser(env);
        for (Object entry : (List<?>) doc) {
            if (!(entry instanceof Map)) {
                throw new XPathException("Stub function library: each function signature must be a JSON object");
            }
            Map<?, ?> sig = (Map<?, ?>) entry;
            Object name = sig.get("name");
            if (!(name instanceof String)) {
                throw new XPathException("Stub function library: function signature has no name");
            }
            StructuredQName qName;
            try {
                // An IllegalArgumentException from the name conversion is reported as an invalid
                // function name, keeping all failures of this method as XPathException.
                qName = StructuredQName.fromEQName((String) name);
            } catch (IllegalArgumentException e) {
                throw new XPathException("Stub function library: invalid function name " + name);
            }
            List<SequenceType> params = new ArrayList<>();
            Object p = sig.get("params");
            if (p instanceof List) {
                for (Object type : (List<?>) p) {
                    // Each entry is turned into text by String.valueOf before parsing, so a
                    // non-string entry such as the JSON number 1 arrives as the Double text "1.0".
                    params.add(parser.parseSequenceType(String.valueOf(type), env));
                }
            } else if (p != null) {
                throw new XPathException("Stub function library: the params of " + name + " must be an array");
            }
            Object as = sig.get("as");
            // An absent or null "as" gives item()*; any other value is parsed as a sequence type
            // through its string form.
            SequenceType result = as == null ? SequenceType.ANY_SEQUENCE : parser.parseSequenceType(String.valueOf(as), env);
            SpecificFunctionType type = new SpecificFunctionType(params.toArray(new SequenceType[0]), result);
            // The arity is the number of parameter types; for example, params ["xs:string",
            // "xs:integer?"] gives the key (name, 2).
            SymbolicName.F key = new SymbolicName.F(qName, params.size());
            functions.put(key, new StubFunction(key, type));
        }
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        // A call matches only when both name and arity are equal to a loaded signature.
        return functions.containsKey(functionName);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        // Gives null for an unknown name or arity, and otherwise the same StubFunction object for
        // each request.
        return functions.get(functionName);
    }

    private static String readText(StreamSource source) throws XPathException {
        try {
            Reader reader = source.getReader();
            // The sources are tried in order: the character reader, then the byte stream decoded
            // as UTF-8, then the system ID opened as a URL.
            if (reader == null && source.getInputStream() != null) {
                reader = new InputStreamReader(source.getInputStream(), StandardCharsets.UTF_8);
            }
            if (reader == null && source.getSystemId() != null) {
                // The system ID must be an absolute URL; a malformed one raises
                // MalformedURLException, an IOException, which is reported by the catch below.
                reader = new InputStreamReader(new URL(source.getSystemId()).openStream(), StandardCharsets.UTF_8);
            }
            if (reader == null) {
                throw new XPathException("Stub function library: no JSON document supplied");
            }
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            // read gives -1 only at end of input, so the loop appends each chunk of up to 4096
            // characters until then.
            while ((n = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, n);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            throw new XPathException("Stub function library: cannot read the JSON document: " + e.getMessage(), e);
        }
    }

    /**
     * A function known only by its signature. Calling it fails, since its implementation exists
     * only in the browser.
     */

    private static class StubFunction implements FunctionItem {

        private final SymbolicName.F name;
        private final SpecificFunctionType type;

        StubFunction(SymbolicName.F name, SpecificFunctionType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public int getArity() {
            return name.getArity();
        }

        @Override
        public StructuredQName getFunctionName() {
            return name.getComponentName();
        }

        @Override
        public FunctionItemType getFunctionItemType() {
            // Returns the declared parameter and result types built from the signature, rather
            // than a general function type.
            return type;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // Throws whatever arguments are supplied; only the name, arity and type of a stub are
            // usable here.
            throw new XPathException("Function " + name + " is a stub: it can be called only in the browser");
        }
    }

    /**
     * Reads a JSON text into Java objects: Map (objects, in document order), List (arrays), String,
     * Double, Boolean, and null.
     */

    private static class JsonReader {

        private final String text;
        /**
         * Offset of the next unread character, shared by all the read methods and reported in
         * error messages.
         */
        private int pos = 0;

        JsonReader(String text) {
            this.text = text;
        }

        Object readDocument() throws XPathException {
            Object value = readValue();
            skipSpace();
            // Only whitespace may follow the top-level value; for example "[] x" reads the array,
            // skips the space, and fails at offset 3.
            if (pos < text.length()) {
                throw error("unexpected text after the JSON value");
            }
            return value;
        }

        private Object readValue() throws XPathException {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{': {
                    pos++;
                    // A LinkedHashMap keeps properties in document order; a repeated key replaces
                    // the earlier value but keeps its first position.
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (consume('}')) {
                        return map;
                    }
                    // Pairs are read while a comma follows, so a trailing comma, as in {"a":1,},
                    // fails with "expected a property name".
                    do {
                        skipSpace();
                        if (pos >= text.length() || text.charAt(pos) != '"') {
                            throw error("expected a property name");
                        }
                        String key = readString();
                        if (!consume(':')) {
                            throw error("expected ':'");
                        }
                        map.put(key, readValue());
                    } while (consume(','));
                    if (!consume('}')) {
                        throw error("expected ',' or '}'");
                    }
                    return map;
                }
                case '[': {
                    pos++;
                    List<Object> list = new ArrayList<>();
                    // An empty array is recognised directly; a trailing comma, as in [1,], instead
                    // reaches the default case with ']' and fails as an invalid value, since the
                    // number scan takes nothing.
                    if (consume(']')) {
                        return list;
                    }
                    do {
                        list.add(readValue());
                    } while (consume(','));
                    if (!consume(']')) {
                        throw error("expected ',' or ']'");
                    }
                    return list;
                }
                case '"':
                    return readString();
                default:
                    // Literals are matched as prefixes only, so "trueX" reads true and the
                    // leftover text then fails in the caller.
                    if (text.startsWith("true", pos)) {
                        pos += 4;
                        return Boolean.TRUE;
                    } else if (text.startsWith("false", pos)) {
                        pos += 5;
                        return Boolean.FALSE;
                    } else if (text.startsWith("null", pos)) {
                        pos += 4;
                        return null;
                    }
                    int start = pos;
                    // Any run of these characters is taken and Double.parseDouble decides: "1e3"
                    // gives 1000.0, while "1-2" or an empty run fails as an invalid value.
                    while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                        pos++;
                    }
                    try {
                        return Double.parseDouble(text.substring(start, pos));
                    } catch (NumberFormatException e) {
                        throw error("invalid value");
                    }
            }
        }

        private String readString() throws XPathException {
            // Steps over the opening quote, which the caller has already checked.
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    if (pos >= text.length()) {
                        // A backslash as the last character leaves the loop and is reported as an
                        // unterminated string.
                        break;
                    }
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw error("invalid escape");
                            }
                            try {
                                sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw error("invalid escape");
                            }
                            pos += 4;
                            break;
                        // Any other escaped character, such as a quote, backslash or slash, is
                        // appended as it stands.
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error("unterminated string");
        }

        /**
         * Skips whitespace first, so whitespace is allowed before every comma, colon and closing
         * bracket.
         */
        private boolean consume(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private XPathException error(String message) {
            // The offset is the position at the moment the error is created, which is where
            // reading stopped.
            return new XPathException("Stub function library: invalid JSON at offset " + pos + ": " + message);
        }
    }
}
