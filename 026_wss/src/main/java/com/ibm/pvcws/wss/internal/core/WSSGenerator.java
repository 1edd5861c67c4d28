package com.ibm.pvcws.wss.internal.core;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.config.EncryptionGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.SignatureGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.TimestampGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.WSSGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.EncryptionContext;
import com.ibm.pvcws.wss.internal.context.SignatureContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureGenerator;
import com.ibm.pvcws.wss.internal.enc.EncryptionGenerator;
import com.ibm.pvcws.wss.internal.time.TimestampGenerator;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * This class is the main generator in the WS-Security
 * runtime. This class in turn will invoke the generators that
 * were configured in the Generator Configuration.
 */
public class WSSGenerator implements WSSGeneratorComponent
{
   /** Hold the name of the class */
   private static final String clsName = WSSGenerator.class.getName();

   /** Alias of the generator */
   public static final String ALIAS = clsName;

   /**
    * Returns the copyright notice.
    */
   static String copyright()
   {
      return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
   }

   /**
    * Returns the alias of the component.
    *
    * @return The alias of the component.
    */
   public String getAlias()
   {
      return ALIAS;
   }

   /**
    * This method invokes the administered list of security token 
    * generators on the SOAP Header and the SOAP Body document
    * elements.
    *
    * @param parent The parent element; only used for tracing
    * @param context The context that contains the needed data for
    *                generating the security tokens
    * @exception WSSException If the message has no SOAP Body or a
    *                         generator fails
    */
   public void invoke(Elem parent, Context context)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();

      WSSContext wssCtxt = null;
      WSSGeneratorConfig wssGenerator = null;

      if (DEBUG)
      {
         StringBuffer entryBuffer = new StringBuffer("> invoke(");
         entryBuffer.append("Elem parent[").append(
            parent == null ? null : parent.qName).append("], ");
         entryBuffer.append("Context context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      // Obtain the context and the configuration
      wssCtxt = (WSSContext) context;

      wssGenerator = (WSSGeneratorConfig) 
                   context.getConfiguration();

      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "The configuraion: "
                    + wssGenerator);
      }

      boolean secEnabled = false;
      boolean timestampEnabled = false;
      // tsConfig is read even when the timestamp is disabled; it is only dereferenced behind
      // timestampEnabled checks, so it may be null when timestamps are off.
      TimestampGeneratorConfig tsConfig = 
         wssGenerator.getTimestampGenerator();

      timestampEnabled = wssGenerator.isTimestampEnabled();
      // A Security Header is needed for tokens, crypto operations
      // and a timestamp that goes inside the Security Header
      secEnabled = wssGenerator.isTokenEnabled() ||
                   wssGenerator.isSignatureEnabled() ||
                   wssGenerator.isEncryptionEnabled() ||
                   (timestampEnabled &&
                    !tsConfig.isSOAPHeaderElement());

      // Nothing is configured, so the message is left untouched: no Header is added and the object
      // pool is not reset.
      if (!secEnabled && !timestampEnabled)
      {
         if (DEBUG)
         {
            StringBuffer returnBuffer = new StringBuffer("< ");
            returnBuffer.append("invoke(Elem, Context)");

            Logger.log(4, clsName, returnBuffer.toString());
         }

         return;
      }

      MessageContext soapCtxt = wssCtxt.getMessageContext();

      WSSFactory wssFactory = wssCtxt.getFactory();
      WSSConstants wssConsts = wssFactory.getConstants();

      ObjectPool objPool = wssCtxt.getObjectPool();
      
      //Obtain the Envelope
      Envelope env = soapCtxt.getMessage().getEnvelope();


      if (Logger.isInfoLogged()) 
      {
         try
         {
            //Log the original SOAP Message
            String logMsg = env.toXMLString(false, true);
            StringBuffer strBuffer = new StringBuffer("The original ");
            if (soapCtxt.isRequest()) 
            {
               strBuffer.append("request message to be processed ");
               strBuffer.append("by ");
            } 
            else 
            {
               strBuffer.append("response message to be processed ");
               strBuffer.append("by ");
            }

            if (soapCtxt.isServer()) 
            {
               strBuffer.append("server side WSSGenerator: ");
            } 
            else 
            {
               strBuffer.append("client side WSSGenerator: ");
            }
            strBuffer.append(logMsg);

            Logger.log(3, clsName, strBuffer.toString());

         } 
         catch (Exception e) 
         {
            //Unable to log the message
            QName qName = null;
            // env is null-checked here because the failure may come from getEnvelope's result
            // being logged before any other use of env.
            if (env != null) 
            {
               qName = env.qName;
            }
            Object tokens[] = new Object[2];
            tokens[0] = qName;
            String strBuffer = 
               Messages.getString("8215",tokens);

            Logger.log(3, clsName, strBuffer);
         }
      }


