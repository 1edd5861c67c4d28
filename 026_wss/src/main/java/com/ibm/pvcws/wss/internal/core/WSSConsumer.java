package com.ibm.pvcws.wss.internal.core;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.auth.token.WSSToken;
import com.ibm.pvcws.wss.internal.config.EncryptionConsumerConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SignatureConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TimestampConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.context.EncryptionContext;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.SignatureContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureConsumer;
import com.ibm.pvcws.wss.internal.dsig.VerifiedPartChecker;
import com.ibm.pvcws.wss.internal.enc.DecryptedPartChecker;
import com.ibm.pvcws.wss.internal.enc.EncryptionConsumer;
import com.ibm.pvcws.wss.internal.keyinfo.KeyInfoResult;
import com.ibm.pvcws.wss.internal.time.TimestampConsumer;
import com.ibm.pvcws.wss.internal.token.LoginProcessor;
import com.ibm.pvcws.wss.internal.util.TimestampElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import javax.xml.namespace.QName;

/**
 * This class is the main consumer in the WS-Security runtime, the
 * inbound mirror of WSSGenerator. It walks the Security Header of
 * a received message and hands each timestamp, security token,
 * signature and encryption to the consumer configured for it, then
 * checks that all that the Consumer Configuration requires was found.
 */
public class WSSConsumer implements WSSConsumerComponent
{
   /** Hold the name of the class */
   private static final String clsName = WSSConsumer.class.getName();

