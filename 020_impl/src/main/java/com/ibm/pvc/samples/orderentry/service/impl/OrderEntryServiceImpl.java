package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.OEMessage;
import com.ibm.pvc.samples.orderentry.messages.base.impl.BaseMessageEnvelope;
import com.ibm.pvc.samples.orderentry.service.OrderEntryService;
import com.ibm.pvc.samples.orderentry.transport.mqe.BaseMQeTransport;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

/**
 * Implementation of the Order Entry service. Orders are stored in a local
 * database and sent to the server over MQe; responses update the stored orders.
 */
public class OrderEntryServiceImpl implements OrderEntryService, ManagedService
{

	//Current configuration information.
	private Hashtable currentConfiguration = null;

	//Database to hold order information
	private OrderEntryDatabase oeDB;

	//Transport listener to receive messages from the server
	private OrderEntryTransportListener mqeListener = null;

	//Registration information for this service
	private ServiceRegistration myRegistration = null;

	//The bundle context for this service
	private BundleContext bundleContext = null;

	//Flag indicating whether or not the service is running
	private boolean isRunning = false;

	/**
	 * Set the default configuration information.
	 */
	public OrderEntryServiceImpl()
	{
		//Default configuration information
		currentConfiguration = new Hashtable();
		// These defaults stand until updated or setConfig merges other values over them; keys
		// missing from a new configuration keep their old values.
		currentConfiguration.put("oe.svr.addr", "localhost");
		currentConfiguration.put("oe.svr.port", "8082");
		currentConfiguration.put("oe.db.clear", "true");
		currentConfiguration.put("oe.clientid", "DefaultClientID");
		currentConfiguration.put("oe.file.dir", ".");
	}

	/**
	 * Save the service registration information that was provided
	 * @param reg the service's registration information
	 */
	public void setRegistration(ServiceRegistration reg)
	{
		myRegistration = reg;
	}

	/**
	 * Save the BundleContext that was provided
	 * @param context the bundle context
	 */
	public void setBundleContext(BundleContext context)
	{
		bundleContext = context;

	}

	/**
	 * Initialize the order database
	 * 
	 * @param clear if true, clear any stored data
	 */
	private synchronized void initializeDB(boolean clear)
	{
		try
		{
			// An existing database is kept, so a second call never reopens or clears it; shutdown
			// must null oeDB before a new configuration can take effect.
			if (oeDB == null)
			{
				oeDB = new OrderEntryDatabase();
				// With the defaults this yields "." + separator + "DefaultClientID", so each
				// client id gets its own database file under oe.file.dir.
				String dbName =
					currentConfiguration.get("oe.file.dir")
						+ File.separator
						+ currentConfiguration.get("oe.clientid");
				oeDB.initDB(dbName, clear);
			}
		}
		catch (IOException ioExc)
		{
			// On failure oeDB stays assigned but may be uninitialized, and callers still receive
			// it.
			ioExc.printStackTrace(System.err);
		}
	}

	/**
	 * Clean up the service and make it no longer usable
	 */
	public synchronized void shutdown()
	{
		if (mqeListener != null)
		{
			mqeListener.shutdown();
			mqeListener = null;
		}
		// Nulling the database and clearing isRunning makes the next getDatabase call rebuild it
		// from the current configuration.
		oeDB = null;
		isRunning = false;
	}

	/**
	 * Get the transport listener, creating and starting it if needed
	 * @return the listener, or null if no server address is configured
	 */
	protected OrderEntryTransportListener getListener()
	{
		// The listener is created lazily on first use; with no server address this returns null
		// and submitOrder would fail on the dereference.
		if (mqeListener == null && currentConfiguration.get("oe.svr.addr") != null)
		{
			// getDatabase runs first, so the listener always shares the service's current database
			// instance.
			mqeListener = new OrderEntryTransportListener(getDatabase(), currentConfiguration);
			//Start a separate thread to process messages
			new Thread(mqeListener).start();
		}
		return mqeListener;
	}

	/**
	 * Store an order in the database and send it to the server.
	 * 
	 * @param custId the customer placing the order
	 * @param cans the number of cans for the order
	 * @param bottles the number of bottles for the order
	 */
	public void submitOrder(String custId, String cans, String bottles)
	{

		OEMessage message = null;
		// The order is stored locally before sending; a null id means nothing was stored and
		// nothing is sent.
		String orderId = getDatabase().storeOrder(custId, cans, bottles);

		if (orderId != null)
		{

			// The transport can be null when the listener thread failed to start and shut itself
			// down.
			BaseMQeTransport trans = getListener().getTransport();

			if (trans != null)
			{
				try
				{
					//Build the request message -- populate the message body
					message = new OEMessage();
					// Reason code 1 marks a request; the listener handles only codes 2 and 3
					// coming back.
					message.setMessageReasonCode((short) 1);
					message.setMessageID("ID001");
					message.setOrderId(orderId);
					message.setCustId(custId);
					message.setCans(cans);
					message.setBottles(bottles);

					// replies go to this transport's queue manager and reply queue
					message.setReplyToQueueManagerName(trans.getDefaultQueueManagerName());
					message.setReplyToQueueName(trans.getReplyQueueName());

					//Print out the order being submitted
					log("DEBUG -- SUBMIT ORDER [" + message.getDisplayString() + "]");

					//Create the envelope to send the order to the server
					BaseMessageEnvelope env =
						new BaseMessageEnvelope(
							trans.getServerQueueManagerName(),
							trans.getRequestQueueName(),
							message);

					//Send the message to the server
					getListener().getTransport().send(env);
				}
				catch (Exception ex)
				{
					// A send failure leaves the order stored locally with no request sent.
					ex.printStackTrace();
				}
			}
			else
			{
				log(" Unable to submit Claim, due to MQE transport setup failure");
			}
		}
	}

