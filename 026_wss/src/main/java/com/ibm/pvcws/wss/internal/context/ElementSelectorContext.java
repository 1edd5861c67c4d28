package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.config.Configuration;

/**
 * This class represents the context information for element selection
 * during encryption, decryption, signature, verification and timestamp
 * procedures.
 * 
 * The ElementSelectorContext includes the mode, keyword, optional timestamp
 * node and the list of token configurations.
 */
public class ElementSelectorContext extends Context {
	/**
	 * Specifies the ElementSelectorContext used for encryption operations.
	 */
	public static final byte MODE_ENCRYPTION = 0;

	/**
	 * Specifies the ElementSelectorContext used for decryption operations.
	 */
	public static final byte MODE_DECRYPTION = 1;

	/**
	 * Specifies the ElementSelectorContext used for signature operations.
	 */
	public static final byte MODE_SIGNATURE = 2;

	/**
	 * Specifies the ElementSelectorContext used for verification operations.
	 */
	public static final byte MODE_VERIFICATION = 3;

	/**
	 * Specifies the ElementSelectorContext used for retrieve timestamp
	 * operations.
	 */
	public static final byte MODE_GETTIMESTAMP = 4;

	/**
	 * Specifies the ElementSelectorContext used for moving timestamp
	 * operations.
	 */
	public static final byte MODE_MOVETIMESTAMP = 5;

	/**
	 * One of the MODE_ constants, but the constructor accepts any byte without checking.
	 */
	private final byte _mode;

	private final String _keyword;

	/**
	 * May be null; it is only meaningful for the timestamp modes.
	 */
	private final Elem _timestamp;

	/**
	 * The array is kept as passed, not copied, so later changes by the caller show through the
	 * getter.
	 */
	private final Configuration[] _tokens;

	/**
	 * Constructs an ElementSelectorContext with the given parameters.
	 * 
	 * @param context Context object
	 * @param mode ElementSelectorContext mode.
	 * @param keyword Keyword used for element selection.
	 * @param timestamp Optional timestamp node.
	 * @param tokens Array of configurations of tokens to use.
	 */
	public ElementSelectorContext(Context context, byte mode, String keyword,
			Elem timestamp, Configuration[] tokens) {
		// Passing a null configuration means this context carries no configuration of its own;
		// only the message fields come from the given context.
		super(context, null);

		_mode = mode;
		_keyword = keyword;
		_timestamp = timestamp;
		_tokens = tokens;
	}

	/**
	 * Gets the mode of the ElementSelectorContext.
	 * 
	 * @return Returns the mode.
	 */
	public byte getMode() {
		return _mode;
	}

	/**
	 * Gets the keyword for the ElementSelectorContext.
	 * 
	 * @return Returns the keyword.
	 */
	public String getKeyword() {
		return _keyword;
	}

	/**
	 * Gets the timestamp node.
	 * 
	 * @return Returns the timestamp node.
	 */
	public Elem getTimestamp() {
		return _timestamp;
	}

	/**
	 * Gets the token configurations.
	 * 
	 * @return Returns the array of configurations of tokens.
	 */
	public Configuration[] getTokenConfiguration() {
		return _tokens;
	}
}