   /** Alias of the consumer */
   public static final String ALIAS = clsName;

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
    * This method consumes the Security Header of the message and
    * enforces what the consumer configuration requires.
    *
    * @param parent The parent element; only used for tracing
    * @param context The WSSContext whose configuration is the
    *                WSSConsumerConfig
    * @exception WSSException If the message lacks what is required
    *                         or a consumer fails
    */
   public void invoke(Elem parent, Context context)
      throws WSSException
   {
      // The entry trace is built only when debug logging is on.
      if (Logger.isDebugLogged())
      {
         StringBuffer entryBuffer = new StringBuffer("> invoke(");
         entryBuffer.append("Elem parent[").append(
            parent == null ? null : parent.qName).append("], ");
         entryBuffer.append("Context context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      // The context must be a WSSContext whose configuration is a WSSConsumerConfig. Any other
      // kind fails with ClassCastException.
      WSSContext wssCtxt = (WSSContext) context;
      WSSConsumerConfig wssConsumer =
                   (WSSConsumerConfig) context.getConfiguration();

      MessageContext soapCtxt = wssCtxt.getMessageContext();
      WSSFactory wssFactory = wssCtxt.getFactory();
      WSSConstants wssConsts = wssFactory.getConstants();
      ObjectPool objPool = wssCtxt.getObjectPool();

      Envelope env = soapCtxt.getMessage().getEnvelope();
      logMessage("The received ", env, soapCtxt);

      Header hdr = env.getHeader();
      Body body = env.getBody();
      // A message without a Body is refused before anything else is read.
      if (body == null)
      {
         String logMsg = Messages.getString("8507", clsName + ".invoke");
         throw new WSSException(wssConsts.ERROR_INVALID_SECURITY,
                                logMsg);
      }

      String actor = wssConsumer.getMyActor();
      // With no SOAP Header there is no Security Header, but the message is still held to the
      // requirements below.
      Elem secHdr = (hdr == null ? null :
                     getSecurityHeader(hdr, actor, wssConsts));

      // A fault without security goes to the caller as it is
      if (secHdr == null && body.getChild(Message.faultName) != null)
      {
         // Returning here skips every requirement check, so a fault without a Security Header is
         // accepted with no signature, token or timestamp.
         return;
      }

      // Prepares the context for the consumers invoked below. The Security Header passed may be
      // null.
      wssCtxt.initialize(wssConsumer.getNonceManager(),
                         env, hdr, body, secHdr);

      boolean timestampFound = false;
      if (secHdr != null)
      {
         // Children are read again by index, since a decryption may
         // replace an element of the Security Header.
         for (int i = 0; ; i++)
         {
            // getChild returns null past the last child, which ends the loop.
            Elem child = secHdr.getChild(i);
            if (child == null)
            {
               break;
            }
            QName qName = child.qName;
            if (qName == null)
            {
               continue;
            }

            if (wssConsts.QNAME_TIMESTAMP.equals(qName))
            {
               // A timestamp in the Security Header is consumed only when no part is configured
               // for it. Otherwise the part decides where it is read, further down.
               if (wssConsumer.getTimestampConsumer() != null &&
                   wssConsumer.getTimestampConsumer().getPart() == null)
               {
                  wssFactory.getConsumer(TimestampConsumer.ALIAS)
                            .invoke(child, wssCtxt);
                  timestampFound = true;
               }
            }
            else if (wssConsts.QNAME_BST.equals(qName))
            {
               // A binary token without a ValueType gets a null type, so it matches no token
               // consumer.
               Attribute vt = child.getAttribute(WSSConstants.ATTR_VALUE_TYPE);
               QName type = (vt == null ? null :
                  WSSUtils.getQName(child, WSSUtils.trim(vt.value), wssConsts));
               invokeTCs(child, type, wssConsumer, wssCtxt);
            }
            else if (wssConsts.QNAME_UNT.equals(qName))
            {
               // A username token has no ValueType; it is always matched with the version's
               // username token type.
               invokeTCs(child, wssConsts.VALUE_UNT, wssConsumer, wssCtxt);
            }
            else if (WSSConstants.QNAME_SIGNATURE.equals(qName))
            {
               invokeSCs(child, wssConsumer, wssFactory, wssCtxt);
            }
            else if (WSSConstants.QNAME_ENC_KEY.equals(qName) ||
                     WSSConstants.QNAME_REF_LIST.equals(qName))
            {
               // EncryptedKey and ReferenceList both go to the encryption consumers.
               invokeECs(child, wssConsumer, wssFactory, wssCtxt);
            }
            else if (Logger.isDebugLogged())
            {
               Logger.log(4, clsName, "Skipped the element [" + qName +
                          "] of the Security Header.");
            }
         }
      }

      // A timestamp outside the Security Header: in the SOAP Header,
      // or where the configured part names it
      TimestampConsumerConfig tsConfig = wssConsumer.getTimestampConsumer();
      // Only when nothing was consumed from the Security Header and the message has a SOAP Header.
      if (tsConfig != null && !timestampFound && hdr != null)
      {
         Elem ts = null;
         ReferencePartConfig.PartConfig part = tsConfig.getPart();
         if (part != null)
         {
            ElementSelector selector = wssFactory.getElementSelector(
                                          TimestampElementSelector.ALIAS);
            Elem[] elems = selector.getElements(new ElementSelectorContext(
               wssCtxt, ElementSelectorContext.MODE_GETTIMESTAMP,
               part.getKeyword(), null, null));
            // Only the first selected element is consumed; any other match is ignored.
            ts = (elems.length > 0 ? elems[0] : null);
         }
         else
         {
            // Only a direct child of the SOAP Header is looked at.
            ts = hdr.getChild(wssConsts.QNAME_TIMESTAMP);
         }
         if (ts != null)
         {
            wssFactory.getConsumer(TimestampConsumer.ALIAS)
                      .invoke(ts, wssCtxt);
            timestampFound = true;
         }
      }

      // The checkers report each required part that was not found
      Elem target = (secHdr == null ? (Elem) env : secHdr);
      // The checks run after every child has been consumed, because they rely on what the
      // consumers pooled. They work on the Security Header, or on the envelope when there is none.
      if (wssConsumer.isVerificationRequired())
      {
         wssFactory.getConsumer(VerifiedPartChecker.ALIAS)
                   .invoke(target, wssCtxt);
      }
      if (wssConsumer.isDecryptionRequired())
      {
         wssFactory.getConsumer(DecryptedPartChecker.ALIAS)
                   .invoke(target, wssCtxt);
      }

      if (wssConsumer.isTokenRequired())
      {
         checkRequiredTokens(wssConsumer, objPool, wssConsts);
      }

      // timestampFound covers both places a timestamp may be read from.
      if (wssConsumer.isTimestampRequired() && !timestampFound)
      {
         String logMsg = Messages.getString("8511",
                                            wssConsts.QNAME_TIMESTAMP);
         throw new WSSException(wssConsts.ERROR_INVALID_SECURITY,
                                logMsg);
      }

      if (wssConsumer.isLoginRequired())
      {
         // Login runs only after every other check has passed.
         wssFactory.getConsumer(LoginProcessor.ALIAS)
                   .invoke(target, wssCtxt);
      }

      // The Security Header has been consumed
      if (secHdr != null)
      {
         // Removed only after every check passed. A failure above leaves the header in the
         // message.
         hdr.delChild(secHdr);
      }

      // The pool is cleared only on success; an exception above leaves its results in place.
      objPool.reset();

      logMessage("The processed ", env, soapCtxt);

      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "< invoke(Elem, Context)");
      }
   }


