// Stand-in for the engine's options for parsing a source document (immutable; with... gives a copy).
package net.sf.saxon.lib;

import org.xml.sax.XMLReader;

import net.sf.saxon.om.SpaceStrippingRule;

public class ParseOptions {
    private SpaceStrippingRule spaceStrippingRule;
    private ErrorReporter errorReporter;
    private XMLReader xmlReader;

    public ParseOptions() {
    }

    private ParseOptions(ParseOptions p) {
        this.spaceStrippingRule = p.spaceStrippingRule;
        this.errorReporter = p.errorReporter;
        this.xmlReader = p.xmlReader;
    }

    public ParseOptions withSpaceStrippingRule(SpaceStrippingRule rule) {
        ParseOptions p = new ParseOptions(this);
        p.spaceStrippingRule = rule;
        return p;
    }

    public ParseOptions withErrorReporter(ErrorReporter reporter) {
        ParseOptions p = new ParseOptions(this);
        p.errorReporter = reporter;
        return p;
    }

    public ParseOptions withXMLReader(XMLReader reader) {
        ParseOptions p = new ParseOptions(this);
        p.xmlReader = reader;
        return p;
    }
}
