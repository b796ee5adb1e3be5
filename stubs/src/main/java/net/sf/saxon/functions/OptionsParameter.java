// Stand-in for the engine's checker of option maps passed to functions.
package net.sf.saxon.functions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class OptionsParameter {
    private final Map<String, SequenceType> allowed = new LinkedHashMap<>();
    private final Map<String, GroundedValue> defaults = new HashMap<>();
    private final java.util.Set<String> required = new java.util.HashSet<>();
    private String errorCodeForAbsentValue = "XPTY0004";
    private boolean allowCastFromString;

    public void addAllowedOption(String name, SequenceType type) {
        allowed.put(name, type);
    }

    public void addAllowedOption(String name, SequenceType type, GroundedValue defaultValue) {
        allowed.put(name, type);
        defaults.put(name, defaultValue);
    }

    public void addRequiredOption(String name, SequenceType type) {
        allowed.put(name, type);
        required.add(name);
    }

    public void setErrorCodeForAbsentValue(String code) {
        this.errorCodeForAbsentValue = code;
    }

    public void setAllowCastFromString(boolean allow) {
        this.allowCastFromString = allow;
    }

    public Map<String, GroundedValue> processSuppliedOptions(MapItem supplied, XPathContext context) throws XPathException {
        Map<String, GroundedValue> result = new HashMap<>();
        for (KeyValuePair pair : supplied.keyValuePairs()) {
            String key = pair.key.getStringValue();
            SequenceType type = allowed.get(key);
            if (type == null) {
                continue;
            }
            GroundedValue value = pair.value;
            if (!type.matches(value, null) && allowCastFromString && value.getLength() == 1
                    && value.head() instanceof StringValue) {
                value = castFromString(value.head(), type);
            }
            // Only a value that already matches the type passes, whereas Saxon first applies the
            // function conversion rules, so an xs:integer given for an xs:double option passes
            // there but fails here.
            if (!type.matches(value, null)) {
                throw new XPathException("Invalid value for option " + key, "XPTY0004");
            }
            result.put(key, value);
        }
        for (String key : allowed.keySet()) {
            if (!result.containsKey(key)) {
                if (required.contains(key)) {
                    throw new XPathException("No value supplied for required option: " + key, errorCodeForAbsentValue);
                } else if (defaults.containsKey(key)) {
                    result.put(key, defaults.get(key));
                }
            }
        }
        return result;
    }

    private static GroundedValue castFromString(Item value, SequenceType type) {
        String s = value.getStringValue().trim();
        // Only xs:boolean from "true" or "false" and xs:integer from digits are converted, whereas
        // Saxon casts the string to the required type.
        if (type.getPrimaryType() == BuiltInAtomicType.BOOLEAN && (s.equals("true") || s.equals("false"))) {
            return BooleanValue.get(s.equals("true"));
        } else if (type.getPrimaryType() == BuiltInAtomicType.INTEGER && s.matches("[-+]?[0-9]+")) {
            return new Int64Value(Long.parseLong(s));
        }
        return value;
    }
}
