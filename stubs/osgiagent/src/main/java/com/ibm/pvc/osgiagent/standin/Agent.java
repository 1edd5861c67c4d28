/*
 * Stand-in for the device-management agent core: its DM client and the management server it talks
 * to are outside the project and are not rebuilt. This plain agent lets the agent's parts run:
 * it keeps the agent settings in a file in its data area, registers the agent service under both
 * API names, takes the bundle install locator, and runs a session against the default account's
 * server address (at start when one is set, when the account changes, and at the polling interval
 * while polling is enabled). A session posts the device id through the transport adaptor of the
 * address' scheme; each line of the reply is the URL of a bundle, which the download adaptor of
 * its scheme fetches, the locator places and the framework installs. Every step is sent to the
 * registered event services.
 */
package com.ibm.pvc.osgiagent.standin;

import com.ibm.osg.service.osgiagent.BundleInstallLocator;
import com.ibm.osg.service.osgiagent.OSGiAgentService;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;
import com.ibm.pvc.osgiagent.protocol.agentadaptor.DownloadHandler;
import com.ibm.syncml4j.Transport;
import com.ibm.tivoli.agentext.CoreTivoli.OSGiAgentExtConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Agent extends OSGiAgentBundleActivator implements OSGiAgentService, Runnable {
    private static final String ADAPTORS = "com.ibm.pvc.osgiagent.protocol.agentadaptor.";

    private BundleContext bc;
    private final Properties settings = new Properties();
    private File settingsFile;
    private BundleInstallLocator locator;
    private ServiceRegistration registration;
    private Thread sessions;
    private boolean sessionNow;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        bc = context;
        settingsFile = context.getDataFile("agent.properties");
        if (settingsFile.exists()) {
            InputStream in = new FileInputStream(settingsFile);
            settings.load(in);
            in.close();
        }
        registration = context.registerService(new String[] { OSGiAgentService.class.getName(),
                com.ibm.pvc.osgiagent.core.OSGiAgentService.class.getName() }, this, null);
        sessionNow = getServerAddress().length() > 0;
        sessions = new Thread(this, "Device-management agent sessions");
        sessions.setDaemon(true);
        sessions.start();
    }

    public void stop(BundleContext context) throws Exception {
        sessions.interrupt();
        registration.unregister();
        ServiceReference[] refs = context.getServiceReferences(EventService.class.getName(), null);
        for (int i = 0; refs != null && i < refs.length; i++) {
            ((EventService) context.getService(refs[i])).eventShutDown();
        }
        super.stop(context);
    }

    public void run() {
        try {
            while (true) {
                boolean now;
                synchronized (this) {
                    if (!sessionNow) {
                        wait(getPollingEnabled() ? getPollingInterval() * 60000L : 0);
                    }
                    now = sessionNow || getPollingEnabled();
                    sessionNow = false;
                }
                if (now) {
                    session();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** One session with the management server of the default account. */
    void session() {
        String addr = getServerAddress();
        if (addr.length() == 0) {
            return;
        }
        send("SESSION_STARTED");
        try {
            Hashtable account = getAccountInfo(getDefaultAccountID());
            Transport t = (Transport) adaptor(addr, "Transport");
            t.setAttribute("RespURI", addr);
            t.setAttribute("MIMEType", "application/vnd.syncml.dm+xml");
            if (account.get("UserName") != null && account.get("ClientPW") != null) {
                t.setAttribute("UserName", (String) account.get("UserName"));
                t.setAttribute("Password", (String) account.get("ClientPW"));
            }
            t.open();
            // The body sent is a plain-text DevId line rather than the SyncML DM package that an
            // OMA DM session exchanges, even though the MIME type set above is the SyncML DM one.
            // The reply is read as bundle URLs separated by whitespace, not as DM commands.
            byte[] message = ("DevId=" + getDeviceInfo().get("DevId")).getBytes("UTF-8");
            t.sendMessage(message, 0, message.length);
            byte[] reply = t.readMessage(null, -1);
            String[] urls = new String(reply, 0, t.readMessageSize(), "UTF-8").split("\\s+");
            t.close();
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].length() > 0) {
                    install(urls[i]);
                }
            }
        } catch (Exception e) {
            log.log(log.DEBUG, "session: " + e);
            send("ERROR_Failed in transport: " + e.getMessage());
        }
        send("SESSION_COMPLETE");
    }

    private void install(String url) throws Exception {
        File dir = bc.getDataFile("downloads");
        dir.mkdirs();
        File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        send("DOWNLOADING_BUNDLE " + url);
        ((DownloadHandler) adaptor(url, "DownloadHandler")).download(url, file.getPath(), 60);
        String location = (locator == null) ? "reference:file:" + file.getAbsolutePath()
                : locator.locateBundle(file.getAbsolutePath());
        if (location == null) {
            throw new IOException("no install location for " + file);
        }
        Bundle b = bc.installBundle(location);
        send("INSTALLED_BUNDLE " + b.getSymbolicName());
    }

    /** The protocol adaptor class for the scheme of a URL, for example agentadaptor.https.Transport. */
    private Object adaptor(String url, String name) throws Exception {
        String scheme = url.substring(0, url.indexOf(':'));
        return getClass().getClassLoader().loadClass(ADAPTORS + scheme + "." + name).newInstance();
    }

    private void send(String message) {
        try {
            ServiceReference[] refs = bc.getServiceReferences(EventService.class.getName(), null);
            for (int i = 0; refs != null && i < refs.length; i++) {
                EventService s = (EventService) bc.getService(refs[i]);
                if (s != null) {
                    s.eventCallBack(new OSGiEventObject(this, message));
                    bc.ungetService(refs[i]);
                }
            }
        } catch (Exception e) {
            log.log(log.DEBUG, "event " + message + ": " + e);
        }
    }

    private synchronized void set(String key, String value) {
        settings.setProperty(key, value);
        try {
            OutputStream out = new FileOutputStream(settingsFile);
            settings.store(out, "device-management agent");
            out.close();
        } catch (IOException e) {
            log.log(log.DEBUG, "saving " + settingsFile + ": " + e);
        }
    }

    private String getServerAddress() {
        return settings.getProperty(getDefaultAccountID() + ".Addr", "");
    }

    public Hashtable getDeviceInfo() {
        if (settings.getProperty("DevId") == null) {
            set("DevId", Long.toHexString(new Random().nextLong() & Long.MAX_VALUE));
        }
        Hashtable info = new Hashtable();
        String extension = "";
        ServiceReference ref = bc.getServiceReference(OSGiAgentExtConfig.class.getName());
        if (ref != null) {
            try {
                Hashtable ext = ((OSGiAgentExtConfig) bc.getService(ref)).getAgentExtConfig();
                info.put("Man", ext.get("Manufacturer"));
                info.put("Mod", ext.get("RegisteredModelExtension"));
                extension = (String) ext.get("DeviceIDExtension");
            } catch (Exception e) {
                log.log(log.DEBUG, "agent extension: " + e);
            }
        }
        info.put("DevId", settings.getProperty("DevId") + extension);
        return info;
    }

    public String getDefaultAccountID() {
        return settings.getProperty("DefaultAccount", "SampleAccount");
    }

    public Hashtable getAccountInfo(String accountID) {
        Hashtable info = new Hashtable();
        String prefix = accountID + ".";
        for (Enumeration e = settings.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                info.put(key.substring(prefix.length()), settings.getProperty(key));
            }
        }
        info.put("AccountID", accountID);
        return info;
    }

    public void setAccountInfo(String accountID, Hashtable accountInfo) {
        for (Enumeration e = accountInfo.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            set(accountID + "." + key, String.valueOf(accountInfo.get(key)));
        }
        synchronized (this) {
            sessionNow = true;
            notifyAll();
        }
    }

    public boolean getPollingEnabled() {
        return Boolean.valueOf(settings.getProperty("PollingEnabled", "false")).booleanValue();
    }

    public void setPollingEnabled(boolean enabled) {
        set("PollingEnabled", String.valueOf(enabled));
        send("polling enabled value: " + enabled);
    }

    public int getPollingInterval() {
        return Integer.parseInt(settings.getProperty("PollingInterval", "60"));
    }

    public void setPollingInterval(int minutes) {
        set("PollingInterval", String.valueOf(minutes));
    }

    public String getPollingStartTime() {
        return settings.getProperty("PollingStartTime", "00:00");
    }

    public void setPollingStartTime(String time) {
        set("PollingStartTime", time);
    }

    public String getPollingEndTime() {
        return settings.getProperty("PollingEndTime", "23:59");
    }

    public void setPollingEndTime(String time) {
        set("PollingEndTime", time);
    }

    public void setBundleInstallLocator(BundleInstallLocator l) {
        locator = l;
    }
}