      // Obtain the Header and Body
      Header hdr = env.getHeader();

      // If Header not available, create one
      if (hdr == null) 
      {
         //create a SOAP header
         hdr = new Header(env, null);
         env.insertChildAt(hdr, 0);
      }

      //Obtain the SOAP body
      Body body = env.getBody();
      // A Body is required even when only a timestamp is configured, and the check runs after the
      // Header may already have been inserted into the envelope.
      if (body == null) 
      {
         StringBuffer strBuf = new StringBuffer(clsName);
         strBuf.append(".");
         strBuf.append("invoke");
         String logMsg  =
            Messages.getString("8507", strBuf.toString());

         throw new WSSException(wssConsts.ERROR_INVALID_SECURITY, 
                                logMsg);
      }

      // Check if there is a stand-alone timestamp generator
      // and whether it needs to be inserted in the SOAP 
      // Header outside of the Security Header
      if (timestampEnabled && tsConfig.isSOAPHeaderElement()) 
      {
         //Have to process Timestamp before inserting the Security Header
         wssCtxt.initialize(wssGenerator.getNonceManager(), 
                            env, hdr, body, null);

         invokeTSG(hdr, wssFactory, wssCtxt);

      }

      Vector standAloneTokens = null;

      //Token and crypto operations list might be empty:
      Elem secHdr = null;
      
      if (secEnabled)
      {
         //Obtain the security header
         secHdr = createSecurityHeader(hdr,
            wssGenerator.getTargetActor(), wssConsts);

         // The context is initialized again with the Security Header, replacing the earlier
         // initialization made for a header-level timestamp.
         wssCtxt.initialize(wssGenerator.getNonceManager(), 
                           env, hdr, body, secHdr);

         // Check if there is a stand-alone timestamp generator
         // and whether it needs to be inserted in the Security
         // Header
         if (timestampEnabled && !tsConfig.isSOAPHeaderElement()) 
         {
            invokeTSG(secHdr, wssFactory, wssCtxt);
         }

         //Invoke the standAloneTokens
         TokenGeneratorConfig tokenGenConfigs[] = 
                       wssGenerator.getTokenGenerators();
         int nbrToks = (tokenGenConfigs == null ? 0 : 
                        tokenGenConfigs.length);

         // Only stand-alone token generators run here; the rest are left to the signature and
         // encryption operations that reference them.
         if (nbrToks > 0) 
         {
            for (int i = 0; i < nbrToks; i++) 
            {
               TokenGeneratorConfig tokenGenConfig = 
                                                 tokenGenConfigs[i];
               if (tokenGenConfig.isStandAlone()) 
               {
                  TokenContext tokenCtxt = 
                        new TokenContext(context, tokenGenConfig,
                                         null, null, null, -1, null);
                  invokeTG(secHdr, tokenGenConfig, tokenCtxt);
               }
            }

            //Copy over the tokens into a list
            Token tokens[] = objPool.getTokens();
            int nbrTokens = (tokens == null ? 0 : tokens.length);
            if (nbrTokens > 0) 
            {
               standAloneTokens = new Vector(nbrTokens);
               for (int i = 0; i < nbrTokens; i++) 
               {
                  Token token = tokens[i];
                  if (token.getElement() != null) 
                  {
                     standAloneTokens.addElement(token.getElement());
                     if (Logger.isDebugLogged())
                     {
                        Logger.log(4, clsName, "Stored the " +
                           "element of a stand-alone token [" +
                           token + "].");
                     }
                  }
               }
            }
         }


         //Invoke the signature and encryption operations that have
         //been configured
         Configuration cryptoConfigs[] = 
                       wssGenerator.getOperationGenerators();
         int nbrConfigs = (cryptoConfigs == null ? 0 : 
                           cryptoConfigs.length);

         // Operations run in configuration order, so the order decides whether a signature covers
         // encrypted content or encryption covers a signature. Each receives the same stand-alone
         // token list.
         if (nbrConfigs > 0) 
         {
            for (int i = 0; i < nbrConfigs; i++) 
            {
               Configuration cryptoConfig = cryptoConfigs[i];

               if (cryptoConfig instanceof SignatureGeneratorConfig)
               {
                  SignatureContext sigCtxt = 
                     new SignatureContext(context, cryptoConfig, 
                                          standAloneTokens);

                  invokeSG(secHdr, wssFactory, sigCtxt);
               }
               else if (cryptoConfig instanceof 
                        EncryptionGeneratorConfig)
               {

                  EncryptionContext encCtxt =
                     new EncryptionContext(context, cryptoConfig,
                                           standAloneTokens);

                  invokeEG(secHdr, wssFactory, encCtxt);
               }
               else
               {
                  String err = 
                     Messages.getString("8531", cryptoConfig);

                  throw new 
                     WSSException(wssConsts.ERROR_INVALID_SECURITY,
                                  err);
               }               
            }
         }
      }

