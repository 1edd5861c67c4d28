/*
 * Checked exception thrown when an alert code matches no known alert type.
 */
package com.ibm.pvc.osgiagent.alert.impl;

public class InvalidAlertCodeException extends Exception {

}
