/*
 * Builds a small update site with two features, each holding one plug-in jar that has only a
 * manifest. It then sets up a platform folder of the test's own on the built plug-ins and runs
 * start.sh headless twice, as a separate process. The first run asks for both features and checks
 * that they land in the shared folder named by links/shared.link and are recorded in platform.xml,
 * with no error file. The second run asks for a feature the site lacks and checks that the error
 * file names its jar. provision() writes install.properties before each run and waits for the
 * process to exit.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * Provisioning (023) from the start (platform/start.sh, in a process of its own: 023 exits it): the features
 * that install.properties names are installed from an update site into the shared application folder, a
 * feature the site lacks is written to the error file, and install.properties is renamed to its backup name.
 */
public class ProvisioningTest {
    /**
     * Set by the test before anything else; provision() reads it to find the site, the
     * configuration folder and the output file.
     */
    private File area;

    @Test
    public void featuresNamedInInstallPropertiesAreInstalledAndAMissingOneIsReported() throws Exception {
        area = Files.createTempDirectory("provisioning").toFile();
        File site = new File(area, "site");
        new File(site, "features").mkdirs();
        new File(site, "plugins").mkdirs();
        StringBuilder siteXml = new StringBuilder("<site>");
        // For each of a and b: a plug-in jar, a feature jar whose feature.xml names that plug-in
        // with unpack="false", and an entry in site.xml.
        for (String x : new String[] {"a", "b"}) {
            Manifest m = new Manifest();
            m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
            m.getMainAttributes().putValue("Bundle-SymbolicName", "test.plugin." + x);
            m.getMainAttributes().putValue("Bundle-Version", "1.0.0");
            // Closing right after construction leaves a jar with the manifest and nothing else,
            // which is enough for a bundle with no classes.
            new JarOutputStream(new FileOutputStream(new File(site, "plugins/test.plugin." + x + "_1.0.0.jar")), m).close();
            JarOutputStream feature = new JarOutputStream(new FileOutputStream(new File(site, "features/test.feature." + x + "_1.0.0.jar")));
            feature.putNextEntry(new JarEntry("feature.xml"));
            feature.write(("<feature id=\"test.feature." + x + "\" version=\"1.0.0\"><license>Free.</license>"
                    + "<plugin id=\"test.plugin." + x + "\" version=\"1.0.0\" unpack=\"false\"/></feature>").getBytes("UTF-8"));
            feature.close();
            siteXml.append("<feature url=\"features/test.feature." + x + "_1.0.0.jar\" id=\"test.feature." + x + "\" version=\"1.0.0\"/>");
        }
        Files.write(new File(site, "site.xml").toPath(), (siteXml + "</site>").getBytes("UTF-8"));
        // a platform folder of the test's own, on the built plug-ins
        new File(area, "configuration").mkdirs();
        new File(area, "links").mkdirs();
        // The link reuses the built plug-ins without copying them; the configuration beside it is
        // a copy, so provisioning only writes inside the area.
        Files.createSymbolicLink(new File(area, "plugins").toPath(), new File(PlatformRunner.target(), "plugins").toPath());
        Files.copy(new File(PlatformRunner.target(), "configuration/config.ini").toPath(), new File(area, "configuration/config.ini").toPath());
        // The link file's path= points at area/shared, and the checks below expect installed
        // content under shared/eclipse.
        Files.write(new File(area, "links/shared.link").toPath(), ("path=" + new File(area, "shared")).getBytes("UTF-8"));

        assertEquals(0, provision("feature1.id=test.feature.a", "feature2.id=test.feature.b"));
        assertTrue(new File(area, "shared/eclipse/features/test.feature.a_1.0.0/feature.xml").exists());
        // unpack="false" in feature.xml is why the plug-in is expected as a jar rather than a
        // folder.
        assertTrue(new File(area, "shared/eclipse/plugins/test.plugin.b_1.0.0.jar").exists());
        String configured = new String(Files.readAllBytes(new File(area, "configuration/org.eclipse.update/platform.xml").toPath()), "UTF-8");
        // The site must be recorded by its relative url, with feature a listed directly after it.
        assertTrue(configured, configured.contains("url=\"file:shared/eclipse/\">\n<feature id=\"test.feature.a\""));
        assertFalse(new File(area, "configuration/install.errors").exists());
        assertFalse(new File(area, "configuration/install.properties").exists());

        // delete() returns true only if the backup existed, so this checks the rename and also
        // clears the way for the next run.
        assertTrue(new File(area, "configuration/install.properties.bak").delete());
        // A feature the site lacks still gives exit code 0; the failure shows only in
        // install.errors.
        assertEquals(0, provision("feature1.id=test.feature.c"));
        String errors = new String(Files.readAllBytes(new File(area, "configuration/install.errors").toPath()), "UTF-8");
        assertTrue(errors, errors.contains("features/test.feature.c_1.0.0.jar"));
    }

    /** Writes install.properties for site1 with the given features (version 1.0.0), starts the platform, waits for its end. */
    private int provision(String... features) throws Exception {
        // Example: "feature1.id=test.feature.a" appends "site1.feature1.id=test.feature.a" and,
        // via the replaceAll, "site1.feature1.version=1.0.0".
        StringBuilder p = new StringBuilder("site1.url=file:" + new File(area, "site") + "\n");
        for (String f : features) {
            p.append("site1.").append(f).append("\nsite1.").append(f.replaceAll("\\.id=.*", ".version=1.0.0\n"));
        }
        Files.write(new File(area, "configuration/install.properties").toPath(), p.toString().getBytes("UTF-8"));
        // start.sh is taken from the basedir system property, or else the current directory, and
        // is given a free port so the run does not clash with another platform.
        ProcessBuilder start = new ProcessBuilder("bash", new File(System.getProperty("basedir", "."), "start.sh").getPath(),
                "headless", Integer.toString(PlatformRunner.freePort()));
        // The area is handed to start.sh in PLATFORM_TARGET; all checks look for results only
        // inside the area.
        start.environment().put("PLATFORM_TARGET", area.getPath());
        // Standard output and errors go together into area/platform.out, left behind for reading
        // when a check fails.
        Process platform = start.redirectErrorStream(true).redirectOutput(new File(area, "platform.out")).start();
        boolean ended = platform.waitFor(2, TimeUnit.MINUTES);
        // If the process is still running after the two minutes, it is killed so it cannot outlive
        // the test. exitValue() is reached only when the process has ended, because the assertion
        // stops the test first.
        platform.destroyForcibly();
        assertTrue("the platform exits after provisioning", ended);
        return platform.exitValue();
    }
}
