package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.internal.config.Configuration;

/**
 * This class represents the context for callback operations for WSS internal
 * use.
 * 
 * The CallbackContext includes a key name reference string.
 */
public class CallbackContext extends com.ibm.pvcws.wss.auth.CallbackContext
{
  /**
   * Stored as given, which may be null; this class never checks or interprets it.
   */
  private final String _knref;
  
  /**
   * Constructs a new CallbackContext with the given parameters.
   * 
   * @param context Context object
   * @param config Configuration object
   * @param knref Key name reference.
   */
  public CallbackContext(Context context, Configuration config,
      String knref)
  {
    // The config type here is the internal Configuration, passed up unchanged.
    super(context, config);
    _knref = knref;
  }
  
  /**
   * Gets the key name reference.
   * 
   * @return String key name reference.
   */
  public String getKeyNameRef()
  {
    return _knref;
  }
}