	/**
	 * Returns info for given customer
	 * 
	 * @param custId the customer id
	 * @return the customer for the given customer id
	 */
	public Customer getCustomer(String custId)
	{
		Customer c = null;
		try
		{
			c = getDatabase().getCustomer(custId);
		}
		catch (IOException numExc)
		{
		}
		return c;
	}

	/**
	 * Returns contents of orders database for given customer Id.
	 * 
	 * @param custId the customer id
	 * @return a Vector list of order strings
	 */
	public Vector getCustomerOrders(String custId)
	{
		Vector v = null;
		try
		{
			v = getDatabase().getCustomerOrders(custId);
		}
		catch (IOException numExc)
		{
			// A read failure is reported as an empty list rather than null.
			v = new Vector();
		}
		return v;
	}

	/**
	 * Returns list of all customers in database.
	 * @return a Vector list of customer strings
	 */

	public Vector getCustomerList()
	{
		Vector v = null;
		try
		{
			v = getDatabase().getCustomerList();
		}
		catch (IOException numExc)
		{
			v = new Vector();
		}
		return v;
	}

	/**
	 * Log a timestamped message to standard output.
	 * 
	 * @param message message to log.
	 */
	protected void log(String message)
	{
		System.out.println((new Date()).toString() + ": " + message);
	}

	/**
	 * Use this method to ensure database is initialized prior to access.
	 * 
	 * @return OrderEntryDatabase instance
	 */
	private synchronized OrderEntryDatabase getDatabase()
	{
		// isRunning gates one-time database setup; shutdown resets it so the next access
		// reinitializes.
		if (isRunning == false)
		{
			// initialize database if not started
			initializeDB("true".equalsIgnoreCase(currentConfiguration.get("oe.db.clear").toString()));
			isRunning = true;
		}
		return oeDB;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public synchronized void updated(Dictionary newConfiguration)
	{
		if (newConfiguration != null)
		{
			// merge the given data into the current configuration

			Enumeration entries = newConfiguration.keys();
			while (entries.hasMoreElements())
			{
				String key = (String) entries.nextElement();
				// Entries are merged, not replaced, so a key dropped from the new configuration
				// keeps its previous value.
				currentConfiguration.put(key, newConfiguration.get(key));
			}
			if (myRegistration != null)
			{
				myRegistration.setProperties(newConfiguration);
			}

			// A running service is torn down so the listener and database are rebuilt lazily with
			// the new values on next use.
			if (isRunning == true)
				shutdown();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pvc.samples.orderentry.service.OrderEntryService#setConfig(java.util.Dictionary)
	 */
	public synchronized void setConfig(Dictionary config)
	{
		ServiceReference caRef = null;
		try
		{
			caRef =
				this
					.bundleContext
					.getServiceReference(ConfigurationAdmin.class.getName());

			if (caRef != null)
			{
				ConfigurationAdmin configAdmin =
					(ConfigurationAdmin) this.bundleContext.getService(caRef);
				if (configAdmin != null)
				{
					Dictionary newConfig = null;
					Configuration config_ma =
						configAdmin.getConfiguration(OrderEntryService.class.getName());
					if (config_ma != null)
					{
						newConfig = config_ma.getProperties();
					}

					// Without stored properties the live map itself is edited, so the merge below
					// changes currentConfiguration directly, and nothing is persisted since
					// config_ma is null.
					if (newConfig == null)
						newConfig = currentConfiguration;

					//Update configuration with new values
					Enumeration entries = config.keys();
					while (entries.hasMoreElements())
					{
						String key = (String) entries.nextElement();
						newConfig.put(key, config.get(key));
					}
					if (config_ma != null)
						config_ma.update(newConfig);
				}
			}
		}
		catch (Throwable exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			if (caRef != null)
			{
				// Releasing the reference in finally balances getService even when an exception
				// was thrown.
				this.bundleContext.ungetService(caRef);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pvc.samples.orderentry.service.OrderEntryService#getConfig()
	 */
	public synchronized Dictionary getConfig()
	{
		Hashtable currentConfig = new Hashtable();
		// A copy is returned so callers cannot alter the live configuration.
		currentConfig.putAll(this.currentConfiguration);

		return currentConfig;
	}

}
