/*
 * Parses a string with java.net.URI and returns a map of its components. A syntax error is not
 * raised. Instead the map holds only isValid, isAbsolute and isOpaque, all false, plus the
 * parser's message. For a valid URI the flags come from the parsed URI, and each component is
 * added only when present, so absent parts are missing keys rather than empty strings.
 */
package com.welromex.functions.extfn;

import java.net.URI;
import java.net.URISyntaxException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * saxon:analyze-uri(): returns a map describing the parts of the supplied URI. An invalid URI gives
 * isValid=false and the parser's message under "error".
 */
public class AnalyzeUri extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String in = arguments[0].head().getStringValue();
        DictionaryMap result = new DictionaryMap();
        URI uri;
        try {
            uri = new URI(in);
        } catch (URISyntaxException e) {
            result.initialPut("isValid", BooleanValue.FALSE);
            result.initialPut("isAbsolute", BooleanValue.FALSE);
            result.initialPut("isOpaque", BooleanValue.FALSE);
            result.initialPut("error", new StringValue(e.getMessage()));
            return result;
        }
        result.initialPut("isValid", BooleanValue.TRUE);
        result.initialPut("isAbsolute", BooleanValue.get(uri.isAbsolute()));
        result.initialPut("isOpaque", BooleanValue.get(uri.isOpaque()));
        if (uri.getPort() != -1) {
            result.initialPut("port", Int64Value.makeIntegerValue(uri.getPort()));
        }
        if (uri.getRawQuery() != null) {
            DictionaryMap params = new DictionaryMap();
            // Values come from the raw query, so they stay percent-encoded. Each pair is split at
            // its first '=', and a pair without one maps to "": "a=1&b" gives a→"1", b→"".
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                params.initialPut(eq < 0 ? pair : pair.substring(0, eq),
                                  new StringValue(eq < 0 ? "" : pair.substring(eq + 1)));
            }
            result.initialPut("queryParams", params);
        }
        // put skips null components, so a URI with no fragment has neither fragment nor
        // rawFragment keys.
        put(result, "authority", uri.getAuthority());
        put(result, "rawAuthority", uri.getRawAuthority());
        put(result, "userInfo", uri.getUserInfo());
        put(result, "rawUserInfo", uri.getRawUserInfo());
        put(result, "scheme", uri.getScheme());
        put(result, "host", uri.getHost());
        put(result, "schemeSpecificPart", uri.getSchemeSpecificPart());
        put(result, "rawSchemeSpecificPart", uri.getRawSchemeSpecificPart());
        put(result, "path", uri.getPath());
        put(result, "rawPath", uri.getRawPath());
        put(result, "query", uri.getQuery());
        put(result, "rawQuery", uri.getRawQuery());
        put(result, "fragment", uri.getFragment());
        put(result, "rawFragment", uri.getRawFragment());
        put(result, "asciiString", uri.toASCIIString());
        return result;
    }

    private static void put(DictionaryMap map, String key, String value) {
        if (value != null) {
            map.initialPut(key, new StringValue(value));
        }
    }
}
