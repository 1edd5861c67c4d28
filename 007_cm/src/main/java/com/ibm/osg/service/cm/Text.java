/*
 * Holds the message texts used by the configuration-management code and a small placeholder
 * formatter. The first group is looked up by key through Msg.formatter once, when the class is
 * initialized; the later ones are fixed English templates whose {0}/{1} placeholders format fills.
 * Everything is reached statically, since the constructor is private.
 */
package com.ibm.osg.service.cm;

public class Text {
	public static final String CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION = Msg.formatter.getString("Text.IOException_while_setting_bundle_location"); //$NON-NLS-1$
	public static final String CM_INTERRUPTED_EXCEPTION_IN_UPDATEEVENTMANAGER = Msg.formatter.getString("Text.InterruptedException_in_UpdateEventManager"); //$NON-NLS-1$
	public static final String CM_ERROR_WHILE_CALLING_BACK_MSF = Msg.formatter.getString("Text.Error_while_calling_back_MSF"); //$NON-NLS-1$
	public static final String CM_ERROR_MODIFYING_CONFIG = Msg.formatter.getString("Text.ConfigurationPlugin_failed_to_modify_config"); //$NON-NLS-1$
	public static final String CM_ERROR_ACCESSING_PREFS = Msg.formatter.getString("Text.Error_accessing_PM"); //$NON-NLS-1$
	public static final String CM_ERROR_NULL_PID_FROM_PREFS = Msg.formatter.getString("Text.Null_pid__from_PM"); //$NON-NLS-1$
	public static final String CM_BUNDLE_PID_FORGERY = Msg.formatter.getString("Text.Bundle_PID_forgery"); //$NON-NLS-1$
	public static final String CM_ERROR_WHILE_STARTING = Msg.formatter.getString("Text.Error_while_starting"); //$NON-NLS-1$
	public static final String CM_ERROR_WHILE_STOPPING = Msg.formatter.getString("Text.Error_while_stopping"); //$NON-NLS-1$
	public static final String CM_CLASS_NOT_FOUND = Msg.formatter.getString("Text.class_not_found"); //$NON-NLS-1$
	public static final String CM_MS_CANT_REGISTER_WITH_MSF_PID = Msg.formatter.getString("Text.MS_cant_register_with_MSF_PID"); //$NON-NLS-1$

	
	//Header Exceptions messages
	public static final String HEADER_DUPLICATE_KEY_EXCEPTION = "The key \"{0}\" already exists in another case variation"; //$NON-NLS-1$
	public static final String HEADER_ILLEGAL_ARGUMENT_EXCEPTION = "The key \"{0}\" is not a string"; //$NON-NLS-1$
	
	//Configuration exceptions messages
	public static final String CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION = "The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!"; //$NON-NLS-1$
    /**
     * Fixed templates like this one are not looked up by key.
     */
    public static final String CM_ERROR_GETTING_PREFS_SERVICE = "Error getting the Persistence Manager."; //$NON-NLS-1$
    public static final String CM_ERROR_ACCESSING_CONFS_EXCEPTION = "Error found with Configuration Data. Nested Vectors and Arrays are not allowed. "; //$NON-NLS-1$
   	public static final String CM_ERROR_ACCESSING_PREFS_EXCEPTION = "Error accessing Configuration Data from the Persistence Manager. "; //$NON-NLS-1$

   	//Activator exceptions messages
   	public static final String CM_ERROR_WHILE_STARTING_EXCEPTION = "Error while trying to start CM Activator!";
   	public static final String CM_ERROR_WHILE_STOPPING_EXCEPTION = "Error while trying to stop CM Activator!";
   	
	
    
    private Text() {}
    
    private static final char LEFT_CURLY_BRACE     = '{';

	private static final char RIGHT_CURLY_BRACE    = '}';

    /**
     * Replaces each single-digit placeholder "{d}" with o[d]. For example, "a{1}b" with {"x","y"}
     * gives "ayb". "{10}" is not a placeholder, so it stays as written.
     */
    public static String format(String str, Object o[]) {
		// Fast path that returns the input itself. With no brace, o is never touched and may be
		// null.
		if(str.indexOf(LEFT_CURLY_BRACE)==-1) return str;
		final char[] ca = str.toCharArray();
		final int N = ca.length;
		StringBuffer sb = new StringBuffer(N<<1);
		// Start of the literal run that has not yet been copied into sb.
		int recover = 0;
		for(int i=0;i<N;i++) {
			if(ca[i] == LEFT_CURLY_BRACE) {
				// Needs room for a digit and a closing brace, so a trailing "{" or "{0" is copied
				// literally.
				if(i+2<N) {
					if(ca[i+2] == RIGHT_CURLY_BRACE) {
						char c = ca[i+1];
						if(Character.isDigit(c)) {
							sb.append(ca,recover,i-recover);
							// Character.isDigit also accepts non-ASCII digits, and Character.digit
							// gives their numeric value.
							int idx = Character.digit(ca[i+1],10);
							// An index past the end drops the placeholder: "{5}" with two
							// arguments becomes nothing.
							if(idx<o.length)
								sb.append(o[idx]);
							// Moves i onto the '}' so the next literal run starts just after it.
							recover = (i+=2) + 1;
						}
					}
				}
			}
		}
		// Copies the text that follows the last placeholder.
		sb.append(ca,recover,N-recover);
		return sb.toString();
	}
}
