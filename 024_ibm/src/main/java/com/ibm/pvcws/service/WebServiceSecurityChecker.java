package com.ibm.pvcws.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered as a service to accept or refuse each request to the web services servlet; a
 * checker that refuses fills in the response.
 */
public interface WebServiceSecurityChecker {

    /**
     * Return false to refuse; the checker must already have written the response.
     */
    boolean handleSecurity(HttpServletRequest req, HttpServletResponse res);
}
