package com.ibm.pvcws.wss.internal.config;

/**
 * A set of message parts to be signed or encrypted.
 */
public interface ReferencePartConfig extends Configuration {
	String getUsage();

	int getOrder();

	PartConfig[] getParts();

	Object[] getBindings();

	boolean isOneOfIntegralParts();

	boolean isCallerRequired();

	/**
	 * One message part, given by a dialect and a keyword.
	 */
	public interface PartConfig extends Configuration {
		/**
		 * A part carries its own usage, besides the usage of the set it belongs to.
		 */
		String getUsage();

		String getDialect();

		String getKeyword();
	}
}
