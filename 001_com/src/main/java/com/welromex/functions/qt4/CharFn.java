/*
 * Turns a name into a one-character string, as fn:char. A backslash followed by n, r or t gives
 * that control character. '#' followed by decimal digits, or by 'x' and hex digits, gives that
 * code point if the configuration accepts it as a valid character. Anything else is looked up as a
 * named entity in a table loaded from the entities.txt resource on first use. Empty or
 * unrecognised names raise FOCH0005.
 */
package com.welromex.functions.qt4;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.saxon.Version;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.str.UnicodeChar;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class CharFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue name = (StringValue)arguments[0].head();
        UnicodeString uName = name.getUnicodeStringValue();
        if (!uName.isEmpty()) {
            int lead = uName.codePointAt(0);
            // Only exactly two characters count as an escape. "\t" gives a tab, "\x" is rejected,
            // and "\nn" (three characters) falls through to the entity lookup.
            if (lead == '\\' && uName.length() == 2) {
                switch (uName.codePointAt(1)) {
                    case 'n':
                        return new StringValue(new UnicodeChar('\n'));
                    case 'r':
                        return new StringValue(new UnicodeChar('\r'));
                    case 't':
                        return new StringValue(new UnicodeChar('\t'));
                    default:
                        return invalid(uName);
                }
            } else if (lead != '#' || uName.length() < 2) {
                return new StringValue(readEntity(uName));
            } else {
                try {
                    int cp;
                    // "#x41" is parsed in base 16 and "#65" in base 10; both give 65, 'A'. Only
                    // lowercase 'x' selects hex, so "#X41" fails the decimal parse.
                    if (uName.codePointAt(1) == 'x') {
                        cp = Integer.parseInt(uName.substring(2).toString(), 16);
                    } else {
                        cp = Integer.parseInt(uName.substring(1).toString(), 10);
                    }
                    // The check follows the configuration's valid-character rules, so for example
                    // "#0" raises FOCH0005.
                    if (!context.getConfiguration().getValidCharacterChecker().test(cp)) {
                        throw new XPathException("Character supplied to fn:char is not a valid XML character: " + uName, "FOCH0005");
                    } else {
                        return new StringValue(new UnicodeChar(cp));
                    }
                } catch (NumberFormatException e) {
                    invalid(uName);
                }
            }
        }

        // Reached only for an empty name, because every other branch returns or throws.
        return invalid(uName);

    }

    /**
     * Always throws. The Sequence return type lets callers write "return invalid(...)".
     */
    public Sequence invalid(UnicodeString name) throws XPathException {
        throw new XPathException("Invalid argument to fn:char(): " + Err.wrap(name.toString()), "FOCH0005");
    }

    /**
     * The shared table is built on the first lookup, under a lock on the class so that concurrent
     * first calls build it once.
     */
    public UnicodeString readEntity(UnicodeString name) throws XPathException {
        synchronized (CharFn.class) {
            if (ENTITIES == null) {
                build();
            }
        }
        UnicodeString value = ENTITIES.get(name);
        // An unknown entity name raises FOCH0005 through invalid.
        if (value == null) {
            invalid(name);
        }
        return value;
    }

    /**
     * Null until the first entity lookup, then shared by all instances.
     */
    private static HashMap<UnicodeString, UnicodeString> ENTITIES = null;
    public static UnicodeString NewLineName = BMPString.of("NewLine");

    static void build() {
        // "NewLine" is added in code rather than read from the file.
        ENTITIES = new HashMap<UnicodeString, UnicodeString>(2500);
        ENTITIES.put(NewLineName, new UnicodeChar('\n'));
        // A missing resource is reported as a RuntimeException, not as an XPathException.
        InputStream in = Version.platform.locateResource("entities.txt", new ArrayList<>());
        if (in == null) {
            throw new RuntimeException("Unable to read entities.txt file");
        }
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in, StandardCharsets.UTF_8), 2048);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line has the form key=value and is split at the first '=', so the value may
                // itself contain '='.
                int eq = line.indexOf('=');
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                UnicodeString uValue = StringTool.fromCharSequence(value);
                // Values of one code point are stored as UnicodeChar. Longer values are kept as
                // general strings.
                if (uValue.length() == 1) {
                    uValue = new UnicodeChar(uValue.codePointAt(0));
                }
                // A later line with the same key replaces the earlier value, including the NewLine
                // entry added above.
                ENTITIES.put(new Twine8(key), uValue);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read entities.txt file", e);
        }
    }

}
