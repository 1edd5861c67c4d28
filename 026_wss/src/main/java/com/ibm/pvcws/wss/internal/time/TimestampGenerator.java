package com.ibm.pvcws.wss.internal.time;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Request;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.config.TimestampGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.WSSGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureRequest;
import com.ibm.pvcws.wss.internal.util.Duration;
import com.ibm.pvcws.wss.internal.util.TimestampElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.XPathLikeElementSelector;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

public class TimestampGenerator implements WSSGeneratorComponent
{
  /* -----------------------------> CONSTANTS <--------------------------------- */

  // *** Component ID ***
  private static final String clsName;
  public static final String ALIAS;

  // *** Resolve the class name used for logging and as the alias ***
  static
  {
  	// The Class object is cached in a static field and loaded by name once; a failed load is
  	// turned into NoClassDefFoundError so that class initialization fails.
  	Class cls;
  	if ((cls = TimestampGenerator.timestampGeneratorClass) == null)
  	try
  	{
  		cls = timestampGeneratorClass = 
  			Class.forName(
  				"com.ibm.pvcws.wss.internal.time.TimestampGenerator");
  	}
  	catch (ClassNotFoundException e)
  	{
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  	clsName = cls.getName();
  	// The alias is the fully qualified class name, which is also the name used in log output.
  	ALIAS = clsName;
  }

  /* ------------------------> STATIC METHODS <--------------------------------- */
  static String copyright()
  {
    return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
  }

  /* -----------------------> INSTANCE METHODS <-------------------------------- */
  // *********************
  // *** Public ***
  // *********************

  public String getAlias()
  {
    return ALIAS;
  }

  // ********************************
  // *** public void invoke(Elem parent, Context context)
  // ***                   throws WSSException
  // ********************************
  public void invoke(Elem parent, Context context) throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> invoke(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("Context context)");
      Logger.log(4, clsName, b.toString());
    }

    // ---------------------------------------
    // *** The 'parent' must not be null !!! ***
    // ---------------------------------------
    if(parent == null)
    {
      throw new WSSException(Messages.getString("8530", clsName+".invoke()")); //$NON-NLS-1
    }

    // *********************************************************
    // *** Retrieve the Timestamp generator configuration    ***
    // *** from the generator configuration.                 ***
    // *********************************************************
    WSSGeneratorConfig wssGenCfg =
      (WSSGeneratorConfig)context.getConfiguration();
    TimestampGeneratorConfig tsGenCfg = wssGenCfg.getTimestampGenerator();
    if(Logger.isDebugLogged())
    {
      Logger.log(4, clsName,
                 "The configuraion: "+tsGenCfg);
    }

	// *****************************
	// *** / Retrieve factory, / *** 
	// *** / constants and object pool / *** 
	// *****************************
    WSSFactory factory = context.getFactory();
    WSSConstants wssConsts = context.getFactory().getConstants();
    ObjectPool os = context.getObjectPool();

    // *****************************************
    // *** If the Timestamp is already present ***
    // *** the process must be stopped.        ***
    // *****************************************
    Elem tsElem = getTimestamp(parent, wssConsts);
    // A message may carry only one Timestamp, so generation stops when one is already present
    // under the parent, or when the parent is itself a Timestamp.
    if(tsElem != null)
    {
      throw new WSSException(Messages.getString("8470", parent.qName)); //$NON-NLS-1$
    }

    // ****************************************
    // ((((( Start the generation process )))))
    // ****************************************

    // **************************
    // *** Create the Element ***
    // **************************
    tsElem = createTimestamp(parent, wssConsts);
    // The element is attached before Created and Expires are added, so prefix lookups in the child
    // helpers can see the declarations in scope above it.
    parent.addChild(tsElem);

    // *******************
    // *** Set 'pWsu' ***
    // *******************
    String pWsu = tsElem.qName.getPrefix();

    // **********************
    // *** Add 'wsu:Created' ***
    // **********************
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Created is added before Expires on purpose: addExpires advances this same Calendar, and the
    // order of children also follows from the order of the addChild calls.
    Elem created = addCreated(tsElem, pWsu, now, wssConsts);

    // *************************
    // *** Add 'wsu:Expires' ***
    // *************************
    Elem expires = null;
    Duration duration = tsGenCfg.getDuration();
    if(duration != null)
    {
      expires = addExpires(tsElem, pWsu, now, duration, tsGenCfg.getDurationStr(),
                           wssConsts);
    }

    // *********************************
    // *** Create a TimestampRequest ***
    // *** and put it into the pool.  ***
    // *********************************
    os.add(new TimestampRequest(tsElem));

    // *******************************************
    // *** Request signing of the Timestamp,   ***
    // *** or of its Created and Expires       ***
    // *******************************************
    if(tsGenCfg.toBeSigned())
    {
      // For the "WAS 6.0" server type the whole Timestamp is signed as one element; for every
      // other type Created and, if present, Expires are signed separately.
      if( (factory.getServerType()).equals("WAS 6.0") ) {
        os.add(new SignatureRequest(tsElem, true));
      } else {
        os.add(new SignatureRequest(created, true));
        // Expires exists only when a duration is configured, so it is signed only in that case.
        if(expires != null) os.add(new SignatureRequest(expires, true));
      }
    }

    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      Logger.log(4, clsName,
                 "< invoke(Elem, Context)");
    }
  }

  // *********************
  // *** Package ***
  // *********************

  /**
   * This method retrieves the Timestamp element from the specified
   * Elem object. If the specified some child of parent is Timestamp,
   * this method returns it. If not, it returns null;
   * @param parent    The parent of the Timestamp to be searched.
   * @param wssConsts The WSSConstants object.
   * @return Elem     The Timestamp element retrieved.
   * @throws WSSException  Thrown by an internal error.
   */
  private static Elem getTimestamp(Elem parent, WSSConstants wssConsts)
                                   throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> getTimestamp(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("Context context)");
      Logger.log(4, clsName, b.toString());
    }

    Elem tsElem = null;

    // *** If the parent is 'wsu:Timestamp' itself, return it ***
    if(!(wssConsts.QNAME_TIMESTAMP).equals(parent.qName))
    {
      // *********************************************************
      // *** If the parent element has one or more child nodes ***
      // *** , then search it or them                        ***
      // *********************************************************
      int len = parent.getNbrChildren();
      // Children are scanned from last to first, so when several Timestamps exist the last one is
      // returned.
      for(int i=len-1; i>=0; i--)
      {
        Elem child = parent.getChild(i);
        if((wssConsts.QNAME_TIMESTAMP).equals(child.qName))
        {
          tsElem = child;
          break;
        }
      }
    }
    else
    {
      tsElem = parent;
    }

    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< getTimestamp(Elem, Context) ");
      b.append("returns Elem[").append(tsElem).append("]");
      Logger.log(4, clsName, b.toString());
    }

    return tsElem;
  }

  /**
   * Create a new Timestamp element for the specified parent
   * element 'parent'. WSSConstants consts defines the constants
   * necessary in the running environment.
   * The new 'wsu:Timestamp' element is not added to the parent;
   * only the new element is generated and returned.
   *
   * @param parent The parent element.
   * @param wssConsts
   * @return The new element.
   * @throws WSSException  Thrown by an internal error
   *                       relating to security processing.
   */
  private static Elem createTimestamp(Elem parent, WSSConstants wssConsts)
                                      throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> createTimestamp(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("WSSConstants consts)");
      Logger.log(4, clsName, b.toString());
    }

    Elem tsElem;

    Vector nsNames = null;
    String wsuUri = wssConsts.URI_WSUTILITY;
    String pWsu = null;

    // *******************************************
    // *** Check if the namespace is already   ***
    // *** defined. Define if it is not found. ***
    // *******************************************
    if(parent!=null)
    {
      // An existing prefix for the wsu namespace that is in scope on the parent is reused, so no
      // duplicate declaration is added.
      pWsu = NamespaceResolver.getPrefix(wsuUri, parent);
    }
    // Define a namespace prefix if it is not defined in
    // the parent element.
    if(pWsu==null)
    {
      // A new prefix based on "u" is created only when none is in scope, and its declaration is
      // placed on the new element itself through nsNames.
      pWsu = WSSUtils.getNewPrefix(parent, "u", wsuUri);//$NON-NLS-1
      nsNames = new Vector();
      nsNames.addElement(new NSDecl(pWsu, wsuUri));
    }

    // *************************************
    // *** Create the "wsu:Timestamp" ***
    // *************************************
    QName qName = new QName(wsuUri, 
      wssConsts.QNAME_TIMESTAMP.getLocalPart(), pWsu);
    tsElem = new Elem(qName, parent, nsNames);

    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< createTimestamp(Elem, WSSConstants) ");
      b.append("returns Elem[").append(tsElem).append("]");
      Logger.log(4, clsName, b.toString());
    }

    return tsElem;
  } // End of createTimestamp()

  /**
   * Add '<wsu:Created>' as a child element to the parent
   * Timestamp element.
   * 
   * @param parent    The parent element.
   * @param pWsu      The prefix for wsu.
   * @param now       The Calendar object to retrieve time.
   * @param wssConsts
   * @return Elem
   * @throws WSSException  Thrown by an internal error
   *                       relating to security processing.
   */
  public static Elem addCreated(Elem parent, String pWsu,
                                Calendar now, WSSConstants wssConsts)
                                throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> addCreated(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("String pWsu[").append(pWsu).append("], ");
      b.append("Calendar now[").append(now).append("], ");
      b.append("WSSConstants consts)");
      Logger.log(4, clsName, b.toString());
    }
    
    Elem createdElem;
    
    Vector nsNames = null;
    String wsuUri = wssConsts.URI_WSUTILITY;
    // A prefix passed in by the caller is used as is, without checking that it is declared. Only
    // when it is null is one looked up or declared.
    if(pWsu==null)
    {
      if(parent!=null)
      {
        pWsu = NamespaceResolver.getPrefix(wsuUri, parent);
      }
      // Define a namespace prefix if it is not defined in
      // the parent element.
      if(pWsu==null)
      {
        pWsu = WSSUtils.getNewPrefix(parent, "u", wsuUri);//$NON-NLS-1
        nsNames = new Vector();
        nsNames.addElement(new NSDecl(pWsu, wsuUri));
      }
    }
  
    // *************************
    // *** Create '<wsu:Created>' ***
    // *************************
    QName qName = new QName(wsuUri, 
      wssConsts.QNAME_CREATED.getLocalPart(), pWsu);
    createdElem = new Elem(qName, parent, nsNames);
    // Unlike createTimestamp, this helper attaches the new element to the parent itself, so the
    // caller must not add it again.
    parent.addChild(createdElem);
    createdElem.addChild(new Text(WSSUtils.cal2str(now), null), true);

    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< addCreated(Elem, String, Calendar, WSSConstants) ");
      b.append("returns Elem[").append(createdElem).append("]");
      Logger.log(4, clsName, b.toString());
    }    
    return createdElem;
  }

  /**
   * Add '<wsu:Expires>' as a child element to the parent
   * Timestamp element.
   * 
   * @param parent    The parent element.
   * @param pWsu      The prefix for wsu.
   * @param now       The Calendar object to retrieve time.
   * @param duration  The duration object to set the expired
   *                  time of the timestamp.
   * @param dstr      The initial expression for duration.
   * @param wssConsts
   * @return Elem
   * @throws WSSException  Thrown by an internal error
   *                       relating to security processing.
   */
  private static Elem addExpires(Elem parent, String pWsu,
                         Calendar now, Duration duration, 
                         String dstr, WSSConstants wssConsts)
                         throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> addExpires(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("String pWsu[").append(pWsu).append("], ");
      b.append("Calendar now[").append(now).append("], ");
      b.append("Duration duration[").append(duration).append("], ");
      b.append("String dstr[").append(dstr).append("], ");
      b.append("WSSConstants consts)");
      Logger.log(4, clsName, b.toString());
    }

    Elem expElem;

    Vector nsNames = null;
    String wsuUri = wssConsts.URI_WSUTILITY;
    if(pWsu==null)
    {
      if(parent!=null)
      {
        pWsu = NamespaceResolver.getPrefix(wsuUri, parent);
      }
      // Define a namespace prefix if it is not defined in
      // the parent element.
      if(pWsu==null)
      {
        pWsu = WSSUtils.getNewPrefix(parent, "u", wsuUri);//$NON-NLS-1
        nsNames = new Vector();
        nsNames.addElement(new NSDecl(pWsu, wsuUri));
      }
    }
  
    // *************************
    // *** Create '<wsu:Expires>' ***
    // *************************
    QName qName = new QName(wsuUri, 
      wssConsts.QNAME_EXPIRES.getLocalPart(), pWsu);
    expElem = new Elem(qName, parent, nsNames);
    parent.addChild(expElem);
    
    // ***************************************
    // *** Add the specified duration value ***
    // *** to the current time             ***
    // ***************************************
    duration.addTo(now);
    expElem.addChild(new Text(WSSUtils.cal2str(now), null),
                             true);
    
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< addCreated(Elem, String, int[], ");
      b.append("String, WSSConstants) returns Elem[").append(expElem);
      b.append("]");
      Logger.log(4, clsName, b.toString());
    } 
    return expElem;
  }

  /**
   * Adds a wsse:Nonce under the parent whose text is the base64 form of the bytes from the
   * NonceManager. The prefix rules match those of addCreated, with "w" used as the base for a new
   * prefix.
   */
  public static Elem addNonce(Elem parent, String pWsse,
                              WSSConstants wssConsts,
                              NonceManager nmanager)
                              throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> addNonce(");
      QName pName = (parent == null) ? (null) : (parent.qName);
      b.append("Elem parent[").append(pName).append("], ");
      b.append("String pWsse[").append(pWsse).append("], ");
      b.append("WSSConstants consts, ");
      b.append("NonceManager nmanager)");
      Logger.log(4, clsName, b.toString());
    }
  
    Elem nonceElem;
  
    Vector nsNames = null;
    String wsseUri = wssConsts.URI_WSSECURITY;
    if(pWsse==null)
    {
      if(parent!=null)
      {
        pWsse = NamespaceResolver.getPrefix(wsseUri, parent);
      }
      // Define a namespace prefix if it is not defined in
      // the parent element.
      if(pWsse==null)
      {
        pWsse = WSSUtils.getNewPrefix(parent, "w", wsseUri);//$NON-NLS-1
        nsNames = new Vector();
        nsNames.addElement(new NSDecl(pWsse, wsseUri));
      }
    }
  
    // ***************************
    // *** Create '<wsse:Nonce>' ***
    // ***************************
    QName qName = new QName(wsseUri, 
      wssConsts.QNAME_NONCE.getLocalPart(), pWsse);
    nonceElem = new Elem(qName, parent, nsNames);
    parent.addChild(nonceElem);
  
    // ***********************************************
    // *** Add the base64-encoded nonce as the     ***
    // *** text of the Nonce element               ***
    // ***********************************************
    byte[] nonce = nmanager.generate();
    nonceElem.addChild(new Text(WSSUtils.encode_base64(nonce),
                             null), true);
  
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< addNonce(Elem, String, WSSConstants, ");
      b.append("NonceManager) ");
      b.append("returns Elem[").append(nonceElem).append("]");
      Logger.log(4, clsName, b.toString());
    } 
    return nonceElem;
  } // End of addNonce()

  /**
   * Relocates the single Timestamp produced earlier by invoke(): it finds the one TimestampRequest
   * in the pool, picks an element selector from the configured part's dialect, and lets the
   * selector place the element using the keyword. Fails if the pool holds zero or more than one
   * TimestampRequest.
   */
  public static void moveTimestamp(TimestampGeneratorConfig config,
                                   WSSFactory factory,
                                   WSSConstants wssConsts,
                                   ObjectPool os, Context context)
                                   throws WSSException
  {
    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("> moveTimestamp(");
      b.append("TimestampGeneratorConfig config, WSSFactory factory, ");
      b.append("WSSConstants consts, ObjectPool pool, Context context)");
      Logger.log(4, clsName, b.toString());
    }
    Request[] reqs = os.getRequests();
    TimestampRequest tsReq = null;

    // *****************************************************
    // *** Look for TimestampRequest object              ***
    // *** 1. If there are multiple timestamp elements   ***
    // ***    => NG                                      ***
    // *** 2. If there is no timestamp element               ***
    // ***    => NG                                      ***
    // *** 3. If there is only one timestamp element => OK ***
    // *****************************************************
    for(int i=0, n=reqs.length; i<n; i++)
    {
      Request req = reqs[i];
      if(req instanceof TimestampRequest)
      {
        if(tsReq!=null)
        {
          String message = Messages.getString("8471", clsName+".moveTimestamp()"); //$NON-NLS-1$
          throw new WSSException(wssConsts.ERROR_INVALID_SECURITY, message);
        }
        else
        {
          tsReq = (TimestampRequest)req;
        }
      }
    }

    // No Timestamp was generated before the move was requested, which is treated as an
    // invalid-security error.
    if(tsReq==null)
    {
      // Timestamp token not found
      String message = Messages.getString("8454", clsName+".moveTimestamp()"); //$NON-NLS-1
      throw new WSSException(wssConsts.ERROR_INVALID_SECURITY, message);
    }

    Elem tsElem = tsReq.getElement();

    // **********************************************
    // *** Move the Timestamp element according to ***
    // *** the information.                       ***
    // **********************************************
    // --- Re-position the timestamp element ---
    String dialect = config.getPart().getDialect();
    String keyword = config.getPart().getKeyword();
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("Moving the Timestamp element to the specified position: "); //$NON-NLS-1$
      b.append("dialect = \"").append(dialect).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
      b.append("keyword = \"").append(keyword).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
      Logger.log(4, clsName, b.toString());
    }

    ElementSelector selector = null;

    // The dialect string is compared exactly; any value other than the predefined or xpathlike
    // URI, including null, ends in an invalid-security error rather than a default placement.
    if("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(dialect)) // "predefined"
    {
      selector = factory.getElementSelector(TimestampElementSelector.ALIAS);
    }
    else // "xpathlike"
    {
      if("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(dialect))
      {
        selector = factory.getElementSelector(XPathLikeElementSelector.ALIAS);
      }
      else
      {
        // Invalid dialect value
        String message = Messages.getString("8222", new Object[]{dialect, clsName+".moveTimestamp()"}); //$NON-NLS-1
        throw new WSSException(wssConsts.ERROR_INVALID_SECURITY, message);
      }
    }

    // *******************************************
    // *** Move the Timestamp element          ***
    // *******************************************
    selector.getElements(
      new ElementSelectorContext(context, (byte) 5,
                                 keyword, tsElem, null));

    // --------------------
    // *** Logger debug ***
    // --------------------
    if(Logger.isDebugLogged())
    {
      StringBuffer b = new StringBuffer("< moveTimestamp(TimestampGeneratorConfig, ");
      b.append("WSSFactory, WSSConstants, ObjectPool, Context)"); //$NON-NLS-1
      Logger.log(4, clsName, b.toString());
    }
  }

      static Class timestampGeneratorClass;

		}
