/*
 * Starts the workbench platform, finds the agent and reuses AgentTest's HTTPS server setup, then
 * checks the agent's preference page, popups and configuration section. Widget calls run on the
 * display thread through PlatformRunner.onDisplay, and popups are found by polling the alert
 * singleton's popup field and reading its message text box. Tests run in name order, so the
 * session that installs a bundle and raises the restart popup comes last.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The device-management agent in the workbench start (needs a display, e.g. Xvfb): its preference
 * page, the popups its session events raise, and its section of the configuration details.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a session that installed a bundle leaves only the restart popup
public class AgentWorkbenchTest {
    static PlatformRunner platform;
    static Object workbench;
    static Object agent;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("agentui").toFile()).start(PlatformRunner.WORKBENCH);
        workbench = platform.workbench();
        agent = AgentTest.service(platform, AgentTest.AGENT);
        // Writes the key and trust stores into this platform's area and stores the new server in
        // AgentTest.server, which url() and stop() then use.
        AgentTest.startServer(platform.area);
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stop() throws Exception {
        AgentTest.server.stop(0);
        // The workbench is closed on the display thread before the platform stops.
        PlatformRunner.onDisplay(workbench, new PlatformRunner.Task() {
            public Object run() throws Exception {
                return PlatformRunner.call(workbench, "close");
            }
        });
        platform.stop();
    }

    static Object field(Object o, String name) throws Exception {
        return PlatformRunner.field(o, name);
    }

    /** The texts of the visible popup's widgets, waiting up to 20 s for one that holds the text. */
    static String popupWith(final String text) throws Exception {
        final Class<?> alert = platform.loadClass("com.ibm.pvc.osgiagent.ui", "com.ibm.pvc.osgiagent.alert.impl.WctOSGiAgentAlert");
        // 200 polls at 100 ms give the 20-second limit; null is returned if no visible popup ever
        // contains the text.
        for (int i = 0; i < 200; i++) {
            Object shown = PlatformRunner.onDisplay(workbench, new PlatformRunner.Task() {
                public Object run() throws Exception {
                    Object popup = field(PlatformRunner.call(alert, "getInstance"), "agentPopUp");
                    // A missing or hidden popup counts as nothing shown, so the loop keeps
                    // polling.
                    if (popup == null || !(Boolean) PlatformRunner.call(PlatformRunner.call(popup, "getShell"), "isVisible")) {
                        return null;
                    }
                    Object message = field(field(popup, "childComposite"), "messageTextBox");
                    return PlatformRunner.call(message, "getText");
                }
            });
            // A visible popup with other text also keeps the loop going, so an earlier message
            // does not end the wait.
            if (shown != null && ((String) shown).contains(text)) {
                return (String) shown;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void preferencePageShowsAndSavesTheAgentSettings() throws Exception {
        // A free port with nothing listening there, so the connection the agent then tries fails.
        final String addr = "https://127.0.0.1:" + PlatformRunner.freePort() + "/dm";
        PlatformRunner.onDisplay(workbench, new PlatformRunner.Task() {
            public Object run() throws Exception {
                Object shell = PlatformRunner.call(PlatformRunner.call(workbench, "getActiveWorkbenchWindow"), "getShell");
                Object dialog = PlatformRunner.call(platform.loadClass("org.eclipse.ui.workbench", "org.eclipse.ui.dialogs.PreferencesUtil"),
                        "createPreferenceDialogOn", shell, "com.ibm.eswe.osgiagentextension.WctOsgiAgentPrefPage", null, null);
                // A non-blocking open lets the task go on to inspect and fill the page while the
                // dialog is shown.
                PlatformRunner.call(dialog, "setBlockOnOpen", false);
                PlatformRunner.call(dialog, "open");
                Object page = PlatformRunner.call(dialog, "getSelectedPage");
                Object view = field(page, "prefsView");
                // The page must show the same device id the agent reports in its device info.
                assertEquals(((Hashtable<?, ?>) PlatformRunner.call(agent, "getDeviceInfo")).get("DevId"),
                        PlatformRunner.call(field(view, "deviceId"), "getText"));
                // A non-numeric interval must make the page invalid; 15 together with the URL
                // makes it valid again.
                PlatformRunner.call(field(view, "interval"), "setText", "often");
                assertEquals(false, PlatformRunner.call(page, "isValid"));
                PlatformRunner.call(field(view, "interval"), "setText", "15");
                PlatformRunner.call(field(view, "serverUrl"), "setText", addr);
                assertEquals(true, PlatformRunner.call(page, "isValid"));
                // performOk saves the page, after which the agent must report interval 15 and the
                // new address for SampleAccount.
                PlatformRunner.call(page, "performOk");
                return PlatformRunner.call(dialog, "close");
            }
        });
        assertEquals(15, PlatformRunner.call(agent, "getPollingInterval"));
        assertEquals(addr, ((Hashtable<?, ?>) PlatformRunner.call(agent, "getAccountInfo", "SampleAccount")).get("Addr"));
        // the agent connects to the new address at once; nothing answers there
        assertTrue(popupWith("cannot connect to the server") != null);
    }

    @Test
    public void configurationDetailsHoldTheAgentSection() throws Exception {
        Object registry = PlatformRunner.call(platform.loadClass("org.eclipse.equinox.registry", "org.eclipse.core.runtime.RegistryFactory"), "getRegistry");
        StringWriter out = new StringWriter();
        for (Object section : (Object[]) PlatformRunner.call(registry, "getConfigurationElementsFor", "org.eclipse.ui.systemSummarySections")) {
            // Only the agent's section is created and written, into the shared StringWriter.
            if ("80.com.ibm.pvc.osgiagent.ui.ConfigSection".equals(PlatformRunner.call(section, "getAttribute", "id"))) {
                PlatformRunner.call(PlatformRunner.call(section, "createExecutableExtension", "class"), "write", new PrintWriter(out));
            }
        }
        String devId = (String) ((Hashtable<?, ?>) PlatformRunner.call(agent, "getDeviceInfo")).get("DevId");
        // The section text must start with the device id and name the account set by earlier
        // sessions.
        assertTrue(out.toString(), out.toString().startsWith("Device ID=" + devId));
        assertTrue(out.toString(), out.toString().contains("Account ID: SampleAccount"));
    }

    @Test
    public void sessionThatInstallsABundleAsksForARestart() throws Exception {
        // Trustall lets the agent accept the self-signed server.
        AgentTest.sslMode(platform, "trustall");
        Hashtable<String, String> account = new Hashtable<String, String>();
        account.put("Addr", AgentTest.url("/dm"));
        // Setting the account starts a session against /dm, which names the jar the agent
        // downloads and installs.
        PlatformRunner.call(agent, "setAccountInfo", "SampleAccount", account);
        assertTrue(popupWith("used after a restart") != null);
        assertEquals("Device management: click here for details", PlatformRunner.onDisplay(workbench, new PlatformRunner.Task() {
            public Object run() throws Exception {
                // The status label is read on the display thread, and its tooltip must carry the
                // fixed notice text.
                Object tray = PlatformRunner.call(PlatformRunner.call(platform.loadClass("com.ibm.pvc.osgiagent.ui",
                        "com.ibm.pvc.osgiagent.alert.impl.WctOSGiAgentAlert"), "getInstance"), "getStatusLabel");
                return PlatformRunner.call(tray, "getToolTipText");
            }
        }));
    }
}
