/*
 * Starts the platform headless in a temporary directory, then checks that the application keeps it
 * serving HTTP and that every bundle listed in osgi.bundles of the built config.ini is installed
 * and has moved past the INSTALLED state.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The headless start: the application keeps the platform up and every bundle resolves. */
public class HeadlessStartTest {
    private static PlatformRunner platform;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("headless").toFile()).start(PlatformRunner.HEADLESS);
        // A fixed pause so that bundles can start before the checks run.
        Thread.sleep(3000);
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    @Test
    public void applicationKeepsThePlatformUp() throws Exception {
        assertTrue(platform.applicationRunning());
        // A 404 at the root shows that the HTTP server is answering even though nothing is mounted
        // at "/".
        assertTrue(platform.get("/").startsWith("404"));
    }

    @Test
    public void everyBundleOfTheStartResolves() throws Exception {
        Properties config = new Properties();
        FileInputStream in = new FileInputStream(new File(PlatformRunner.target(), "configuration/config.ini"));
        config.load(in);
        in.close();
        StringBuilder wrong = new StringBuilder();
        for (String entry : config.getProperty("osgi.bundles").split(",")) {
            // Drops the start-level suffix, so "x.jar@2:start" becomes "x.jar".
            String jar = entry.trim().replaceAll("@.*", "");
            Bundle found = null;
            for (Bundle b : platform.context.getBundles()) {
                // A bundle matches by location ending in "/x.jar" or ":x.jar"; if several match,
                // the last one wins.
                found = b.getLocation().endsWith("/" + jar) || b.getLocation().endsWith(":" + jar) ? b : found;
            }
            // INSTALLED means the bundle did not resolve. All faults are gathered so that a single
            // assertion names every one.
            if (found == null || found.getState() == Bundle.INSTALLED) {
                wrong.append(jar).append(found == null ? " missing; " : " unresolved; ");
            }
        }
        assertEquals("", wrong.toString());
    }
}
