package com.ibm.pvc.osgiagent.core;

import java.util.Hashtable;

/**
 * The device-management agent: its device information, the accounts of the management servers it
 * connects to, and its polling settings.
 */
public interface OSGiAgentService {
    /** Device information; key "DevId" holds the device id. */
    Hashtable getDeviceInfo();

    /**
     * The account that the preference page shows and edits.
     */
    String getDefaultAccountID();

    /** Account settings (keys Addr, UserName, ClientPW, ...), or null for an unknown account. */
    Hashtable getAccountInfo(String accountID);

    /**
     * The preference page passes a new table with keys Addr, UserName and ClientPW.
     */
    void setAccountInfo(String accountID, Hashtable accountInfo);

    boolean getPollingEnabled();

    void setPollingEnabled(boolean enabled);

    /** Minutes between two sessions. */
    int getPollingInterval();

    /**
     * Minutes; the preference page only passes values from 1 to 999999.
     */
    void setPollingInterval(int minutes);

    /** Time of day (HH:mm) polling starts. */
    String getPollingStartTime();

    void setPollingStartTime(String time);

    /** Time of day (HH:mm) polling ends. */
    String getPollingEndTime();

    void setPollingEndTime(String time);
}
