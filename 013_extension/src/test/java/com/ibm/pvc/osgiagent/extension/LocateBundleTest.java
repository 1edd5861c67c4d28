/*
 * Checks that locating a downloaded bundle moves it out of the download directory into the install
 * directory and answers with a reference:file: location. When the first name is already taken
 * there, the bundle gets a new free name.
 */
package com.ibm.pvc.osgiagent.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LocateBundleTest {

    @Test
    public void downloadedBundleMovesToTheInstallDirectoryUnderAFreeName() throws Exception {
        File downloads = Files.createTempDirectory("downloads").toFile();
        File install = new File(Files.createTempDirectory("instance").toFile(), "applications/user/eclipse");
        // The install directory is handed to the locator as a file URI in this system property.
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", install.toURI().toString());
        WctOsgiAgentExtensionBundleActivator locator = new WctOsgiAgentExtensionBundleActivator();
        // Round 0 gets the plain name; round 1 finds a.jar already placed and gets a_0.jar.
        String[] expected = {"a.jar", "a_0.jar"};
        for (int i = 0; i < expected.length; i++) {
            File downloaded = new File(downloads, "a.jar");
            // The downloaded file is rewritten under the same name each round, with byte i as its
            // content.
            Files.write(downloaded.toPath(), new byte[] {(byte) i});
            File placed = new File(install, expected[i]);
            assertEquals("reference:file:" + placed.getAbsolutePath(), locator.locateBundle("file:" + downloaded.getPath()));
            assertFalse(downloaded.exists());
            assertTrue(placed.exists());
        }
    }
}
