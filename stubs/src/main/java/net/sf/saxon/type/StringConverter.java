// Stand-in for the engine's converters from strings to atomic types.
package net.sf.saxon.type;

import java.util.regex.Pattern;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.StringValue;

public abstract class StringConverter {

    public abstract ConversionResult convertString(UnicodeString input);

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
