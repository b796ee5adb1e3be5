package com.welromex.functions.qt4;

import com.welromex.functions.extfn.Parse;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;
import org.xml.sax.XMLReader;

/**
 * saxon:parse-html(): as saxon:parse(), but the text is read by an HTML parser, which must be
 * on the class path.
 */
public class ParseHtml extends Parse {

    private static final String HTML_PARSER = "nu.validator.htmlparser.sax.HtmlParser";

    @Override
    protected ParseOptions setXMLReader(Configuration config, ParseOptions parseOptions) throws XPathException {
        // The parser is loaded by class name at call time, so it is needed on the class path only
        // when this function runs.
        XMLReader reader = (XMLReader) config.getDynamicLoader().getInstance(HTML_PARSER, null);
        // The loaded class is cast to a SAX XMLReader, so it must implement that interface.
        return parseOptions.withXMLReader(reader);
    }
}
