/*
 * Compiles the stylesheet named by compilerSource four times through Saxon's command-line
 * Transform entry point, each pass using the previous pass's output as the stylesheet. Every pass
 * reads compilerSource as its source document and adds the shared common flags and an options
 * string, so the passes must run in the listed order because each one needs the file the last one
 * wrote.
 */
package com.welromex;

import java.util.ArrayList;

public class Idempotency {

    private final static String compilerSource =
            "XSLT-SEF-compiler.xsl";
    private final static String[] common = {
            "-s:" + compilerSource,
            "-im:compile-complete",
            "-l:on",
            "-opt:0",
            "--generateByteCode:off",
            "-relocate:on"
    };
    private final static String completeOpts =
            "?options=map{'traceProgress':false(),'timing':true(),'justStatic':false(),'justNormalize':false(),'noXPath':false(),'noBindings':false()}" ;

    private final static String partialOpts =
            "?options=map{'traceProgress':false(),'timing':true(),'justStatic':false(),'justNormalize':false(),'noXPath':true(),'noBindings':false()}" ;



    private static void run(String xsl, String sef) throws Exception {
        run(xsl, sef, completeOpts);
    }

    private static void run(String xsl, String sef, String opts) throws Exception {
        ArrayList<String> arguments = new ArrayList<>();
        System.err.println("Stylesheet: " + xsl);
        arguments.add("-xsl:" + xsl);
        arguments.add("-o:" + sef);
        for (String a : common) {
            arguments.add(a);
        }
        // The options string goes last as a trailing argument; completeOpts and partialOpts differ
        // only in noXPath.
        arguments.add(opts);
        net.sf.saxon.Transform.main(arguments.toArray(new String[0]));
    }

    public static void main(String[] args) throws Exception {
        run(compilerSource, "test/compiler.sef");
        run("test/compiler.sef", "test/compiler2.sef");
        run("test/compiler2.sef", "test/compiler3.sef");
        run("test/compiler3.sef", "test/compiler4.sef");
    }
}
