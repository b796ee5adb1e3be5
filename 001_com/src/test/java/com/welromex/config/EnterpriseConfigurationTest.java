/*
 * Checks that an EnterpriseConfiguration running without a licence refuses licensed features. Each
 * refusal must be a LicenseException naming the feature. One test runs a separate JVM to confirm
 * that the refused export writes no file. Another covers the JAXP factories, which refuse in their
 * constructors.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.welromex.ee.jaxp.SchemaFactoryImpl;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.LicenseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class EnterpriseConfigurationTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    /**
     * Passes only when the call throws LicenseException with a message ending in the phrase for
     * the named feature; the message is shown on failure.
     */
    private static void refused(String feature, Executable call) {
        LicenseException e = assertThrows(LicenseException.class, call);
        assertTrue(e.getMessage().endsWith("A license is needed to use " + feature), e.getMessage());
    }

    @Test
    void startRefusesTheStylesheetExport(@TempDir Path dir) throws Exception {
        // A fresh JVM with the same class path runs the Idempotency class in the temporary
        // directory, so the relative output path test/compiler.sef falls inside it.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.welromex.Idempotency")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Exit code 2 and the message show the export was refused, and the file must not exist
        // afterwards.
        assertEquals(2, p.exitValue(), out);
        assertTrue(out.contains("cannot be exported to test/compiler.sef: No license file found."
                + " A license is needed to use stylesheet export"), out);
        assertFalse(Files.exists(dir.resolve("test" + File.separator + "compiler.sef")));
    }

    @Test
    void licensedFeaturesAreRefused() {
        refused("schema processing", () -> config.addSurrogateSchema(NamespaceUri.of("urn:x")));
        // Null arguments are passed, so each call must fail on the licence check before it uses
        // them.
        refused("document projection", () -> config.makeDocumentProjector((PathMap.PathMapRoot) null));
        refused("streaming", () -> config.makeStreamingTransformer(null, null, null, null, null));
        refused("stylesheet export", () -> config.newExpressionExporter("EE", new ByteArrayOutputStream(),
                config.makeStylesheetPackage()));
        assertFalse(config.isLicensedFeature(2));
    }

    @Test
    void jaxpFactoriesRefuseUnlicensedFeatures() {
        refused("schema processing", () -> new SchemaFactoryImpl(new EnterpriseConfiguration()));
        refused("XSLT streaming", StreamingTransformerFactory::new);
    }
}
