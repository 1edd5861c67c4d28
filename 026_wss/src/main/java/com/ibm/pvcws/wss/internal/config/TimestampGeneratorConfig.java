package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.util.Duration;

/**
 * A timestamp to be added to an outgoing message.
 */
public interface TimestampGeneratorConfig extends Configuration {
	String getTargetActor();

	Duration getDuration();

	/**
	 * The duration as it was configured, beside the parsed Duration from getDuration.
	 */
	String getDurationStr();

	boolean toBeSigned();

	ReferencePartConfig.PartConfig getPart();

	boolean isSOAPHeaderElement();

	Hashtable getProperties();
}
