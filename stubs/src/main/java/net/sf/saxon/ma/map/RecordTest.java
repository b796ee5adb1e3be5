// Stand-in for the engine's record type: named fields with types, optional fields, extensibility.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class RecordTest implements FunctionItemType {

    private final List<String> names;
    private final List<SequenceType> types;
    private final List<String> optionalFields;
    private final boolean extensible;

    public RecordTest(List<String> names, List<SequenceType> types, List<String> optionalFields, boolean extensible) {
        this.names = names;
        this.types = types;
        this.optionalFields = optionalFields;
        this.extensible = extensible;
    }

    public static RecordTest extensible(Field... fields) {
        List<String> names = new ArrayList<>();
        List<SequenceType> types = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        for (Field f : fields) {
            names.add(f.name);
            types.add(f.type);
            if (f.optional) {
                optional.add(f.name);
            }
        }
        return new RecordTest(names, types, optional, true);
    }

    public static class Field {
        public final String name;
        public final SequenceType type;
        public final boolean optional;

        public Field(String name, SequenceType type, boolean optional) {
            this.name = name;
            this.type = type;
            this.optional = optional;
        }
    }
}