      //Move the timestamp if a part is configured for it
      if (timestampEnabled && tsConfig.getPart() != null) 
      {
         TimestampGenerator.moveTimestamp(tsConfig, wssFactory, 
                                          wssConsts,
                                          objPool, wssCtxt);
      }

      // Reset the object pool
      objPool.reset();

      if (Logger.isInfoLogged()) 
      {
         try
         {
            //Log the processed SOAP Message
            String logMsg = env.toXMLString(false, true);
            StringBuffer strBuffer = new StringBuffer("The ");
            if (soapCtxt.isRequest()) 
            {
               strBuffer.append("request message processed by ");
            } 
            else 
            {
               strBuffer.append("response message processed by ");
            }

            if (soapCtxt.isServer()) 
            {
               strBuffer.append("server side WSSGenerator: ");
            } 
            else 
            {
               strBuffer.append("client side WSSGenerator: ");
            }
            strBuffer.append(logMsg);

            Logger.log(3, clsName, strBuffer.toString());
         } 
         catch (Exception e) 
         {
            //Unable to log the message
            QName qName = env.qName;
            Object tokens[] = new Object[2];
            tokens[0] = qName;
            String strBuffer = 
               Messages.getString("8215",tokens);

            Logger.log(3, clsName, strBuffer);
         }
      }


      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("invoke(Elem, Context)");

