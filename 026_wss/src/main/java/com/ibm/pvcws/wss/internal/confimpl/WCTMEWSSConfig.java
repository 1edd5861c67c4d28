package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.WSSConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSGeneratorConfig;
import com.ibm.pvcws.wss.internal.proxy.WSSActivator;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Builds the web services security configuration from an extension file and an optional binding
 * file. Both files are parsed into one shared handler.
 */
public class WCTMEWSSConfig implements WSSConfig
{

   // Class name
   private static final String clsName = WCTMEWSSConfig.class.getName();

   // SAX parser factory
   private static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
   /**
    * The factory is shared by all instances. Namespace awareness must be set before any parser is
    * created.
    */
   static
   {
      parserFactory.setNamespaceAware(true);

      // Do not resolve external entities; parsers lacking these features are used as is
      try
      {
         // If the parser does not support these features, the exception is ignored and the factory
         // is used without them.
         parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (Exception e)
      {
      }
   }

   // Bundle context
   private static BundleContext _bc;

   // Local attribute
   private WCTMEWSSConfigHandler _handler;

   /*
    * Class constructor
    */
   private WCTMEWSSConfig(boolean server)
   {

      // The server side sets up a provider nonce manager, and the client side sets up a client
      // instance. The numbers are passed on as they are.
      if (server)
      {
         // Create server-side configuration handler and build nonce manager
         _handler = new WSSServerConfigHandler();
         NonceManagerFactory.initProviderInstance(true, 256, 600, 64);
      }
      else
      {
         // Create client-side configuration handler
         _handler = new WSSClientConfigHandler();

         // Build nonce manager for token caching
         NonceManagerFactory.initClientInstance(64);
      }

      // Get bundle context to load external resources from bundles
      _bc = WSSActivator.getBundleContext();
   }

   /*
    * Returns the copyright notice
    */
   static String copyright()
   {
      return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
   }

   /**
    * Generator is validated before consumer. The was5 flag, read from the generator properties, is
    * also applied to the consumer's factory. When there is no generator, the flag stays false.
    */
   public void validate(WSSConstants constants) throws WSSException
   {

      boolean was5 = false;

      // Forward on to generator configuration for validation
      WSSGeneratorConfig gconfig = _handler._gconfig;
      if (gconfig != null)
      {
         // Set any overridden test values on the generated objects
         String prop = (String)gconfig.getProperties().get("com.ibm.pvcws.wss.config.was5");
         // Sets the server type before validate(), so that validation runs against it.
         was5 = WSSUtils.isTrue(prop);
         if (was5)
            _handler._gconfig._factory.setServerType("WAS 5.X");

         gconfig.validate(constants);
      }

      // Forward on to consumer configuration for validation
      WSSConsumerConfig cconfig = _handler._cconfig;
      if (cconfig != null)
      {
         if (was5)
            _handler._cconfig._factory.setServerType("WAS 5.X");
         cconfig.validate(constants);
      }
      return;
   }

   public WSSConsumerConfig getConsumer()
   {
      return _handler._cconfig;
   }

   public WSSGeneratorConfig getGenerator()
   {
      return _handler._gconfig;
   }

   // Loads the extension and binding XML configuration files
   public final static WSSConfig loadConfig(boolean server, String exturi, String bnduri,
         String sdesc, String sport) throws WSSException
   {
      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("> loadConfig(")
               .append("boolean server[").append(server).append("], ")
               .append("String extURI[").append(exturi).append("], ")
               .append("String bndURI[").append(bnduri).append("], ")
               .append("String sdesc[").append(sdesc).append("], ")
               .append("String sport[").append(sport).append("])").toString());

      // Create WCT main configuration instance
      WCTMEWSSConfig wsses = new WCTMEWSSConfig(server);

      // Extension configuration URI is required
      if (exturi == null)
      {
         // The message depends on the side: the server side uses a different key from the client
         // side.
         String msgkey = (server) ? "8071" : "8070";
         String msg = Messages.getString(msgkey);
         throw new WSSException(msg);
      }

      // Determine if the configuration file is packaged in a bundle
      int pos;
      // The format is "bundle::path" or "bundle::version::path". For example,
      // "a.b::1.0::cfg/ext.xml" gives bundle "a.b", version "1.0" and path "cfg/ext.xml".
      if ((pos = exturi.indexOf("::")) >= 0)
      {
         // Extract bundle symbolic name and remaining uri
         String bname = exturi.substring(0, pos);
         String uri = exturi.substring(pos + 2);

         // Check if a bundle version is embedded
         String bvers = null;
         if ((pos = uri.indexOf("::")) >= 0)
         {
            bvers = uri.substring(0, pos);
            uri = uri.substring(pos + 2);
         }

         // Find specified bundle
         boolean versz = ((bvers == null) ? false : true);
         Bundle bnd = null;
         Bundle[] bnds = _bc.getBundles();
         if ((bnds != null) && (bnds.length > 0))
         {
            for (int i = 0; i < bnds.length; i++)
            {
               String sname = bnds[i].getSymbolicName();
               if (bname.equals(sname))
               {
                  // When the names match but the version differs, the loop goes on to check
                  // later bundles with the same name.
                  if (versz)
                  {
                     // Passing an empty locale string returns the raw, untranslated manifest
                     // headers.
                     Dictionary hmap = bnds[i].getHeaders("");
                     String vers = (String)hmap.get("Bundle-Version");
                     if (bvers.equals(vers))
                        bnd = bnds[i];
                     else
                        // Keep looking at later bundles
                        continue;
                  }
                  else
                     bnd = bnds[i];
                  break;
               }
            }
         }

         // Determine type of loading to perform
         if (bnd == null)
         {
            // Bundle not installed use WCT default
            wsses.loadExt(uri, sdesc, sport);
            if (bnduri != null)
               wsses.loadBnd(bnduri, sdesc, sport);
         }
         else
         {
            // Bundle exists use bundle loading
            wsses.loadExt(bnd, uri, sdesc, sport);
            // The binding file is read from the same bundle, using bnduri as given.
            if (bnduri != null)
               wsses.loadBnd(bnd, bnduri, sdesc, sport);
         }
      }
      else
      {
         wsses.loadExt(exturi, sdesc, sport);
         if (bnduri != null)
            wsses.loadBnd(bnduri, sdesc, sport);
      }

      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("< loadConfig(")
               .append("boolean, String, String, String, String) returns ")
               .append("WSSConfig[").append(wsses).append("]").toString());

