// Stand-in for the engine's converters from strings to atomic types.
package net.sf.saxon.type;

import java.util.regex.Pattern;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;

public abstract class StringConverter extends Converter {

    public StringConverter() {
    }

    public StringConverter(ConversionRules rules) {
        super(rules);
    }

    public abstract ConversionResult convertString(UnicodeString input);

    public ValidationFailure validate(UnicodeString input) {
        ConversionResult result = convertString(input);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    public static class StringToStringSubtype extends StringConverter {
        private final AtomicType targetType;

        public StringToStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules);
            this.targetType = targetType;
        }

        public AtomicType getTargetType() {
            return targetType;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            // Throws in this stub, whereas Saxon checks the input against the target string
            // subtype and returns either the value or a ValidationFailure.
            throw new UnsupportedOperationException("StringToStringSubtype.convertString");
        }
    }

    public static class StringToDerivedStringSubtype extends StringConverter {
        private final AtomicType targetType;

        public StringToDerivedStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules);
            this.targetType = targetType;
        }

        public AtomicType getTargetType() {
            return targetType;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            throw new UnsupportedOperationException("StringToDerivedStringSubtype.convertString");
        }
    }

    public static class StringToNonStringDerivedType extends StringConverter {
        private final StringConverter phaseOne;
        private final Converter phaseTwo;

        public StringToNonStringDerivedType(StringConverter phaseOne, Converter phaseTwo) {
            this.phaseOne = phaseOne;
            this.phaseTwo = phaseTwo;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            // Throws in this stub, whereas Saxon runs the first converter and passes its result to
            // the second.
            throw new UnsupportedOperationException("StringToNonStringDerivedType.convertString");
        }
    }

    public static class StringToBoolean extends StringConverter {

        public static final StringToBoolean INSTANCE = new StringToBoolean();

        @Override
        public ConversionResult convertString(UnicodeString input) {
            switch (input.toString().trim()) {
                case "true":
                case "1":
                    return net.sf.saxon.value.BooleanValue.TRUE;
                case "false":
                case "0":
                    return net.sf.saxon.value.BooleanValue.FALSE;
                default:
                    return new ValidationFailure("The value '" + input + "' is not a valid xs:boolean");
            }
        }
    }

    public static class StringToLanguage extends StringConverter {


        public static final StringToLanguage INSTANCE = new StringToLanguage();
        private static final Pattern LANGUAGE = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

        @Override
        public ConversionResult convertString(UnicodeString input) {
            String s = input.toString().trim();
            if (!LANGUAGE.matcher(s).matches()) {
                return new ValidationFailure("The value '" + s + "' is not a valid xs:language");
            }
            return new StringValue(s);
        }
    }
}