         Logger.log(4, clsName, returnBuffer.toString());
      }
      return;
   }


   /**
    * Returns the SOAP Security Header that would be 
    * the parent for security tokens, signatures and
    * encryption operations. If one does not exist, create
    * and insert it.
    *
    * @param hdr The SOAP Header where the Security
    *            Header is to be inserted
    * @param actor This string represents the actor
    *              attribute value that needs to be added to
    *              the Security Header.
    * @param consts The WSSConstants instance
    * @return Elem The SOAP Security Header Element
    * @exception WSSException Unexpected error occurred
    */
   private static Elem createSecurityHeader(Header hdr, 
                                            String actor,
                                            WSSConstants consts)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();

      Vector decls = null;
      if (DEBUG)
      {
         StringBuffer entryBuffer =
            new StringBuffer("> createSecurityHeader(");
         entryBuffer.append("Header header[").append(
            hdr == null ? null : hdr.qName).append("], ");
         entryBuffer.append("String actor[").append(actor).append("], ");
         entryBuffer.append("WSSConstants consts)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      // An existing Security Header for the same actor is reused, so repeated invocations add to
      // one header rather than creating duplicates.
      Elem secHdr = getSecurityHeader(hdr, actor, consts);

      if (secHdr == null)
      {
         //There is no SOAP Security Header, create one
         //Obtain namespace prefix for namespace URI
         String nsURI = consts.URI_WSSECURITY;
         String secPrefix = NamespaceResolver.getPrefix(nsURI, 
                                                        hdr);
         // A new prefix and declaration are added only when the WS-Security namespace is not
         // already in scope at the SOAP Header.
         if (secPrefix == null)
         {
            //Need to add namespace declaration to the security
            //header element
            secPrefix = WSSUtils.getNewPrefix(hdr, "w", nsURI);

            decls = new Vector();
            decls.addElement(new NSDecl(secPrefix, nsURI));
         }

         QName secQName = new QName(nsURI, 
            consts.QNAME_SECURITY.getLocalPart(), secPrefix);
         secHdr = new Elem(secQName, null, decls);        
            
         //Insert the header
         hdr.insertChildAt(secHdr, 0);
         // The actor and mustUnderstand attributes take the SOAP Header's own prefix, so they bind
         // to the envelope namespace in scope there.
         String secPrfx = hdr.qName.getPrefix();

         // An empty actor is treated like a null one: no actor attribute is written, which matches
         // the lookup in getSecurityHeader.
         if (actor != null && actor.length() > 0)
         {
            //Add an actor attribute to the security header
            String actorNSURI = 
               Header.actorName.getNamespaceURI();
            String actorLocal = 
               Header.actorName.getLocalPart();            
            QName qName = new QName(actorNSURI, actorLocal, secPrfx);
            secHdr.addAttribute(new Attribute(qName, actor));
         }

         // The declaration is added as a literal attribute named "xmlns:soapenv" rather than
         // through an NSDecl.
         secHdr.addAttribute(new Attribute(new QName("xmlns:soapenv"),
            "http://schemas.xmlsoap.org/soap/envelope/"));

         //Add a "mustUnderstand" attribute to the security header
         String mustUStruNSURI = 
            Header.mustUnderstandName.getNamespaceURI();
         String mustULocal = 
            Header.mustUnderstandName.getLocalPart();            
         QName qName = new QName(mustUStruNSURI, mustULocal, secPrfx);
         // mustUnderstand is set to "1" only on a newly created Security Header; a reused header
         // keeps its existing attributes.
         secHdr.addAttribute(new Attribute(qName, "1"));  
      }

      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("createSecurityHeader(Elem, String, ");
         returnBuffer.append("WSSConstants) returns Elem[");
         returnBuffer.append(secHdr);
         returnBuffer.append("]");

         Logger.log(4, clsName, returnBuffer.toString());
      }

      return secHdr;
   }


   /**
    * Traverses children of the header for the Security Header
    * Elements and returns one that matches the required actor
    * value. If no matching Security Header element is found,
    * then a null value is returned
    *
    * @param hdr The SOAP Header
    * @param actor The actor value the Security Header must carry
    * @param consts The WSSConstants instance
    * @return Elem The Security Header that matches the 
    *              actor value
    * @exception WSSException Unexpected error occurred
    */
   private static Elem getSecurityHeader(Header hdr,
      String actor, WSSConstants consts)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();

      if (DEBUG)
      {
         StringBuffer entryBuffer =
            new StringBuffer("> getSecurityHeader(");
         entryBuffer.append("Header header[").append(
            hdr == null ? null : hdr.qName).append("], ");
         entryBuffer.append("String actor[").append(actor).append("], ");
         entryBuffer.append("WSSConstants consts)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      Elem secHdr = null;

      //Traverse the children of the header looking for
      //the Security Header
      int nbrChildren = hdr.getNbrChildren();
      for (int i = 0; i < nbrChildren; i++)
      {
         Elem child = hdr.getChild(i);
         QName qName = child.getQName();
         if (qName != null && 
             consts.QNAME_SECURITY.equals(qName))
         {
            //Now check the actor attribute value
            String actorVal = null;

            Attribute attr = child.getAttribute(Header.actorName);
            if (attr != null)
            {
               // The attribute value is trimmed before comparison, so " a " in the message matches
               // the configured actor "a".
               actorVal = WSSUtils.trim(attr.value);
            }

            if (Logger.isDebugLogged())
            {
               Logger.log(4, clsName, "actor attribute is " + actor); 
            }

            // With a non-empty actor, only an exact match after trimming is accepted. With no
            // actor, only a header whose actor is absent or blank is accepted. The first matching
            // child wins.
            if (actor != null && actor.length() != 0)
            {
               if (actor.equals(actorVal))
               {
                  //Found the right Security Header Element for
                  //the actor.
                  secHdr = child;
                  break;
               }
            }
            else if (actorVal == null || 
                     actorVal.trim().length() == 0)
            {
               //Found the Security Header element without an actor
               //attribute;
               secHdr = child;
               break;
            }

         }
      }


      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("getSecurityHeader(Elem, String, ");
         returnBuffer.append("WSSConstants) returns Elem[");
         returnBuffer.append(secHdr);
         returnBuffer.append("]");

         Logger.log(4, clsName, returnBuffer.toString());
      }

      return secHdr;

   }


   /**
    * Invokes the Timestamp generator to create the Timestamp
    * SOAP Element
    *
    * @param hdr The parent element of the Timestamp
    * @param factory The WSSFactory instance
    * @param ctxt The WSSContext instance
    * @exception WSSException If the generator fails
    */
   private static void invokeTSG(Elem hdr, WSSFactory factory,
                              WSSContext ctxt)
      throws WSSException                                          
   {
      final boolean DEBUG = Logger.isDebugLogged();

      if (DEBUG)
      {
         StringBuffer entryBuffer = new StringBuffer("> invokeTSG(");
         entryBuffer.append("Elem parent[").append(
            hdr == null ? null : hdr.qName).append("],");
         entryBuffer.append("WSSFactory factory, WSSContext context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }


      //Process Timestamp Element
      factory.getGenerator(TimestampGenerator.ALIAS).invoke(hdr, ctxt);

      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("invokeTSG(Elem, WSSFactory, WSSContext)");

         Logger.log(4, clsName, returnBuffer.toString());
      }
   }


   /**
    * Invokes the TokenGenerator that has been configured
    * in the generator configuration
    *
    * @param hdr The Security Header 
    * @param tc The TokenGeneratorConfig instance
    * @param ctxt The TokenContext instance
    * @exception WSSException If no generator instance is available
    *                         or the generator fails
    */
   private static void invokeTG(Elem hdr, 
                                TokenGeneratorConfig tc,
                                TokenContext ctxt)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();

      if (DEBUG)
      {
         StringBuffer entryBuffer = new StringBuffer("> invokeTG(");
         entryBuffer.append("Elem parent[").append(
            hdr == null ? null : hdr.qName).append("],");
         entryBuffer.append("TokenGeneratorConfig config, " +
            "TokenContext context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      // A config without an instance cannot produce its token; the message reports the configured
      // class name.
      TokenGeneratorComponent tokenGen = tc.getInstance();
      if (tokenGen == null) 
      {
         String classname = tc.getClassname();
         StringBuffer strBuf = new StringBuffer(clsName);
         strBuf.append(".");
         strBuf.append("invokeTC");
         String logMsg = 
            Messages.getString("8513", new Object[] 
                         {classname, strBuf.toString()});

         throw new WSSException(logMsg);
      }
      tokenGen.invoke(hdr, ctxt);

      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "< " + 
                       "invokeTG(Elem, TokenConsumerConfig, " +
                       "TokenContext)");
      }
   }


   /**
    * Invokes the SignatureGenerator
    *
    * @param hdr The Security Header that is the parent of
    *            the Signature Element
    * @param factory The WSSFactory instance
    * @param ctxt The SignatureContext instance
    * @exception WSSException If the generator fails
    */
   private static void invokeSG(Elem hdr, WSSFactory factory,
                                SignatureContext ctxt)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();


      if (DEBUG)
      {
         StringBuffer entryBuffer = new StringBuffer("> invokeSG(");
         entryBuffer.append("Elem parent[").append(
            hdr == null ? null : hdr.qName).append("],");
         entryBuffer.append("WSSFactory factory, SignatureContext context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      factory.getGenerator(SignatureGenerator.ALIAS).invoke(hdr, ctxt);

      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("invokeSG(Elem, WSSFactory, SignatureContext)");

         Logger.log(4, clsName, returnBuffer.toString());
      }
   }


   /**
    * Invokes the EncryptionGenerator
    *
    * @param hdr The Security Header that is the parent of
    *            the Encryption Element
    * @param factory The WSSFactory instance
    * @param ctxt The EncryptionContext instance
    * @exception WSSException If the generator fails
    */
   private static void invokeEG(Elem hdr, WSSFactory factory,
                                EncryptionContext ctxt)
      throws WSSException
   {
      final boolean DEBUG = Logger.isDebugLogged();


      if (DEBUG)
      {
         StringBuffer entryBuffer = new StringBuffer("> invokeEG(");
         entryBuffer.append("Elem parent[").append(
            hdr == null ? null : hdr.qName).append("],");
         entryBuffer.append("WSSFactory factory, EncryptionContext context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      factory.getGenerator(EncryptionGenerator.ALIAS).invoke(hdr, ctxt);

      if (DEBUG)
      {
         StringBuffer returnBuffer = new StringBuffer("< ");
         returnBuffer.append("invokeEG(Elem, WSSFactory, EncryptionContext)");

         Logger.log(4, clsName, returnBuffer.toString());
      }

   }

}
