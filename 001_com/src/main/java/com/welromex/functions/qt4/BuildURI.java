package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.ma.map.RecordTest;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Assembles a URI string from a map of parts, using the separator and port settings inherited from
 * URIFunctions.
 */
public class BuildURI extends URIFunctions {

    private static RecordTest.Field f(String name, SequenceType type, boolean optional) {
        return new RecordTest.Field(name, type, optional);
    }

    private static final MapType STRING_MAP_TYPE = new MapType(BuiltInAtomicType.STRING, SequenceType.STRING_SEQUENCE);

    /**
     * Every field is optional, and the record is extensible, so keys beyond these are allowed in
     * the parts map.
     */
    public static RecordTest uriStructureRecord = RecordTest.extensible(
            f("uri", SequenceType.SINGLE_STRING, true),
            f("scheme", SequenceType.SINGLE_STRING, true),
            f("authority", SequenceType.SINGLE_STRING, true),
            f("userinfo", SequenceType.SINGLE_STRING, true),
            f("host", SequenceType.SINGLE_STRING, true),
            f("port", SequenceType.SINGLE_STRING, true),
            f("path", SequenceType.SINGLE_STRING, true),
            f("query", SequenceType.SINGLE_STRING, true),
            f("fragment", SequenceType.SINGLE_STRING, true),
            f("path-segments", SequenceType.STRING_SEQUENCE, true),
            f("query-parameters", SequenceType.one(STRING_MAP_TYPE), true));

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        //buildURI($parts as map(*)) as xs:string

        MapItem parts = (MapItem)arguments[0].head();
        checkOptions(arguments);
        hierarchical = true;

        // 1. Append the scheme, if present
        StringBuilder uri = new StringBuilder();
        String scheme = "";
        if (parts.get(SCHEME) != null) {
            scheme = parts.get(SCHEME).getStringValue();
            uri.append(scheme);

            // non-hierarchical URIs don't have '//'
            if (nonHierarchicalSchemes.contains(parts.get(SCHEME).getStringValue())) {
                hierarchical = false;
            }

        }
        // An explicit "hierarchical" entry overrides the value derived from the scheme.
        if (parts.get(HIERARCHICAL) != null) {
            hierarchical = parts.get(HIERARCHICAL).effectiveBooleanValue();
        }
        if (!"".equals(scheme)) {
            if (hierarchical) {
                uri.append("://");
            } else {
                uri.append(":");
            }
        }

        /*
         * If any of userinfo, host or port is present, build the authority from them
         * (userinfo followed by '@', then the host, then ':' and the port);
         * otherwise use the authority as a single component.
         */
        if (parts.get(USERINFO) != null || parts.get(HOST) != null || parts.get(PORT) != null) {
            String userinfo = parts.get(USERINFO) == null ? "" : parts.get(USERINFO).getStringValue();
            String host = parts.get(HOST) == null ? "" : parts.get(HOST).getStringValue();
            String port = parts.get(PORT) == null ? "" : parts.get(PORT).getStringValue();

            if (!allowDeprecatedFeatures) {
                // Section 4.5 of [RFC 3986] declares a password component of a 'userinfo' value deprecated.
                // So if userinfo has the typical format for it, we're going to discard the password part.
                // The thing is, we can't know whether the userinfo with typical format contains a user part and
                // password part, or whether it's only a user part with the colon being part of it, so we're going
                // to wildly guess what to do with it.
                int pos = userinfo.indexOf(":");
                // The whole userinfo is dropped, not only the password: "user:pw" yields no
                // userinfo, while "user" and "user:" are kept.
                if (pos >= 0 && pos != userinfo.length() - 1) {
                    userinfo = "";
                }
            }

            if (!("".equals(userinfo))) {
                uri.append(userinfo).append("@");
            }
            uri.append(host);
            if (!("".equals(port))) {
                // The port is compared as a string with the scheme's default and left out when
                // they match and omitDefaultPorts is set.
                if (!(omitDefaultPorts && defaultPorts.containsKey(scheme) && port.equals(defaultPorts.get(scheme)))) {
                    uri.append(":").append(port);
                }
            }
        } else {
            // The authority entry is used only when userinfo, host and port are all absent.
            uri.append(parts.get(AUTHORITY) == null ? "" : parts.get(AUTHORITY).getStringValue());
        }
        /*
         * path-segments, if present, takes precedence over path.
         */
        if (parts.get(PATH_SEGMENTS) != null) {
            GroundedValue value = (GroundedValue) parts.get(PATH_SEGMENTS);
            // if the URI is hierarchical, encode the first path segment, otherwise leave it as is
            uri.append(hierarchical ? encodePathSegment(value.itemAt(0)) : value.itemAt(0).getStringValue());
            for (int pos = 1; pos < value.getLength(); pos++) {
                uri.append(pathSeparator);
                uri.append(encodePathSegment(value.itemAt(pos)));
            }
        } else if (parts.get(PATH) != null) {
            uri.append(parts.get(PATH).getStringValue());
        }

        // query parameters expressed as map(*)
        if(parts.get(QUERY_PARAMETERS) != null){
            // The first parameter is introduced by '?' and every later one by querySeparator.
            char sep = '?';
            for (KeyValuePair pair: ((MapItem)parts.get(QUERY_PARAMETERS)).keyValuePairs()) {
                // skip entries with neither key nor value
                if(pair.key == null && pair.value == null) continue;
                uri.append(sep);
                sep = querySeparator;
                if(pair.key != null && !pair.key.getStringValue().isEmpty()) {
                    // have a real key
                    if(pair.value != null && pair.value.getLength() > 0) {
                        // one key=value part for each value; key and value are encoded separately
                        // so that they don't interfere with the separators
                        for(int idx = 0; idx < pair.value.getLength();idx++) {
                            // Each value repeats the key: key "a" with values ("1", "2") and
                            // querySeparator '&' gives "?a=1&a=2".
                            if (idx > 0) {
                                uri.append(sep);
                            }
                            uri.append(encodeQueryPart(pair.key));
                            uri.append("=");
                            uri.append(encodeQueryPart(pair.value.itemAt(idx)));
                        }
                    } else {
                        // only the key - add it and ignore the value
                        uri.append(encodeQueryPart(pair.key));
                    }
                } else {
                    // no real key, add value only
                    uri.append(encodeQueryPart(pair.value));
                }
            }
        }else if (parts.get(QUERY) != null) {
            // The query entry is used only when query-parameters is absent, and it is appended
            // without encoding.
            uri.append("?").append(parts.get(QUERY).getStringValue());
        }

        if (parts.get(FRAGMENT) != null) {
            // The fragment is encoded before it is appended.
            uri.append("#").append(encodeFragmentIdentifier(parts.get(FRAGMENT)));
        }

        return new StringValue(uri.toString());
    }
}