      return wsses;
   }

   // Private method to load extension XML configuration file from OSGi bundle
   private final void loadExt(Bundle b, String exturi, String sdesc, String sport)
         throws WSSException
   {
      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("> loadExt(")
               .append("Bundle bundle[").append(b).append("], ")
               .append("String extURI[").append(exturi).append("], ")
               .append("String sdesc[").append(sdesc).append("], ")
               .append("String sport[").append(sport).append("])").toString());

      // Find the configuration file in specified bundle
      URL burl = b.getResource(exturi);
      // If the resource is missing, the method returns without any error and nothing is parsed.
      if (burl != null)
      {
         // Create an input stream on the file
         InputStream iss = null;
         try
         {
            iss = burl.openStream();
            if (iss != null)
            {
               // Obtain instance of SAX parser
               SAXParser parser = parserFactory.newSAXParser();
               // The handler is shared by every load. Its fields are set just before each parse,
               // so they describe the file currently being parsed.
               _handler._bundle = b;
               _handler._xml = exturi;
               _handler._sdesc = sdesc;
               _handler._sport = sport;
               // false marks the extension pass. The binding loads set true, and parsing is done
               // in that order.
               _handler._binding = false;
               parser.parse(iss, _handler);
            }
         }
         catch (Exception e)
         {
            String msgkey = "8700";
            String msg = Messages.getString(msgkey);
            throw new WSSException(msg, e);

         }
         finally
         {
            // Close the input stream
            if (iss != null)
            {
               // A failure on close is ignored, so it cannot replace an earlier exception or the
               // result.
               try
               {
                  iss.close();
               }
               catch (Exception e)
               {
               }
            }
         }
      }

      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("< loadExt(")
               .append("Bundle, String, String, String)").toString());
   }

   // Private method to load binding XML configuration file from OSGi bundle 
   private final void loadBnd(Bundle b, String bnduri, String sdesc, String sport)
         throws WSSException
   {
      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("> loadBnd(")
               .append("Bundle bundle[").append(b).append("], ")
               .append("String bndURI[").append(bnduri).append("], ")
               .append("String sdesc[").append(sdesc).append("], ")
               .append("String sport[").append(sport).append("])").toString());

      // Find the configuration file in specified bundle
      URL burl = b.getResource(bnduri);
      // As with the extension file, a missing binding resource is skipped without any error.
      if (burl != null)
      {
         // Create an input stream on the file
         InputStream iss = null;
         try
         {
            iss = burl.openStream();
            if (iss != null)
            {
               // Obtain instance of SAX parser
               SAXParser parser = parserFactory.newSAXParser();
               _handler._bundle = b;
               _handler._xml = bnduri;
               _handler._sdesc = sdesc;
               _handler._sport = sport;
               _handler._binding = true;
               parser.parse(iss, _handler);
            }
         }
         catch (Exception e)
         {
            String msgkey = "8701";
            String msg = Messages.getString(msgkey);
            throw new WSSException(msg, e);

         }
         finally
         {
            // Close the input stream
            if (iss != null)
            {
               try
               {
                  iss.close();
               }
               catch (Exception e)
               {
               }
            }
         }
      }

      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("< loadBnd(")
               .append("Bundle, String, String, String)").toString());
   }

   // Private method to load extension XML configuration file
   private final void loadExt(String exturi, String sdesc, String sport) throws WSSException
   {
      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("> loadExt(")
               .append("String extURI[").append(exturi).append("], ")
               .append("String sdesc[").append(sdesc).append("], ")
               .append("String sport[").append(sport).append("])").toString());

      // Create an input stream on the file
      InputStream iss = getClass().getResourceAsStream(exturi);
      if (iss != null)
      {
         try
         {
            // Obtain instance of SAX parser
            SAXParser parser = parserFactory.newSAXParser();
            // Unlike the bundle load, _bundle is not set here, so it keeps whatever value it had
            // before.
            _handler._xml = exturi;
            _handler._sdesc = sdesc;
            _handler._sport = sport;
            _handler._binding = false;
            parser.parse(iss, _handler);
         }
         catch (Exception e)
         {
            String msgkey = "8700";
            String msg = Messages.getString(msgkey);
            throw new WSSException(msg, e);

         }
         finally
         {
            // Close the input stream
            if (iss != null)
            {
               try
               {
                  iss.close();
               }
               catch (Exception e)
               {
               }
            }
         }
      }

      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("< loadExt(")
               .append("String, String, String)").toString());
   }

   // Private method to load binding XML configuration file  
   private final void loadBnd(String bnduri, String sdesc, String sport) throws WSSException
   {
      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("> loadBnd(")
               .append("String bndURI[").append(bnduri).append("], ")
               .append("String sdesc[").append(sdesc).append("], ")
               .append("String sport[").append(sport).append("])").toString());

      // Create an input stream on the file
      InputStream iss = getClass().getResourceAsStream(bnduri);
      if (iss != null)
      {
         try
         {
            // Obtain instance of SAX parser
            SAXParser parser = parserFactory.newSAXParser();
            _handler._xml = bnduri;
            _handler._sdesc = sdesc;
            _handler._sport = sport;
            _handler._binding = true;
            parser.parse(iss, _handler);
         }
         catch (Exception e)
         {
            String msgkey = "8701";
            String msg = Messages.getString(msgkey);
            throw new WSSException(msg, e);

         }
         finally
         {
            // Close the input stream
            if (iss != null)
            {
               try
               {
                  iss.close();
               }
               catch (Exception e)
               {
               }
            }
         }
      }

      if (Logger.isDebugLogged())
         Logger.log(4, clsName, new StringBuffer("< loadBnd(")
               .append("String, String, String)").toString());
   }
}
