package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 022 (com.ibm.pvc.wct.mgmtservice.com) in the headless start: when the agent service appears it posts
 * the service controller's start semaphore through the native library sem (stubs/sem, on the
 * java.library.path that platform/pom.xml gives the tests, as start.sh does).
 */
public class MgmtServiceTest {
    static PlatformRunner platform;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("mgmt").toFile()).start(PlatformRunner.HEADLESS);
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    @Test
    public void startCountIsAboveZeroOnceTheAgentIsThere() throws Exception {
        // Loaded through the management bundle, so the class is the one that bundle uses.
        Object startSem = platform.loadClass("com.ibm.pvc.wct.mgmtservice.com", "com.ibm.pvc.wct.mgmtservice.com.StartSem").newInstance();
        int count = 0;
        // A count of 0 means the semaphore has not been posted yet. The loop polls up to 200 times
        // at 100 ms, about 20 s.
        for (int i = 0; i < 200 && count == 0; i++) {
            Thread.sleep(100);
            count = (Integer) PlatformRunner.call(startSem, "getStartSemValue");
        }
        assertTrue("start count " + count, count > 0);
    }
}
