package com.welromex.functions.extfn;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.resource.ResourceLoader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * saxon:read-binary-resource() function
 */
public class ReadBinaryResource extends SystemFunction {

    public ReadBinaryResource() {
    }

    /**
     * Read the resource at the given URI and return its content as a base64Binary value
     *
     * @param context the dynamic evaluation context
     * @param arguments the arguments; the first is the URI of the resource
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        try {
            String arg = arguments[0].head().getStringValue();
            InputStream stream;
            try {
                // Only runtime exceptions from opening are reported as an invalid URL; I/O errors
                // while reading are caught below with the same error code.
                stream = ResourceLoader.urlStream(context.getConfiguration(), arg);
            } catch (RuntimeException e) {
                throw new XPathException("saxon:read-binary-resource - invalid or inaccessible URL " + arg, "SXJE0053");
            }
            List<byte[]> buffers = new ArrayList<>();
            int len = 0;
            // The stream is read in 4096-byte chunks until read returns a negative value. Short
            // chunks are trimmed so the final copy needs only their lengths; for example, reads of
            // 4096 and 10 give a 4106-byte result. The stream is closed once reading ends.
            try {
                for (;;) {
                    byte[] buffer = new byte[4096];
                    int bytesRead = stream.read(buffer);
                    if (isFinished(bytesRead)) {
                        break;
                    }
                    if (bytesRead < 4096) {
                        buffer = Arrays.copyOf(buffer, bytesRead);
                    }
                    buffers.add(buffer);
                    len += bytesRead;
                }
            } finally {
                stream.close();
            }
            byte[] result = new byte[len];
            int offset = 0;
            for (byte[] b : buffers) {
                System.arraycopy(b, 0, result, offset, b.length);
                offset += b.length;
            }
            return new Base64BinaryValue(result);
        } catch (IOException e) {
            throw new XPathException("saxon:read-binary-resource: I/O error: " + e.getMessage(), "SXJE0053");
        }

    }

    // Tests whether a read result signals the end of the stream
    private boolean isFinished(int indicator){
        return (indicator < 0);
    }



}
