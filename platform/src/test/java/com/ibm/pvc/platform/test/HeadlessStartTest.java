package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
        Thread.sleep(3000);
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    @Test
    public void applicationKeepsThePlatformUp() throws Exception {
        assertTrue(platform.applicationRunning());
        assertTrue(platform.get("/").startsWith("404"));
    }

    @Test
    public void everyBundleOfTheStartResolves() {
        StringBuilder unresolved = new StringBuilder();
        int ours = 0;
        for (Bundle b : platform.context.getBundles()) {
            if (b.getState() == Bundle.INSTALLED) {
                unresolved.append(b.getSymbolicName()).append(' ');
            }
            if (b.getLocation().contains("com.ibm.pvc.")) {
                ours++;
            }
        }
        assertEquals("", unresolved.toString());
        String[] listed = new File(PlatformRunner.target(), "plugins").list();
        int built = 0;
        for (String name : listed) {
            built += name.startsWith("com.ibm.pvc.") ? 1 : 0;
        }
        assertEquals(built, ours);
    }
}
