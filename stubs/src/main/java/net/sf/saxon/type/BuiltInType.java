// Stand-in for the engine's built in type.
package net.sf.saxon.type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BuiltInType {

    private static List<SchemaType> builtInTypes() {
        List<SchemaType> types = new ArrayList<>();
        types.add(AnyType.getInstance());
        types.add(AnySimpleType.getInstance());
        for (Field f : BuiltInAtomicType.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == BuiltInAtomicType.class) {
                try {
                    types.add((SchemaType) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return types;
    }

    public static SchemaType getSchemaType(int fingerprint) {
        // Each lookup calls getFingerprint on every type, handing codes to untabled names in
        // reflection order.
        for (SchemaType t : builtInTypes()) {
            if (t.getFingerprint() == fingerprint) {
                return t;
            }
        }
        return null;
    }

    public static SchemaType getSchemaTypeByLocalName(String localName) {
        for (SchemaType t : builtInTypes()) {
            if (t.getStructuredQName().getLocalPart().equals(localName)) {
                return t;
            }
        }
        return null;
    }
}
