package com.ibm.pvcws.wss;

import java.util.Hashtable;

/**
 * Base for context
 * 
 */
public abstract class Context {
	/**
	 * Configuration
	 */
	private final Configuration _config;

	/**
	 * Attributes
	 */
	private final Hashtable _props;

	/**
	 * Constructor.
	 * 
	 * @param config
	 *            Specifies the configuration that is related to this context.
	 *            May be null if the configuration has not been identified.
	 * @param attrs
	 *            Specifies the attribute. May be null.
	 */
	public Context(Configuration config, final Hashtable attrs) {
		super();
		this._config = config;
		// The table is shared by reference, not copied, so changes made through getProperties()
		// are seen by every holder of it.
		this._props = attrs;
	}

	/**
	 * Copy constructor to preserve the attribute values.
	 * 
	 * @param context
	 *            Specifies the context to be copied.
	 * @param config
	 *            Specifies the configuration.
	 */
	protected Context(Context context, Configuration config) {
		super();
		this._config = config;
		// Derived contexts share the source context's attribute table, so attributes set through
		// one context are visible through the other. Only the configuration is replaced.
		this._props = context._props;
	}

	/**
	 * Returns the configuration associated with this context.
	 * 
	 * @return Returns the configuration associated with this context.
	 */
	public Configuration getConfiguration() {
		return this._config;
	}

	/**
	 * Returns the Hashtable associated with this context.
	 * 
	 * @return Returns the Hashtable associated with this context.
	 */
	public Hashtable getProperties() {
		return this._props;
	}
}
