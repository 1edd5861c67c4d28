/*
 * Loads WS-Security configurations and applies them to SOAP messages on either side of a call.
 * configure reads location attributes from a Hashtable, loads and validates a configuration,
 * stores it in _configTable under a generated id and returns that id. request and response both
 * resolve a configuration through getConfig, which either looks up a configuration id or loads and
 * caches one under a service description and port key. They then pick the consumer or generator
 * part by side and direction, and invoke its component on the message envelope. _configTable is
 * the only state kept between calls and holds both kinds of keys.
 */
package com.ibm.pvcws.wss;

import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.security.MessageHandler;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.config.WSSConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSGeneratorConfig;
import com.ibm.pvcws.wss.internal.confimpl.WCTMEWSSConfig;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.core.WSSConsumer;
import com.ibm.pvcws.wss.internal.core.WSSGenerator;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Hashtable;

import javax.xml.rpc.JAXRPCException;

/**
 * One instance keeps its own configuration table, so ids returned by configure are only known to
 * the same handler instance that later receives request and response calls.
 */
public class WSSHandler
	implements MessageHandler {
	/**
	 * Class name
	 */
	private static final String clsName = WSSHandler.class.getName();

	/**
	 * Class copyright
	 */
	static String copyright() {
		return "\n\n(C) Copyright Sample Vendor Inc. 2003, 2006.\n\n";
	}

	/**
	 * Separator
	 */
	private static final String SEPARATOR = "/";

	/**
	 * Stored configuration
	 */
	private Hashtable _configTable = new Hashtable();

	/**
	 * Performs the following steps.
	 * <ul>
	 * <li>Validate the given parameter.</li>
	 * <li>Use the given extensions.xml URL to load and validate the
	 * configuration.</li>
	 * <li>Store the given configuration in memory.</li>
	 * <li>Generate a configId for the stored configuration and return the
	 * configId.</li>
	 * </ul>
	 * 
	 * @param config
	 *            a java.util.Hashtable holding the configuration attributes
	 * @return the generated configId, or null if no configuration was stored
	 * @see com.ibm.pvcws.internal.jaxrpc.security.MessageHandler#configure(java.lang.Object)
	 */
	public Object configure(final Object config)
			throws SOAPException {
		// The entry text is built only when debug logging is on; level 4 is used with the debug
		// check and level 3 with the info check throughout.
		if (Logger.isDebugLogged()) {
			final StringBuffer entryString = new StringBuffer("> configure(");
			entryString.append("Object config[").append(config).append("])");
			Logger.log(4, clsName, entryString.toString());
		}

		// Stays null unless a configuration is both loaded and stored, so a non-Hashtable
		// argument, missing attributes or a configuration that is not found all return null
		// without an exception.
		Object configId = null;

		/*
		 * To determine the WS-Security configuration, the Hashtable
		 * must have the following attributes.
		 * 
		 * 		com.ibm.pvcws.wss.config.ext
		 * 		com.ibm.pvcws.wss.config.sdesc
		 * 
		 * 		(The properties com.ibm.pvcws.wss.config.bnd and
		 * 		com.ibm.pvcws.wss.config.sport are optional.)
		 * 
		 * The goal here is to retrieve the configuration based on the given
		 * parameters and store the configuration in memory and associate the
		 * stored configuration with a ID (configId)
		 * 
		 */

		Hashtable attribs;
		if ((config == null) || !(config instanceof Hashtable)) {
			// no configuration is specified

		} else {
			attribs = (Hashtable) config;

			final String extensionsXML = (String) attribs
					.get("com.ibm.pvcws.wss.config.ext");
			final String serviceDescription = (String) attribs
					.get("com.ibm.pvcws.wss.config.sdesc");
			// Both the extensions and the service description attributes must be present and
			// non-empty; an empty string is treated the same as an absent one.
			if ((extensionsXML == null) || (extensionsXML.length() <= 0) //
					|| (serviceDescription == null)
					|| (serviceDescription.length() <= 0)) {
				// required information is missing

			} else {
				// Binding name and service port are optional and are passed on to loadConfig as
				// null when absent.
				final String bindingName = (String) attribs
						.get("com.ibm.pvcws.wss.config.bnd");
				final String servicePort = (String) attribs
						.get("com.ibm.pvcws.wss.config.sport");

				final boolean isServer = WSSUtils
						.isTrue((String) attribs
								.get("com.ibm.pvcws.wss.isServer"));

				try {

					final WSSConfig configuration = WCTMEWSSConfig
							.loadConfig(isServer, extensionsXML, bindingName,
									serviceDescription, servicePort);
					if (configuration == null) {
						if (Logger.isDebugLogged()) {
							final StringBuffer debugString = new StringBuffer(
									"The WS-Security configuration is not found.");
							Logger.log(4, clsName, debugString
									.toString());
						}
					} else {
						// Validation runs before the table insert, so only a configuration that
						// passed validate is ever stored.
						configuration.validate(null);

						// Ids made here live in the same table as the service/port keys that
						// getConfig creates. Callers pass this id back as
						// com.ibm.pvcws.wss.config.id in the message context properties.
						final String newConfigId = WSSUtils
								.makeUniqueId("configId");
						_configTable.put(newConfigId, configuration);
						configId = newConfigId;
						if (Logger.isDebugLogged()) {
							final StringBuffer debugString = new StringBuffer(
									"The WS-Security configuration is stored with the key: ");
							debugString.append(newConfigId).append(".");
							Logger.log(4, clsName, debugString
									.toString());
						}
					}
				} catch (final WSSException wsse) {
					// Load and validation failures leave configure as an unchecked
					// JAXRPCException, carrying the message and the cause exception of the
					// WSSException.
					throw new JAXRPCException(wsse.getMessage(), wsse
							.getCauseException());
				}
			}
		}

		if (Logger.isDebugLogged()) {
			final StringBuffer exitString = new StringBuffer(
					"< configure(Object) returns Object[");
			exitString.append(configId).append("])");
			Logger.log(4, clsName, exitString.toString());
		}

		return configId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.pvcws.internal.jaxrpc.security.MessageHandler#request(com.ibm.pvcws.internal.jaxrpc.security.MessageContext)
	 */
	public void request(final MessageContext context)
			throws SOAPException {
		if (Logger.isDebugLogged()) {
			final StringBuffer entryString = new StringBuffer(
					"> request(");
			entryString.append("MessageContext context[").append(context)
					.append("])");
			Logger.log(4, clsName, entryString.toString());
		}

		// A null context is rejected with message 8500, which is given the class name plus the
		// method name.
		if (context == null) {
			throw new WSSException(Messages.getString(
					"8500", new StringBuffer(
							clsName).append(".request").toString()));
		}

		final boolean isServer = context.isServer();
		// getConfig throws for an unknown configuration id. A null result means request only logs
		// and returns, without touching the message.
		final WSSConfig config = getConfig(isServer, context.getProperties());
		if (config == null) {
			if (Logger.isInfoLogged()) {
				final StringBuffer infoString = new StringBuffer(
						"No WS-Security configuration was found.");
				Logger.log(3, clsName, infoString.toString());
			}
		} else {

			// On the server, an incoming request is handled by the consumer part. On the client,
			// an outgoing request is handled by the generator part. response uses the reverse
			// pairing.
			if (isServer) {
				final WSSConsumerConfig consumer = config
						.getConsumer();
				if (consumer == null) {
					if (Logger.isInfoLogged()) {
						final StringBuffer infoString = new StringBuffer(
								"No WS-security configuration for request consumer was found.");
						Logger.log(3, clsName, infoString.toString());
					}
				} else {
					// The sub-configuration supplies its own factory, which provides the component
					// registered under the consumer alias and is also handed to the context.
					final WSSFactory factory = consumer.getFactory();
					final WSSConsumerComponent c = factory
							.getConsumer(WSSConsumer.ALIAS);

					final Message m = context.getMessage();

					final ObjectPool pool = ObjectPool.getInstance();

					// A new attribute table is made for each message, so nothing stored in it
					// carries over to the next call. The object pool comes from getInstance and is
					// shared.
					final Hashtable attribs = new Hashtable();

					final WSSContext wc = new WSSContext(context, factory,
							consumer, pool, attribs);

					// The component works on the envelope of the context's message. Any
					// SOAPException it raises propagates to the caller of request.
					c.invoke(m.getEnvelope(), wc);
				}
			} else {
				final WSSGeneratorConfig generator = config
						.getGenerator();
				if (generator == null) {
					if (Logger.isInfoLogged()) {
						final StringBuffer infoString = new StringBuffer(
								"No WS-Security configuration for request generator was found.");
						Logger.log(3, clsName, infoString.toString());
					}
				} else {
					final WSSFactory factory = generator.getFactory();
					final WSSGeneratorComponent c = factory
							.getGenerator(WSSGenerator.ALIAS);

					final Message m = context.getMessage();

					final ObjectPool pool = ObjectPool.getInstance();

					final Hashtable attribs = new Hashtable();

					final WSSContext wc = new WSSContext(context, factory,
							generator, pool, attribs);

					c.invoke(m.getEnvelope(), wc);
				}
			}
		}

		if (Logger.isDebugLogged()) {
			final StringBuffer exitString = new StringBuffer(
					"< request(MessageContext)");
			Logger.log(4, clsName, exitString.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.pvcws.internal.jaxrpc.security.MessageHandler#response(com.ibm.pvcws.internal.jaxrpc.security.MessageContext)
	 */
	public void response(final MessageContext context)
			throws SOAPException {
		if (Logger.isDebugLogged()) {
			final StringBuffer entryString = new StringBuffer("> response(");
			entryString.append("MessageContext context[").append(context)
					.append("])");
			Logger.log(4, clsName, entryString.toString());
		}

		if (context == null) {
			throw new WSSException(Messages.getString(
					"8500", new StringBuffer(
							clsName).append(".response").toString()));
		}

		final boolean isServer = context.isServer();

		final WSSConfig config = getConfig(isServer, context.getProperties());
		// Unlike request, a missing configuration is not logged here; the response is simply left
		// untouched.
		if (config != null) {
			// On the server, the outgoing response goes through the generator part; on the client,
			// the incoming response goes through the consumer part.
			if (isServer) {
				final WSSGeneratorConfig generator = config
						.getGenerator();
				if (generator == null) {
					if (Logger.isInfoLogged()) {
						final StringBuffer infoString = new StringBuffer(
								"WS-Security configuration found but no response generator configuration found.");
						Logger.log(3, clsName, infoString.toString());
					}
				} else {
					final WSSFactory factory = generator.getFactory();
					final WSSGeneratorComponent c = factory
							.getGenerator(WSSGenerator.ALIAS);

					final Message m = context.getMessage();

					final ObjectPool pool = ObjectPool.getInstance();

					final Hashtable attribs = new Hashtable();

					final WSSContext wc = new WSSContext(context, factory,
							generator, pool, attribs);

					// As in request, each response gets a fresh WSSContext with its own empty
					// attribute table.
					c.invoke(m.getEnvelope(), wc);
				}
			} else {
				final WSSConsumerConfig consumer = config
						.getConsumer();
				if (consumer == null) {
					if (Logger.isInfoLogged()) {
						final StringBuffer infoString = new StringBuffer(
								"WS-Security configuration found but no response consumer configuration found.");
						Logger.log(3, clsName, infoString.toString());
					}
				} else {
					final WSSFactory factory = consumer.getFactory();
					final WSSConsumerComponent c = factory
							.getConsumer(WSSConsumer.ALIAS);

					final Message m = context.getMessage();

					final ObjectPool pool = ObjectPool.getInstance();

					final Hashtable attribs = new Hashtable();

					final WSSContext wc = new WSSContext(context, factory,
							consumer, pool, attribs);

					c.invoke(m.getEnvelope(), wc);
				}
			}
		}

		if (Logger.isDebugLogged()) {
			final StringBuffer exitString = new StringBuffer(
					"< response(MessageContext)");
			Logger.log(4, clsName, exitString.toString());
		}
	}

	/**
	 * Gets a configuration, either by its stored configId or by loading and
	 * caching it from the given attributes.
	 * 
	 * @param isServer
	 *            whether the handler runs on the server side
	 * @param attrs
	 *            the message context properties
	 * @return the configuration, or null if none was found
	 * @throws WSSException
	 *             if the given configId is unknown or loading fails
	 */
	private WSSConfig getConfig(final boolean isServer,
			final Hashtable attrs)
			throws WSSException {
		if (Logger.isDebugLogged()) {
			final StringBuffer entryString = new StringBuffer("> getConfig(");
			entryString.append("boolean server[").append(isServer).append(
					"], ");
			entryString.append("Hashtable props[").append(attrs).append("])");
			Logger.log(4, clsName, entryString.toString());
		}

		WSSConfig config = null;

		// attrs must not be null, since it is read directly. A configuration id, when present,
		// takes precedence over every other attribute.
		final Object configId = attrs
				.get("com.ibm.pvcws.wss.config.id");
		if (configId == null) {
			final String extensionsXML = (String) attrs
					.get("com.ibm.pvcws.wss.config.ext");
			final String serviceDescription = (String) attrs
					.get("com.ibm.pvcws.wss.config.sdesc");
			// The same rule as in configure applies: without a non-empty extensions location and
			// service description, no configuration is used and null is returned.
			if ((extensionsXML == null) || (extensionsXML.length() <= 0) //
					|| (serviceDescription == null)
					|| (serviceDescription.length() <= 0)) {
				// required information is missing

			} else {
				final String servicePort = (String) attrs
						.get("com.ibm.pvcws.wss.config.sport");
				// The key joins the service description and port, for example "MyService" and
				// "MyPort" give "MyService/MyPort". An absent port appends the text "null", giving
				// "MyService/null". The binding name and side are not part of the key, so the
				// first configuration loaded for a key is reused for later calls with a different
				// binding or side.
				final String key = new StringBuffer(serviceDescription).append(
						SEPARATOR).append(servicePort).toString();

				// Configurations loaded here are cached under the key
				// serviceDescription + SEPARATOR + servicePort

				config = (WSSConfig) _configTable.get(key);
				// The lookup and the later put are separate table calls. Concurrent first messages
				// for one key may each load a configuration, and the last put replaces the earlier
				// one.
				if (config == null) {
					final String bindingName = (String) attrs
							.get("com.ibm.pvcws.wss.config.bnd");

					// Try loading the configuration once
					config = WCTMEWSSConfig.loadConfig(isServer, extensionsXML,
							bindingName, serviceDescription, servicePort);
					// A configuration that is not found is not cached, so every later message with
					// the same attributes calls loadConfig again.
					if (config == null) {
						if (Logger.isInfoLogged()) {
							final StringBuffer infoString = new StringBuffer(
									"The WS-Security configuration is not found.");
							Logger.log(3, clsName, infoString
									.toString());
						}
					} else {
						// A validation failure propagates here as a WSSException before the put,
						// so an invalid configuration is never cached. Unlike configure, the
						// exception is not wrapped.
						config.validate(null);

						_configTable.put(key, config);
						if (Logger.isDebugLogged()) {
							final StringBuffer debugString = new StringBuffer(
									"The WS-Security configuration is stored with the key: ");
							debugString.append(key).append(".");
							Logger.log(4, clsName, debugString
									.toString());
						}
					}
				}
			}
		} else {
			// With an id, only the table is consulted and nothing is loaded. Either a configure id
			// or a service/port key would match here, since both share the table.
			config = (WSSConfig) _configTable.get(configId);
			if (config == null) {
				// An id that is not in the table is an error (message 8501), not a silent fallback
				// to loading from the other attributes.
				throw new WSSException(Messages.getString(
						"8501", configId));
			}
		}

		if (Logger.isDebugLogged()) {
			final StringBuffer exitString = new StringBuffer(
					"< getConfig(boolean, Hashtable) returns WSSConfig[");
			exitString.append(config).append("]");
			Logger.log(4, clsName, exitString.toString());
		}

		return config;
	}
}
