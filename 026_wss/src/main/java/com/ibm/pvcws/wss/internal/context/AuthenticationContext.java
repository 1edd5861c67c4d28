package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

/**
 * This class represents the context for authentication operations for WSS 
 * internal use.
 * 
 * It is for internal use to add extra methods used to access the factory
 * object.
 */
public class AuthenticationContext extends com.ibm.pvcws.wss.auth.AuthenticationContext
{
  /**
   * Returns a fixed notice string; nothing in this class reads it.
   */
  public static String copyright()
  {
    return "\n\n(C) Copyright IBM Corp. 2003, 2006.\n\n";
  }
  
  /**
   * Taken from the internal Context at construction and never reassigned, so it always matches the
   * factory of the context passed in.
   */
  private final WSSFactory _factory;
  
  /**
   * Constructs a new AuthenticationContext with the given parameters.
   * 
   * @param context Context object
   * @param config Configuration object
   * @param user User name.
   * @param password Password associated with the user.
   * @param userAuth User authenticator type.
   * @param passwordDigest Password digest.
   */
  public AuthenticationContext(Context context, 
                               Configuration config, 
                               String user, 
                               String password, 
                               String userAuth, 
                               String passwordDigest)
  {
    super(context, config, user, password, userAuth, passwordDigest);
    // The context argument is the internal Context type, which is what makes the factory reachable
    // here; a null context throws before the field is set.
    _factory = context.getFactory(); 
  }

  /**
   * Gets the factory object.
   * 
   * @return Returned Wss-centric factory object.
   */
  public WSSFactory getFactory()
  {
    return _factory;
  }

}
