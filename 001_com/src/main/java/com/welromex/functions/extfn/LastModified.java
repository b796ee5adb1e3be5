/*
 * Resolves the supplied URI against the static base URI, opens a connection to it and returns the
 * resource's last-modified time as a date-time. The result is the empty sequence when the argument
 * is empty or when the connection reports no time. Each stage maps its own failure to an
 * XPathException: a URI or URL that cannot be formed gives FODC0005, and an I/O failure while
 * connecting gives FODC0002.
 */
package com.welromex.functions.extfn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.EncodeForUri;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.resource.ResourceLoader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;

/**
 * saxon:last-modified()
 */

public class LastModified extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item item = arguments[0].head();
        // An empty first argument is answered at once, before any URI resolution or connection
        // attempt.
        if (item == null) {
            return EmptySequence.getInstance();
        }
        String suppliedURI = item.getStringValue();
        URI absoluteURI;
        try {
            absoluteURI = ResolveURI.makeAbsolute(suppliedURI, getStaticBaseUriString());
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid URI passed to saxon:last-modified(). Base='" + getStaticBaseUriString() + " Relative='" + suppliedURI, e).withErrorCode("FODC0005");
        }
        // The percent-encoding check runs on the resolved absolute form, so escapes coming from
        // both the base and the relative part are examined before a URL is built.
        EncodeForUri.checkPercentEncoding(absoluteURI.toString());
        URL absoluteURL;
        try {
            absoluteURL = absoluteURI.toURL();
        } catch (MalformedURLException e) {
            throw new XPathException("Invalid URL passed to saxon:last-modified(). Base='" + getStaticBaseUriString() + " Relative='" + suppliedURI, e).withErrorCode("FODC0005");
        }
        long lastMod;
        try {
            URLConnection connection = ResourceLoader.urlConnection(absoluteURL);
            // URLConnection.getLastModified gives milliseconds since the epoch, or 0 when the
            // resource does not report a modification time.
            lastMod = connection.getLastModified();
        } catch (IOException e) {
            throw new XPathException("Cannot read from URI supplied to saxon:last-modified(). Base='" + getStaticBaseUriString() + " Relative='" + suppliedURI, e).withErrorCode("FODC0002");
        }
        // Zero is read as "unknown", so the caller gets an empty result rather than a date-time
        // for the epoch instant.
        if (lastMod == 0) {
            return EmptySequence.getInstance();
        } else {
            return DateTimeValue.fromJavaTime(lastMod);
        }
    }

}
