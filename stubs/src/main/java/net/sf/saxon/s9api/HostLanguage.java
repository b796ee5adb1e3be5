// Stand-in for the engine's host languages.
package net.sf.saxon.s9api;

public enum HostLanguage {
    XSLT, XQUERY, XML_SCHEMA, XPATH
}