   /**
    * Invokes the key information consumer of a signature or
    * encryption and returns the key it found. The key information
    * results it pooled carry the key, or the error met.
    *
    * @param keyInfo The ds:KeyInfo element
    * @param kic The KeyInfoConsumerConfig
    * @param pool The ObjectPool
    * @param ctxt The KeyInfoContext
    * @return WSSKey The key
    * @exception WSSException If no key is found
    */
   public static WSSKey invokeKIC(Elem keyInfo,
                                  KeyInfoConsumerConfig kic,
                                  ObjectPool pool,
                                  KeyInfoContext ctxt)
      throws WSSException
   {
      if (Logger.isDebugLogged())
      {
         StringBuffer entryBuffer = new StringBuffer("> invokeKIC(");
         entryBuffer.append("Elem keyInfo[").append(
            keyInfo == null ? null : keyInfo.qName).append("], ");
         entryBuffer.append("KeyInfoConsumerConfig config, ");
         entryBuffer.append("ObjectPool pool, KeyInfoContext context)");

         Logger.log(4, clsName, entryBuffer.toString());
      }

      WSSConstants consts = ctxt.getFactory().getConstants();
      KeyInfoConsumerComponent component =
         (kic == null ? null : kic.getInstance());
      // A missing configuration or instance fails before the pool is touched.
      if (component == null)
      {
         String logMsg = Messages.getString("8513", new Object[] {
            kic == null ? null : kic.getClassname(),
            clsName + ".invokeKIC" });
         throw new WSSException(consts.ERROR_FAILED_CHECK, logMsg);
      }

      // Results pooled from this index on were added by this call. For example, if the pool held 3
      // results and getKey added 2, indexes 3 and 4 are marked.
      int before = pool.getResults().length;
      WSSKey key = null;
      WSSException error = null;
      try
      {
         key = component.getKey(keyInfo, ctxt);
         if (key == null)
         {
            // A null key becomes the same failure as a thrown one, so the results carry an error
            // in both cases.
            String logMsg = Messages.getString("8512", new Object[] {
               kic.getKeyInfoType(), clsName + ".invokeKIC" });
            error = new WSSException(consts.ERROR_FAILED_CHECK, logMsg);
         }
      }
      catch (WSSException e)
      {
         error = e;
      }

      // Mark the results this call pooled for the configuration
      Result[] results = pool.getResults();
      for (int i = before; i < results.length; i++)
      {
         if (results[i] instanceof KeyInfoResult)
         {
            KeyInfoResult kres = (KeyInfoResult) results[i];
            // Only the results of this configuration are marked. Another key information
            // consumer's results keep their own state.
            if (kic.equals(kres.getKeyInfoConsumer()))
            {
               // On success the key is set and the error is null. On failure the key is null and
               // the error is set.
               kres.setProcessed(true);
               kres.setKey(key);
               kres.setError(error);
            }
         }
      }

      if (error != null)
      {
         // Thrown only after the results are marked, so the pool records the failure.
         throw error;
      }

      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "< invokeKIC(Elem, KeyInfoConsumerConfig, " +
                    "ObjectPool, KeyInfoContext) returns WSSKey[" + key + "]");
      }
      return key;
   }


   /**
    * Returns the Security Header for the actor, or null. A Security
    * Header of another WS-Security version for the actor is refused.
    */
   private static Elem getSecurityHeader(Header hdr, String actor,
                                         WSSConstants consts)
      throws WSSException
   {
      Elem secHdr = null;
      int nbrChildren = hdr.getNbrChildren();
      // Stops at the first Security Header for the actor; any later header is not looked at.
      for (int i = 0; i < nbrChildren && secHdr == null; i++)
      {
         Elem child = hdr.getChild(i);
         QName qName = child.getQName();
         // Headers for other actors are ignored, even when they are Security Headers of another
         // version.
         if (qName == null || !isActor(child, actor))
         {
            continue;
         }
         if (consts.QNAME_SECURITY.equals(qName))
         {
            secHdr = child;
         }
         else
         {
            // A header of another WS-Security version for this actor fails the message. This
            // happens only when it comes before the matching Security Header.
            QName[] others = consts.QNAME_OTHER_SECURITIES;
            for (int j = 0; j < others.length; j++)
            {
               if (others[j].equals(qName))
               {
                  String logMsg = Messages.getString("8505", new Object[] {
                     qName.getNamespaceURI(), consts.URI_WSSECURITY });
                  throw new WSSException(consts.ERROR_INVALID_SECURITY,
                                         logMsg);
               }
            }
         }
      }
      return secHdr;
   }


   /**
    * Tells whether the header is meant for the actor: the trimmed
    * actor attribute equals it, or both are absent or blank.
    */
   private static boolean isActor(Elem child, String actor)
   {
      String actorVal = null;
      Attribute attr = child.getAttribute(Header.actorName);
      if (attr != null)
      {
         actorVal = WSSUtils.trim(attr.value);
      }
      // With actor "a", only a trimmed attribute value "a" matches. With a null or empty actor,
      // only a missing or blank attribute matches.
      if (actor != null && actor.length() != 0)
      {
         return actor.equals(actorVal);
      }
      return actorVal == null || actorVal.length() == 0;
   }


   /**
    * Invokes every token consumer configured for the type of the
    * token. A token used for a signature or an encryption keeps the
    * error met, which fails the operation that refers to it; any
    * other failure fails the message.
    */
   private static void invokeTCs(Elem token, QName type,
                                 WSSConsumerConfig config,
                                 WSSContext ctxt)
      throws WSSException
   {
      TokenConsumerConfig[] tccs = config.getTokenConsumers();
      int nbrTccs = (tccs == null ? 0 : tccs.length);
      for (int i = 0; i < nbrTccs; i++)
      {
         TokenConsumerConfig tcc = tccs[i];
         // Every consumer of the matching type runs, not only the first.
         if (!tcc.getType().equals(type))
         {
            continue;
         }
         ObjectPool pool = ctxt.getObjectPool();
         // Tokens pooled from this index on were added by this consumer.
         int before = pool.getTokens().length;
         try
         {
            tcc.getInstance().invoke(token, new TokenContext(ctxt, tcc,
                                     null, null, null, -1, null));
         }
         catch (WSSException e)
         {
            // A consumer used for neither verification nor decryption fails the message at once.
            if (!tcc.isUsedForVerification() && !tcc.isUsedForDecryption())
            {
               throw e;
            }
            Token[] tokens = pool.getTokens();
            // Otherwise the error is stored on the tokens this consumer pooled, and reading goes
            // on. The signature or decryption that refers to them then fails.
            for (int j = before; j < tokens.length; j++)
            {
               if (tokens[j] instanceof WSSToken)
               {
                  ((WSSToken) tokens[j]).setError(e);
               }
            }
         }
      }
   }


   /**
    * Verifies the signature with the first signature consumer
    * configuration that accepts it.
    */
   private static void invokeSCs(Elem signature, WSSConsumerConfig config,
                                 WSSFactory factory, WSSContext ctxt)
      throws WSSException
   {
      SignatureConsumerConfig[] sccs = config.getSignatureConsumers();
      int nbrSccs = (sccs == null ? 0 : sccs.length);
      WSSException first = null;
      for (int i = 0; i < nbrSccs; i++)
      {
         try
         {
            // The first configuration whose consumer succeeds ends the search.
            factory.getConsumer(SignatureConsumer.ALIAS).invoke(signature,
               new SignatureContext(ctxt, sccs[i], null));
            return;
         }
         catch (WSSException e)
         {
            // If none succeeds, only the first failure is reported.
            if (first == null)
            {
               first = e;
            }
         }
      }
      if (first != null)
      {
         throw first;
      }
      // With no configuration, the signature is skipped without error.
      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "No signature consumer is configured.");
      }
   }


   /**
    * Decrypts with the first encryption consumer configuration that
    * accepts the EncryptedKey or ReferenceList.
    */
   private static void invokeECs(Elem encryption, WSSConsumerConfig config,
                                 WSSFactory factory, WSSContext ctxt)
      throws WSSException
   {
      EncryptionConsumerConfig[] eccs = config.getEncryptionConsumers();
      int nbrEccs = (eccs == null ? 0 : eccs.length);
      WSSException first = null;
      for (int i = 0; i < nbrEccs; i++)
      {
         try
         {
            // The first configuration whose consumer succeeds ends the search. If none succeeds,
            // only the first failure is reported.
            factory.getConsumer(EncryptionConsumer.ALIAS).invoke(encryption,
               new EncryptionContext(ctxt, eccs[i], null));
            return;
         }
         catch (WSSException e)
         {
            if (first == null)
            {
               first = e;
            }
         }
      }
      if (first != null)
      {
         throw first;
      }
      // With no configuration, the element is skipped without error.
      if (Logger.isDebugLogged())
      {
         Logger.log(4, clsName, "No encryption consumer is configured.");
      }
   }


   /**
    * Checks that each required security token was consumed without
    * an error.
    */
   private static void checkRequiredTokens(WSSConsumerConfig config,
                                           ObjectPool pool,
                                           WSSConstants consts)
      throws WSSException
   {
      TokenConsumerConfig[] required = config.getRequiredSecurityTokens();
      int nbrRequired = (required == null ? 0 : required.length);
      Token[] tokens = pool.getTokens();
      for (int i = 0; i < nbrRequired; i++)
      {
         WSSException error = null;
         boolean found = false;
         // Stops at the first token of this configuration with no error. A token with an error is
         // remembered, but the search goes on.
         for (int j = 0; j < tokens.length && !found; j++)
         {
            if (required[i].equals(tokens[j].getUsedTokenConsumer()))
            {
               error = tokens[j].getError();
               found = (error == null);
            }
         }
         // Set only when no token of this configuration was read without error. It is the error of
         // the last such token.
         if (error != null)
         {
            throw error;
         }
         // With no token at all, the usage decides: isUsage at or below zero makes the missing
         // token a failure.
         if (!found && WSSUtils.isUsage(required[i].getUsage()) <= 0)
         {
            String logMsg = Messages.getString("8506", required[i].getType());
            throw new WSSException(consts.ERROR_SECURITY_TOKEN_UNAVAILABLE,
                                   logMsg);
         }
      }
   }


   /**
    * Logs the message at the info level.
    */
   private static void logMessage(String what, Envelope env,
                                  MessageContext soapCtxt)
   {
      // The whole envelope is serialized only when info logging is on.
      if (Logger.isInfoLogged())
      {
         StringBuffer strBuffer = new StringBuffer(what);
         strBuffer.append(soapCtxt.isRequest() ? "request" : "response");
         strBuffer.append(soapCtxt.isServer() ? " on the server side: " :
                          " on the client side: ");
         try
         {
            strBuffer.append(env.toXMLString(false, true));
            Logger.log(3, clsName, strBuffer.toString());
         }
         catch (Exception e)
         {
            // A serialization failure is logged, not thrown, so logging never fails the message.
            Logger.log(3, clsName, Messages.getString("8215",
                                   new Object[] { env.qName, null }));
         }
      }
   }
}
