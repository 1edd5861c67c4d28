package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

import java.util.List;

/**
 * This class represents the context for authorization operations for WSS 
 * internal use.
 * 
 * It is for internal use to add extra methods used to access the factory
 * object.
 */
public class AuthorizationContext extends com.ibm.pvcws.wss.auth.AuthorizationContext
{
  /**
   * Returns a fixed notice string; nothing in this class reads it.
   */
  public static String copyright()
  {
    return "\n\n(C) Copyright IBM Corp. 2003, 2006.\n\n";
  }
  
  /**
   * Fixed at construction from the passed context, so later changes to that context's factory
   * cannot occur; its factory field is final too.
   */
  private final WSSFactory _factory;
  
  /**
   * Constructs a new AuthorizationContext with the given parameters.
   * 
   * @param context Context object
   * @param config Configuration object
   * @param subject Subject name.
   * @param groups Collection of group names.
   * @param resource Resource name.
   * @param action Action name.
   */
  public AuthorizationContext(Context context, 
                              Configuration config, 
                              String subject, 
                              List groups, 
                              String resource, 
                              String action)
  {
    super(context, config, subject, groups, resource, action);
    // Reads the factory from the internal Context; the superclass only receives the public view,
    // so this copy is what getFactory returns.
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
