/*
 * Handles the top-level saxon:import-query declaration. prepareAttributes requires href or
 * namespace. When href is given, compile reads the module text as UTF-8 and compiles it as an
 * XQuery library in a new static query context. The declaration yields no expression.
 */
package com.welromex.xsltextn.style;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * The top-level declaration saxon:import-query href="..." namespace="...": makes the functions of
 * an XQuery library module available to the stylesheet.
 */
public class SaxonImportQuery extends StyleElement {

    private String href;
    private String moduleNamespace;

    @Override
    protected void prepareAttributes() throws XPathException {
        href = getAttributeValue("href");
        moduleNamespace = getAttributeValue("namespace");
        if (href == null && moduleNamespace == null) {
            compileError("saxon:import-query must have an href or namespace attribute", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        // With only a namespace attribute no module is read here.
        if (href == null) {
            return null;
        }
        String text;
        // href is resolved against the stylesheet's system id when there is one; otherwise it is
        // used as it stands. A malformed or non-absolute URI throws IllegalArgumentException,
        // which is reported below with XTSE0165.
        URI uri = getSystemId() == null ? URI.create(href) : URI.create(getSystemId()).resolve(href);
        try (InputStream in = uri.toURL().openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            compileError("Cannot read query module " + href + ": " + e.getMessage(), "XTSE0165");
            return null;
        }
        // The library is compiled into a static query context newly made from the configuration.
        StaticQueryContext sqc = compilation.getConfiguration().newStaticQueryContext();
        sqc.compileLibrary(text);
        return null;
    }
}
