package com.ibm.pvcws.service;

import java.util.Enumeration;

/**
 * Exposes OSGi services as web services, by service.pid or by service.id.
 */
public interface WebServiceProvider {

    boolean isPidExported(String pid);

    boolean isSidExported(String sid);

    /**
     * Pid and sid exports are tracked apart; isPidExported only reports pid exports.
     */
    void exportPid(String pid);

    void unexportPid(String pid);

    void exportSid(String sid);

    void unexportSid(String sid);

    Enumeration listExportedPids();

    Enumeration listExportedSids();

    void addURLPrefix(String url);

    void removeURLPrefix(String url);

    String[] getSvcURLs(String bindingURL);
}
