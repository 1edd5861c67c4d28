package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.callback.ContextCallback;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.TokenId;
import com.ibm.pvcws.wss.internal.auth.token.UsernameToken;
import com.ibm.pvcws.wss.internal.config.CallbackHandlerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.CallbackContext;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.time.TimestampGenerator;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

/**
 * <p>
 * The token generator class to generate the username token.
 * Generates a <code>&lt;wsse:UsernameToken&gt;</code> element of the WS-Security core specification using the information specified in the configuration,
 * and adds it to the target element.
 * The username token ((<code>com.ibm.pvcws.wss.internal.auth.token.UsernameToken</code>) will be stored in the object pool and the message context.
 * </p>
 * 
 */
public class UsernameTokenGenerator
  implements
    TokenGeneratorComponent
{
  /**
   * The name of this class.
   */
  private static final String clsName = UsernameTokenGenerator.class.getName();

  /**
   * Key to register this object in the token generator list.
   */
  public static final String ALIAS = UsernameTokenGenerator.class.getName();

  /**
   * <p>
   * Returns the key to register this object in the token generator list.
   * </p>
   * 
   * 
   * @return Key to register this object in the token generator list
   */
  public String getAlias()
  {
    return ALIAS;
  }

  /**
   * <p>
   * Generates a <code>&lt;wsse:UsernameToken&gt;</code> element using the information specified in the configuration,
   * and adds it to the target element.
   * </p>
   * 
   * 
   * @param  parent  SOAP Header
   * @param  context  The context of information
   * 
   * @exception  com.ibm.pvcws.wss.WSSException  If a problem occurs during generating of the username token
   */
  public void invoke(Elem parent, Context context)
    throws WSSException
  {
    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("> invoke(");
      sbuf.append("Elem parent[").append((parent==null)?null:parent.qName).append("], ");
      sbuf.append("Context context)");
      Logger.log(4, clsName, sbuf.toString());
    }

    // parent is required because the new token is inserted into it as a child.
    if (parent == null)
    {
      throw new WSSException(
          Messages.getString("8530", clsName + ".invoke()"));
    }

    TokenContext tcontext = (TokenContext)context;
    MessageContext mcontext = tcontext.getMessageContext();
    WSSFactory factory      = tcontext.getFactory();
    WSSConstants consts     = factory.getConstants();
    ObjectPool   pool       = tcontext.getObjectPool();
    NonceManager nonmgr     = tcontext.getNonceManager();
    // The server type switches on a stricter check: under "WAS 6.0" the configured token type must
    // be exactly the username token type.
    boolean      isWAS6     = "WAS 6.0".equals(factory.getServerType());

    // Get the configuration
    TokenGeneratorConfig config = (TokenGeneratorConfig)tcontext.getConfiguration();
    CallbackHandlerConfig cbhconfig = config.getCallbackHandler();
    if (Logger.isDebugLogged())
      Logger.log(4, clsName, "The configuraion: "+config);

    if (isWAS6)
    {
      QName type = config.getType();
      if (consts.VALUE_UNT.equals(type) == false)  
      {
        throw new WSSException(consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8459", new Object[] { type, clsName + ".invoke" }));
      }
    }

    boolean stand_alone = config.isStandAlone();
    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("Is the token stand-alone?: ");
      sbuf.append(stand_alone).append(".");
      Logger.log(4, clsName, sbuf.toString());
    }

    // Get the username and password.
    String username = null;
    char[] password = (char[])null;

    // Get from the cached username token if available.
    if (Logger.isDebugLogged())
      Logger.log(4, clsName, "Checking the cached username token...");

    if (mcontext != null)
    {
      // A UsernameToken cached by an earlier run takes priority over the callback handler.
      // setTokenToPool stores under this same key, so a later invoke on the same message context
      // reuses the credentials generated here.
      Object tmp = mcontext.getProperty("com.ibm.pvcws.wss.token.basicAuth");
      if (tmp != null && tmp instanceof UsernameToken)
      {
        UsernameToken utoken = (UsernameToken)tmp;
        username = utoken.getUsername();
        password = utoken.getPassword();
        if (Logger.isDebugLogged())
          Logger.log(4, clsName, "The cached username token was found.");
      }
    }

    // Prompt the username and password to the CallbackHandler if not specified.
    if (username == null && cbhconfig != null)
    {
      // Prepare the callback handler.
      String cbhname = cbhconfig.getClassName();
      // Handler resolution runs in a fixed order: the instance cached on the config, then a custom
      // handler from the factory, then a reflective instantiation by class name. Only the
      // reflective instance is written back to the config, so later calls skip creating it again.
      CallbackHandler cbh = cbhconfig.getInstance();
      if (cbh == null)
      {
        if (cbhconfig.isCustom())
        {
          cbh = factory.getCallbackHandler(cbhname);
        }

        if (cbh == null)
        {
          if (Logger.isDebugLogged())
          {
            StringBuffer sbuf = new StringBuffer("Instantiating the callback handler [");
            sbuf.append(cbhname).append("]...");
            Logger.log(4, clsName, sbuf.toString());
          }

          Object obj = WSSFactory.createInstance(cbhname);
          // instanceof is false for a null obj, so the message below would dereference null if
          // createInstance ever returned null.
          if (obj instanceof CallbackHandler == false)
          {
            throw new WSSException(consts.ERROR_INVALID_SECURITY, 
                    Messages.getString("8047", new Object[] { obj.getClass().getName(), CallbackHandler.class.getName() }));
          }
          cbh = (CallbackHandler)obj;
          if (Logger.isDebugLogged())
          {
            StringBuffer sbuf = new StringBuffer("Succeeded to instantiate the callback handler [");
            sbuf.append(cbhname).append("].");
            Logger.log(4, clsName, sbuf.toString());
          }
          cbhconfig.setInstance(cbh);
        }
      }

      CallbackContext cbhcontext = new CallbackContext(tcontext, cbhconfig, null);
      // The handler fills callbacks[0] and callbacks[1] in place. The reads after handle() depend
      // on this index order, so reordering the array breaks the casts.
      Callback[] callbacks = new Callback[] {
                                 new NameCallback(Messages.getString("0820")),
                                 new PasswordCallback(Messages.getString("0821"), false),
                                 new ContextCallback(cbhcontext)      // Pass the current context
                             };

      if (Logger.isDebugLogged())
      {
        StringBuffer sbuf = new StringBuffer("Invoking the callback handler [");
        sbuf.append(cbhname).append("]...");
        Logger.log(4, clsName, sbuf.toString());
      }

      try
      {
        cbh.handle(callbacks);
      }
      catch (UnsupportedCallbackException ucbex)
      {
        throw new WSSException(consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8415", cbhname), ucbex);
      }
      catch (IOException ioex)
      {
        throw new WSSException(consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8415", cbhname), ioex);
      }

      username = ((NameCallback)callbacks[0]).getName();
      password = ((PasswordCallback)callbacks[1]).getPassword();
      if (Logger.isDebugLogged())
      {
        StringBuffer sbuf = new StringBuffer("Succeeded to invoke the callback handler [");
        sbuf.append(cbhname).append("].");
        Logger.log(4, clsName, sbuf.toString());
      }
    }

    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("Acquired username token: username=\"");
      sbuf.append(username).append("\", password=\"****\".");
      Logger.log(4, clsName, sbuf.toString());
    }

    // An empty username is rejected like a missing one. A null or empty password is accepted, and
    // createToken then omits the Password element.
    if (username == null || username.length() == 0)
    {
      throw new WSSException(consts.ERROR_INVALID_SECURITY, 
              Messages.getString("8437", clsName + ".invoke()"));
    }

    // Get the token identifier if specified.
    String tid = null;
    // Token ids are looked up only for stand-alone tokens. A non-stand-alone token gets no wsu:Id
    // and is marked as referenced in setTokenToPool.
    if (stand_alone && mcontext != null)
    {
      Object tmp = mcontext.getProperty("com.ibm.pvcws.wss.token.propagation");
      if (tmp != null && tmp instanceof Vector)
      {
        Vector tmpVector = (Vector)tmp;
        int size = tmpVector.size();
        for (int i = 0; i < size; i++)
        {
          Object obj = tmpVector.elementAt(i);
          if (obj instanceof TokenId)
          {
            TokenId tokenid = (TokenId)obj;
            // The first TokenId whose type matches the configured type wins. Each later match is
            // only logged as a warning and never replaces it.
            if (config.getType().equals(tokenid.getType()) == true)
            {
              if (tid == null)
              {
                tid = tokenid.getId();
              }
              else
              {
                String msg = Messages.getString("8463", new Object[] { tokenid.getId(), tid });
                Logger.log(2, clsName, msg);
              }
            }
          } 
        }
      }
    }

    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("The identifier of this token: \"");
      sbuf.append(tid).append("\".");
      Logger.log(4, clsName, sbuf.toString());
    }

    // Check if the token is already registered.
    if (checkToken(config, username, password, pool) == false)
    {
      // Not registered. Create a new token element, add to the SOAP header, and register it.
      Elem token = createToken(parent, username, password, tid, consts);

      // Add the Timestamp/Created element to the token if 'addCreated' was specified in the configuration.
      Object addCreated = config.getProperties().get("com.ibm.pvcws.wss.token.addCreated");
      // The flag is read through its toString(), so both Boolean values and strings from the
      // configuration are accepted.
      if (addCreated != null && WSSUtils.isTrue(addCreated.toString()))
        TimestampGenerator.addCreated(token, null,
          Calendar.getInstance(TimeZone.getTimeZone("UTC")), consts);

      // Add the Nonce element to the token if 'addNonce' was specified in the configuration.
      Object addNonce = config.getProperties().get("com.ibm.pvcws.wss.token.addNonce");
      // The nonce takes its namespace from the token element itself, so it shares the wsse
      // namespace resolved in createToken.
      if (addNonce != null && WSSUtils.isTrue(addNonce.toString()))
        TimestampGenerator.addNonce(token, token.qName.getNamespaceURI(), consts, nonmgr);

      // Register the username token (Elem) to the object pool and the message context.
      setTokenToPool(config, username, password, tid, token, pool, mcontext);
    }

    if (Logger.isDebugLogged())
      Logger.log(4, clsName, "< invoke(Elem, Context)");
  }

  /**
   * <p>
   * Returns whether the token containing the specified username and password is already registered in the object pool.
   * </p>
   * 
   * 
   * @param  config    Configuration of token generator
   * @param  username  The username to be checked
   * @param  password  The password to be checked
   * @param  pool      The object pool
   * 
   * @return  If the token is found
   * 
   * @exception  com.ibm.pvcws.wss.WSSException  If a problem occurs during the check operation
   */
  private static boolean checkToken(TokenGeneratorConfig config, String username, char[] password, ObjectPool pool) throws WSSException
  {
    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("> checkToken(");
      sbuf.append("String username[").append(username).append("], ");
      sbuf.append("char[] password[****], ObjectPool pool)");
      Logger.log(4, clsName, sbuf.toString());
    }

    boolean ret = false;
    Token[] tokens = pool.getTokens();
    int size = tokens.length;
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
      {
        if (tokens[i] instanceof UsernameToken)
        {
          UsernameToken token = (UsernameToken)tokens[i];
          // A match needs the same generator config, username and password all at once. A change
          // of password for the same user therefore produces a second token rather than reusing
          // the pooled one.
          if (token.getUsedTokenGenerator().equals(config) &&
              token.getUsername().equals(username) &&
              WSSUtils.equals(token.getPassword(), password))
          {
            ret = true;
          }
        }
      }
    }

    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("< checkToken(TokenGeneratorConfig, ");
      sbuf.append("String, char[], ObjectPool) ");
      sbuf.append("returns boolean[").append(ret).append("]");
      Logger.log(4, clsName, sbuf.toString());
    }

    return ret;
  }

  /**
   * <p>
   * Creates and returns a new token element.
   * </p>
   * 
   * 
   * @param  parent    SOAP Header
   * @param  username  The username
   * @param  password  The password
   * @param  tid       The identifier of the username token
   * @param  consts    <code>com.ibm.pvcws.wss.internal.WSSConstants</code> object
   * 
   * @return  The element representing the username token
   * 
   * @exception  com.ibm.pvcws.wss.WSSException  If a problem occurs during the creation of the username token
   */
  private static Elem createToken(Elem parent, String username, char[] password, String tid, WSSConstants consts)
    throws WSSException
  {
    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("> createToken(");
      sbuf.append("Elem parent[").append((parent==null)?null:parent.qName).append("], ");
      sbuf.append("String username[").append(username).append("], ");
      sbuf.append("char[] password[****], ");
      sbuf.append("String insertId[").append(tid).append("], ");
      sbuf.append("WSSConstants consts)");
      Logger.log(4, clsName, sbuf.toString());
    }

    Vector decls = null;
    String wsu_prefix = null;
    String wsu_uri = consts.URI_WSUTILITY;
    String wss_prefix = null;
    String wss_uri = consts.URI_WSSECURITY;
    boolean useTid = tid != null;

    // Declare the wsu namespace prefix if an identifier is used.
    if (useTid)
    {
      if (parent != null)
        wsu_prefix = NamespaceResolver.getPrefix(wsu_uri, parent);
      // A new wsu prefix is declared on the token element only when none is in scope from the
      // parent. The same holds for the wsse prefix below, which avoids redundant xmlns
      // declarations.
      if (wsu_prefix == null)
      {
        wsu_prefix = WSSUtils.getNewPrefix(parent, "u", wsu_uri);
        if (decls == null)
          decls = new Vector();
        decls.addElement(new NSDecl(wsu_prefix, wsu_uri));
      }
    }

    // Check if the namespace prefix associated with the WS-Security namespace is already declared.
    if (parent != null)
      wss_prefix = NamespaceResolver.getPrefix(wss_uri, parent);
    if (wss_prefix == null)
    {
      wss_prefix = WSSUtils.getNewPrefix(parent, "w", wss_uri);
      if (decls == null)
        decls  = new Vector();
      decls.addElement(new NSDecl(wss_prefix, wss_uri));
    }

    // Create the <wsse:Usernametoken> element.
    QName qname = new QName(wss_uri, consts.QNAME_UNT.getLocalPart(), wss_prefix);
    // The same decls vector is passed to every child element created in this method. Any namespace
    // declarations it holds therefore apply to Username and Password as well.
    Elem token = new Elem(qname, parent, decls);
    // The token is inserted as the first child of the header, so it lands ahead of any element
    // already there. parent must be non-null at this point; the earlier null checks on parent in
    // this method do not protect this call.
    parent.insertChildAt(token, 0);

    // Add the u:id attribute.
    if (useTid)
    {
      qname = new QName(wsu_uri, consts.ATTR_WSUID.getLocalPart(), wsu_prefix);
      Attribute attr = new Attribute(qname, tid);
      token.addAttribute(attr);
    }

    // Create the <wsse:Username> element, add it under the <Usernametoken> element, and add the value.
    qname = new QName(wss_uri, consts.QNAME_USERNAME.getLocalPart(), wss_prefix);
    Elem uname = new Elem(qname, token, decls);
    token.addChild(uname);
    Text text = new Text(username, uname);
    uname.addChild(text, true);
  
    // Create the <wsse:Password> element with the value if password is not empty.
    if (password != null && password.length > 0)
    { 
      qname = new QName(wss_uri, consts.QNAME_PASSWORD.getLocalPart(), wss_prefix);
      Elem pwd = new Elem(qname, token, decls);
      token.addChild(pwd);

      // Add the Type attribute.
      String type = NamespaceResolver.toXMLString(consts.VALUE_PWDTEXT, pwd);
      // toXMLString gives null when the type's namespace cannot be expressed with a prefix in
      // scope at pwd. That case is treated as a security error rather than writing the attribute
      // unqualified.
      if (type == null)
        throw new WSSException(consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8417", new Object[] { consts.VALUE_PWDTEXT, pwd }));

      Attribute tattr = new Attribute(WSSConstants.ATTR_TYPE, type);
      pwd.addAttribute(tattr);

      String pwdstr = new String(password);
      text = new Text(pwdstr, pwd);
      pwd.addChild(text, true);
    }

    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("< createToken(Elem, String, ");
      sbuf.append("char[], String, WSSConstants) returns Elem[");
      sbuf.append(token.qName).append("]");
      Logger.log(4, clsName, sbuf.toString());
    }

    return token;
  }

  /**
   * <p>
   * Registers the token element to the object pool and the message context.
   * </p>
   * 
   * 
   * @param  config    Configuration of token generator
   * @param  username  The username
   * @param  password  The password
   * @param  tid       The identifier of the username token
   * @param  token     The element representing the username token
   * @param  pool      The object pool
   * @param  mcontext  The context of SOAP message
   */
  private static void setTokenToPool(TokenGeneratorConfig config, String username, char[] password, String tid, Elem token, ObjectPool pool, MessageContext mcontext)
  {
    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("> setTokenToPool(");
      sbuf.append("TokenGeneratorConfig config, ");
      sbuf.append("String username[").append(username).append("], ");
      sbuf.append("char[] password[****], ");
      sbuf.append("String tid[").append(tid).append("], ");
      sbuf.append("Elem elem[").append((token==null)?null:token.qName).append("], ");
      sbuf.append("ObjectPool pool, MessageContext mcontext)");
      Logger.log(4, clsName, sbuf.toString());
    }

    // Create a username token.
    UsernameToken obj = new UsernameToken(tid, username, password, config.getType());
    obj.setElement(token);
    // Stand-alone tokens are not marked as referenced. Only non-stand-alone ones are, matching the
    // earlier rule that only stand-alone tokens get a wsu:Id.
    obj.setReferenced(config.isStandAlone() == false);
    obj.setUsedTokenGenerator(config);

    // Add the token object to the object pool.
    pool.add(obj);

    // Add the username token object to the SOAP message context.
    if (mcontext != null)
      mcontext.setProperty("com.ibm.pvcws.wss.token.basicAuth", obj);

    if (Logger.isDebugLogged())
    {
      StringBuffer sbuf = new StringBuffer("< setTokenToPool(TokenGeneratorConfig, ");
      sbuf.append("String, char[], String, Elem, ObjectPool, MessageContext)");
      Logger.log(4, clsName, sbuf.toString());
    }
  }
}
