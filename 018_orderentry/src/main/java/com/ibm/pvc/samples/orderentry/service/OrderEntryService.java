/*
 * Declares order entry operations: submitting an order from string IDs and quantity, looking up
 * customers and their orders, and reading or replacing a configuration dictionary.
 */
package com.ibm.pvc.samples.orderentry.service;

import com.ibm.pvc.samples.orderentry.common.Customer;

import java.util.Dictionary;
import java.util.Vector;

public interface OrderEntryService {
	void submitOrder(String customerID, String productID, String quantity);
	Customer getCustomer(String customerID);
	Vector getCustomerOrders(String customerID);
	Vector getCustomerList();
	void setConfig(Dictionary config);
	Dictionary getConfig();
}
