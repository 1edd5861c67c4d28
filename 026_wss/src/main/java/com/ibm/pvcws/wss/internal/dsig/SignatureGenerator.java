package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.config.KeyInfoGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SignatureGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.DigestHandlerContext;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.SignatureContext;
import com.ibm.pvcws.wss.internal.context.SignatureHandlerContext;
import com.ibm.pvcws.wss.internal.context.TransformHandlerContext;
import com.ibm.pvcws.wss.internal.util.IntegralElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.XPathLikeElementSelector;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.xml.namespace.QName;

public class SignatureGenerator
  implements WSSGeneratorComponent
{
  static Class cachedClass;

  private static final String clsName;
  static
  {
    Class klass = cachedClass;
    if (klass == null)
      try {
        klass = Class.forName("com.ibm.pvcws.wss.internal.dsig.SignatureGenerator");
        cachedClass = klass;
      } catch (ClassNotFoundException cnfe) {
        throw new NoClassDefFoundError(cnfe.getMessage());
      }
    clsName = klass.getName();
  }

  /**
   * Component alias for this generator.
   */
  public static final String ALIAS = clsName;
  /**
   * Base value used for generating the <code>id</code> attribute values
   * of the referenced elements.
   */
  private static final String BASE_ID = "wss_signature_id";

  public SignatureGenerator()
  {
    super();
  }

  /**
   * Returns the alias of the generator.
   * 
   * <p>
   * The purpose of this method is to ensure that the alias of a class
   * is directly associated with that class and does not have to be
   * hard-coded by the caller. See the <code>static final</code>
   * field {@link #ALIAS ALIAS}.
   * 
   * @return String The alias of the <code>WSSGeneratorComponent</code>.
   */
  public String getAlias()
  {
    return(ALIAS);
  }

  /**
   * Inserts a digital signature into the outgoing SOAP message. The
   * digital signature value is calculated over the message parts
   * specified in the signature generator configuration.
   *
   * @param parent The element that is to receive the signature. It must
   * not be <code>null</code>.
   *
   * @param conxt The run-time context. It must be a
   * <code>SignatureContext</code>.
   *
   * @exception WSSException An error occurred either processing the
   * configuration information, obtaining the message parts to be
   * signed, obtaining the signing key, or calculating the digital
   * signature.
   */
  public void invoke(Elem parent, Context conxt)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> invoke(");
      QName name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("], ");
      buf.append("Context context)");
      Logger.log(4, clsName, buf.toString());
    }
    // A null parent is rejected up front because the signature has to be built inside it for
    // namespace resolution and then inserted into it.
    if (parent == null) {
      String msg = "";
      String cname = clsName + ".invoke()";
      msg = Messages.getString("8530", cname);
      throw new WSSException(msg);
    }
    Elem mySig = null;
    SignatureContext context = (SignatureContext)conxt;
    WSSFactory fact = context.getFactory();
    WSSConstants consts = fact.getConstants();
    Envelope envelope = context.getSOAPEnvelope();
    Vector supportingEls = context.getStandAloneTokens();
    SignatureGeneratorConfig sconfig =
      (SignatureGeneratorConfig)context.getConfiguration();
    if (trcOn)
      Logger.log(4, clsName,
                 "The configuraion: " + sconfig);
    // Create the signature value
    mySig = createSignature(envelope, parent, sconfig, fact, consts, context);
    // Add the signature element to the message properly
    insertElement(parent, mySig, supportingEls, consts);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< invoke(Elem, Context)");
      Logger.log(4, clsName, buf.toString());
    }
  }

  /**
   * Creates a signature token that encloses the signature information.
   *
   * @param envelope The new SOAP envelope (including non-SOAP fields).
   *
   * @param parent The element used to build the new signature.
   *
   * @param sconfig The configuration for this signature.
   *
   * @param fact The factory retrieved from the current configuration
   * used to access the transform and digest algorithm handlers.
   *
   * @param consts The WS-Security constants in use.
   *
   * @param context The context for the current invocation.
   *
   * @return Elem The completed signature token.
   *
   * @exception WSSException A problem occurred processing the signature
   * information.
   */
  private static Elem createSignature(Envelope envelope, Elem parent,
                                      SignatureGeneratorConfig sconfig,
                                      WSSFactory fact, WSSConstants consts,
                                      SignatureContext context)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> createSignature(");
      QName name = (envelope == null) ? null : envelope.qName;
      buf.append("Envelope envelope[").append(name).append("], ");
      name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("], ");
      buf.append("SignatureGeneratorConfig config, ");
      buf.append("WSSFactory factory, WSSConstants consts, SignatureContext context)");
      Logger.log(4, clsName, buf.toString());
    }
    Vector decls = null;
    // Use the existing ds prefix of the parent, or declare a new one
    String dsURI = "http://www.w3.org/2000/09/xmldsig#";
    // Reusing an in-scope prefix avoids a redundant declaration; a new declaration is put on
    // ds:Signature only when the namespace is not yet bound on parent or its ancestors.
    String pDs = NamespaceResolver.getPrefix(dsURI, parent);
    if (pDs == null) {
      pDs = WSSUtils.getNewPrefix(parent, "d", dsURI);
      decls = new Vector();
      decls.addElement(new NSDecl(pDs, dsURI));
    }
    /* ds:Signature */
    QName name = new QName(dsURI, WSSConstants.QNAME_SIGNATURE.getLocalPart(), pDs);
    Elem sig = new Elem(name, parent, decls);
    parent.addChild(sig);
    /* ds:SignatureValue */
    QName sigValName = new QName(dsURI, WSSConstants.QNAME_SIG_VALUE.getLocalPart(), pDs);
    Elem sigVal = new Elem(sigValName, sig);
    sig.addChild(sigVal);
    KeyInfoGeneratorConfig kinfo = sconfig.getSigningKeyInfo();
    // Key info is generated while ds:Signature is attached to parent and before ds:SignedInfo
    // exists, so whatever the key info component adds comes after SignatureValue; SignedInfo is
    // later inserted at index 0.
    WSSKey key = invokeKIC(sig, kinfo, new KeyInfoContext(context, kinfo, (byte)0x02));
    // Now add ds:SignedInfo
    Elem[] signedInfoEl =
      createSignedInfo(envelope, sig, sconfig, pDs, fact, consts, context);
    AlgorithmConfig sigMeth = sconfig.getSignatureMethod();
    SignatureHandler sigHandler = fact.getSignatureHandler(sigMeth.getAlgorithm());
    SignatureHandlerContext sigContext =
      new SignatureHandlerContext(context, sigMeth.getProperties());
    // The signature method parameter is marshalled against the ds:SignatureMethod element (index 2
    // of the SignedInfo array), before canonicalization, so any child elements it adds are part of
    // the signed bytes.
    AlgorithmParameterSpec sigParam =
      sigHandler.marshalParameter(signedInfoEl[2], sigContext);
    // Log what the generated ds:SignedInfo element looks like!
    if (Logger.isInfoLogged()) {
      String infoElString = "";
      try {
        infoElString = signedInfoEl[0].toXMLString(false, true);
        String msg = "The ds:SignedInfo Element: " + infoElString;
        Logger.log(3, clsName, msg);
      } catch (Exception e) {
        String msg =
          Messages.getString("8217",
                             (signedInfoEl[0] == null) ? null : signedInfoEl[0].qName);
        Logger.log(3, clsName, msg);
      }
    }
    // The canonicalization handler receives ds:SignedInfo as its input element and
    // ds:CanonicalizationMethod (index 1) as the element to marshal its parameters into.
    AlgorithmConfig cM = sconfig.getCanonicalizationMethod();
    TransformHandler tHandler = fact.getTransformHandler(cM.getAlgorithm());
    TransformHandlerContext tContext =
      new TransformHandlerContext(context, sconfig.getMaster(), cM.getProperties(),
                                  signedInfoEl[0], true, false);
    AlgorithmParameterSpec tParam =
      tHandler.marshalParameter(signedInfoEl[1], tContext);
    // The canonicalized SignedInfo replaces the tree-built one; only this transformed form is
    // serialized and signed, so any change to ds:SignedInfo after this point would not be covered
    // by the signature value.
    signedInfoEl[0] = tHandler.transform(tParam);
    String infoString;
    byte[] input;
    // A serialization failure of the canonicalized SignedInfo aborts the signature with an
    // invalid-security error, since nothing can be signed without these bytes.
    try {
      infoString = signedInfoEl[0].toXMLString(false, true);
      input = infoString.getBytes("utf-8");
    } catch (Exception ex2) {
      String msg =
        Messages.getString("8217", (signedInfoEl[0] == null) ? null : signedInfoEl[0].qName);
      throw new WSSException(consts.ERROR_INVALID_SECURITY, msg, ex2);
    }
    // Debug Trace
    if (Logger.isInfoLogged()) {
      String msg = "The transformed ds:SignedInfo element: " + infoString;
      Logger.log(3, clsName, msg);
    }

    // The signing key was obtained before SignedInfo was built, and the signature covers the UTF-8
    // bytes of the canonicalized SignedInfo only, not the Signature element as a whole.
    byte[] signature = sigHandler.sign(key, sigParam, input, 0, input.length);
    sigVal.addChild(new Text(WSSUtils.encode_base64(signature), sigVal));
    // Detach the signature; the caller inserts it at the proper position
    parent.delChild(sig);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< createSignature(Envelope, Elem, ");
      buf.append("SignatureGeneratorConfig, WSSFactory, WSSConstants, ");
      buf.append("SignatureContext) returns Elem[").append(sig).append("]");
      Logger.log(4, clsName, buf.toString());
    }
    return(sig);
  }

  /**
   * Creates the <code>ds:SignedInfo</code> element with its
   * canonicalization method, signature method and references.
   *
   * @param envelope The new SOAP envelope (including non-SOAP fields).
   *
   * @param sig The element to hold the new signature.
   *
   * @param sconfig The configuration for this signature.
   *
   * @param pDs The signature element prefix.
   *
   * @param fact The factory retrieved from the current configuration
   * used to access the transform and digest algorithm handlers.
   *
   * @param consts The WS-Security constants in use.
   *
   * @param context The context for the current invocation.
   *
   * @return Elem[] The <code>ds:SignedInfo</code>,
   * <code>ds:CanonicalizationMethod</code> and
   * <code>ds:SignatureMethod</code> elements.
   *
   * @exception WSSException A problem occurred processing the signature
   * information.
   */
  private static Elem[] createSignedInfo(Envelope envelope, Elem sig,
                                         SignatureGeneratorConfig sconfig,
                                         String pDs, WSSFactory fact,
                                         WSSConstants consts, SignatureContext context)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> createSignedInfo(");
      QName name = (envelope == null) ? null : envelope.qName;
      buf.append("Envelope envelope[").append(name).append("], ");
      name = (sig == null) ? null : sig.qName;
      buf.append("Elem parent[").append(name).append("], ");
      buf.append("SignatureGeneratorConfig config, ");
      buf.append("String pDs[").append(pDs).append("], ");
      buf.append("WSSFactory factory, WSSConstants consts, SignatureContext context)");
      Logger.log(4, clsName, buf.toString());
    }
    // Fixed layout relied on by createSignature: index 0 is ds:SignedInfo, 1 is
    // ds:CanonicalizationMethod, 2 is ds:SignatureMethod.
    Elem[] infoArray = new Elem[3];
    // Insert ds:SignedInfo element as the first elemement
    String dsURI = "http://www.w3.org/2000/09/xmldsig#";
    QName name = new QName(dsURI, WSSConstants.QNAME_SIGNED_INFO.getLocalPart(), pDs);
    infoArray[0] = new Elem(name, sig, null);
    // Index 0 puts SignedInfo before SignatureValue and any key info already added to the
    // signature, as XML Signature requires.
    sig.insertChildAt(infoArray[0], 0);
    // Create the canonicalization method element
    QName canMethName = new QName(dsURI, WSSConstants.QNAME_C14N_METHOD.getLocalPart(), pDs);
    infoArray[1] = new Elem(canMethName, infoArray[0], null);
    infoArray[0].addChild(infoArray[1]);
    // Add C14N algorithm to the canonicalization method element
    AlgorithmConfig can = sconfig.getCanonicalizationMethod();
    infoArray[1].addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, can.getAlgorithm()));
    // Now add the signature method
    QName signMethName = new QName(dsURI, WSSConstants.QNAME_SIG_METHOD.getLocalPart(), pDs);
    infoArray[2] = new Elem(signMethName, infoArray[0], null);
    infoArray[0].addChild(infoArray[2]);
    AlgorithmConfig sm = sconfig.getSignatureMethod();
    infoArray[2].addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, sm.getAlgorithm()));
    // Add the references now
    createReferences(envelope, infoArray[0], sconfig, pDs, fact, consts, context);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< createSignedInfo(Envelope, Elem, ");
      buf.append("SignatureGeneratorConfig, String, WSSFactory, WSSConstants, ");
      buf.append("SignatureContext) returns Elem[]");
      Logger.log(4, clsName, buf.toString());
    }
    return(infoArray);
  }

  /**
   * Creates a <code>ds:Reference</code> element for every message part
   * selected by the configured references.
   *
   * @param envelope The new SOAP envelope (including non-SOAP fields).
   *
   * @param sig The <code>ds:SignedInfo</code> element to hold the references.
   *
   * @param sconfig The configuration for this signature.
   *
   * @param pDs The signature element prefix.
   *
   * @param fact The factory retrieved from the current configuration
   * used to access the transform and digest algorithm handlers.
   *
   * @param consts The WS-Security constants in use.
   *
   * @param context The context for the current invocation.
   *
   * @exception WSSException A problem occurred processing the signature
   * information.
   */
  private static void createReferences(Envelope envelope,
                                       Elem sig,
                                       SignatureGeneratorConfig sconfig,
                                       String pDs,
                                       WSSFactory fact,
                                       WSSConstants consts,
                                       SignatureContext context)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf = new StringBuffer("> createReferences(");
      QName name = (envelope == null) ? null : envelope.qName;
      buf.append("Envelope envelope[").append(name).append("], ");
      name = (sig == null) ? null : sig.qName;
      buf.append("Elem parent[").append(name).append("], ");
      buf.append("SignatureGeneratorConfig config, ");
      buf.append("String pDs[").append(pDs).append("], ");
      buf.append("WSSFactory factory, WSSConstants consts, SignatureContext context)");
      Logger.log(4, clsName, buf.toString());
    }
    SigningReferenceConfig[] refs = sconfig.getReferences();
    // A null reference list yields a SignedInfo with no references; a null parts array inside a
    // reference is not guarded.
    if (refs != null) {
      int nbrRefs = refs.length;
      for (int i = 0; i < nbrRefs; i++) {
        SigningReferenceConfig sc = refs[i];
        ReferencePartConfig ref = sc.getReference();
        // The token generators are passed to the selector so it can resolve keywords that refer to
        // configured tokens.
        TokenGeneratorConfig[] tokens = sconfig.getMaster().getTokenGenerators();
        ReferencePartConfig.PartConfig[] parts = ref.getParts();
        int nbrParts = parts.length;
        for (int j = 0; j < nbrParts; j++) {
          ReferencePartConfig.PartConfig pc = parts[j];
          // Decide which ElementSelector we want
          Elem[] elems =
            getMessagePart(envelope, (byte)0x02, pc.getDialect(),
                           pc.getKeyword(), IntegralElementSelector.ALIAS, tokens, fact,
                           consts, context);
          int nbrElems = elems.length;
          if (Logger.isDebugLogged()) {
            String msg = "" + nbrElems + " parts found.";
            Logger.log(4, clsName, msg);
          }
          // Each selected element gets its own ds:Reference, so one part configuration matching
          // three elements adds three references in document order of the selector's result.
          for (int nE = 0; nE < nbrElems; nE++) {
            Elem el = elems[nE];
            String uri;
            // The whole envelope is referenced with an empty URI, meaning the entire document;
            // every other element is referenced by fragment, for example an id of
            // wss_signature_id-based value becomes "#<id>".
            if (envelope.equals(el)) {
              uri = "";
            } else {
              uri = "#" + addWsuId(el, consts);
            }
            createReference(sig, el, sconfig, sc, pc, uri, pDs, fact, consts, context);
          }
        }
      }
    }
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< createReferences(Envelope, Elem, ");
      buf.append("SignatureGeneratorConfig, String, WSSFactory, WSSConstants, ");
      buf.append("SignatureContext)");
      Logger.log(4, clsName, buf.toString());
    }
  }

  /**
   * Creates a <code>ds:Reference</code> element, including its transforms
   * and the digest of the referenced element.
   *
   * @param parent The <code>ds:SignedInfo</code> element to hold the reference.
   *
   * @param sig The element to be signed.
   *
   * @param sconfig The configuration for this signature.
   *
   * @param sc The signing reference configuration.
   *
   * @param pc The part configuration associated with the current
   * reference element.
   *
   * @param uri The value of the <code>URI</code> attribute of the reference.
   *
   * @param pDs The signature element prefix.
   *
   * @param fact The factory retrieved from the current configuration
   * used to access the transform and digest algorithm handlers.
   *
   * @param consts The WS-Security constants in use.
   *
   * @param context The context for the current invocation.
   *
   * @exception WSSException A problem occurred processing the signature
   * information.
   */
  private static void createReference(Elem parent, Elem sig,
                                      SignatureGeneratorConfig sconfig,
                                      SigningReferenceConfig sc,
                                      ReferencePartConfig.PartConfig pc,
                                      String uri, String pDs, WSSFactory fact,
                                      WSSConstants consts,
                                      SignatureContext context)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> createReferences(");
      QName name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("], ");
      name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("], ");
      buf.append("SignatureGeneratorConfig sconfig, ");
      buf.append("SigningReferenceConfig srconfig, ");
      buf.append("PartConfig pconfig, ");
      buf.append("String uri[").append(uri).append("], ");
      buf.append("String pDs[").append(pDs).append("], ");
      buf.append("WSSFactory factory, WSSConstants consts, SignatureContext context)");
      Logger.log(4, clsName, buf.toString());
    }
    // Create the <ds:Reference> element
    String dsURI = "http://www.w3.org/2000/09/xmldsig#";
    QName name = new QName(dsURI, WSSConstants.QNAME_DS_REFERENCE.getLocalPart(), pDs);
    Elem ref = new Elem(name, parent, null);
    parent.addChild(ref);
    ref.addAttribute(new Attribute(WSSConstants.ATTR_URI, uri));
    // Get the transforms for this sub element!
    QName transName = new QName(dsURI, WSSConstants.QNAME_TRANSFORMS.getLocalPart(), pDs);
    Elem transforms = new Elem(transName, ref, null);
    ref.addChild(transforms);
    // Log this for documentation
    if (Logger.isInfoLogged()) {
      String infoElString = "";
      try {
        infoElString = sig.toXMLString(false, true);
        StringBuffer buf =
          new StringBuffer("The element to be signed (uri=\"");
        buf.append(uri).append("\"): ").append(infoElString);
        String msg = buf.toString();
        Logger.log(3, clsName, msg);
      } catch (Exception ioe) {
        QName QName = (sig == null) ? null : sig.qName;
        String msg = Messages.getString("8215", new Object[] { QName, uri });
        Logger.log(3, clsName, msg);
      }
    }
    // Create the transforms
    AlgorithmConfig[] alist = sc.getTransforms();
    boolean cPWS = sc.referenceShouldBeCopied();
    int nbrTrans = alist.length;
    for (int t = 0; t < nbrTrans; t++) {
      QName transformName = new QName(dsURI, WSSConstants.QNAME_TRANSFORM.getLocalPart(), pDs);
      Elem transform = new Elem(transformName, transforms, null);
      transforms.addChild(transform);
      // get the appropriate transform
      AlgorithmConfig alg = alist[t];
      transform.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, alg.getAlgorithm()));
      // Now we need a transform handler to marshal the parameter
      TransformHandler handler = fact.getTransformHandler(alg.getAlgorithm());
      TransformHandlerContext tContext =
        new TransformHandlerContext(context, sconfig.getMaster(), alg.getProperties(),
                                    sig, false, (cPWS && (t == 0)));
      AlgorithmParameterSpec tParam =
        handler.marshalParameter(transform, tContext);
      // After the loop sig holds the fully transformed node, and that node, not the original
      // message element, is what gets digested.
      sig = handler.transform(tParam);
    }
    // Create the DigestMethod element
    QName digMethodName = new QName(dsURI, WSSConstants.QNAME_DIG_METHOD.getLocalPart(), pDs);
    Elem digest = new Elem(digMethodName, ref, null);
    ref.addChild(digest);
    // get an algorithm from the digest method config
    AlgorithmConfig alg = sc.getDigestMethod();
    digest.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, alg.getAlgorithm()));
    DigestHandler handler = fact.getDigestHandler(alg.getAlgorithm());
    DigestHandlerContext dContext = new DigestHandlerContext(context, alg.getProperties());
    AlgorithmParameterSpec dParam =
      handler.marshalParameter(digest, dContext);
    String sigString;
    byte[] input;
    try {
      // The digest covers the UTF-8 bytes of the transformed node's serialization; a failure here
      // aborts with an invalid-security error, unlike the info-only logging above.
      sigString = sig.toXMLString(false, true);
      input = sigString.getBytes("utf-8");
    } catch (Exception ex2) {
      QName QName = (sig == null) ? null : sig.qName;
      String msg = Messages.getString("8215", new Object[] { QName, uri });
      throw new WSSException(consts.ERROR_INVALID_SECURITY, msg, ex2);
    }
    // Debug Trace
    if (Logger.isInfoLogged()) {
      String msg = "The transformed element to be signed (uri=\"" +
                   uri + "\"): " + sigString;
      Logger.log(3, clsName, msg);
    }
    byte[] digested = handler.digest(dParam, input, 0, input.length);
    QName dvName = new QName(dsURI, WSSConstants.QNAME_DIG_VALUE.getLocalPart(), pDs);
    Elem digVal = new Elem(dvName, ref, null);
    ref.addChild(digVal);
    digVal.addChild(new Text(WSSUtils.encode_base64(digested), digVal));
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< createReference(Elem, Elem, ");
      buf.append("SignatureGeneratorConfig, PartConfig, String, String, WSSFactory, ");
      buf.append("WSSConstants, SignatureContext)");
      Logger.log(4, clsName, buf.toString());
    }
  }

  /**
   * Gets the message parts specified in the configuration given the mode,
   * dialect, keyword, ElementSelector alias, and the configured 
   * {@link ElementSelector ElementSelector}s provided.
   *
   * @param envelope The new SOAP envelope (including non-SOAP fields).
   *
   * @param mode The mode passed to the <code>ElementSelector</code>.
   *
   * @param dialect The dialect used by the <code>ElementSelector</code>.
   *
   * @param keyword The keyword interpreted by the element selector.
   * 
   * @param alias The alias of the <code>ElementSelector</code> used for
   * the predefined dialect.
   * 
   * @param tokens An array of configuration tokens.
   * 
   * @param fact The factory used to get the <code>ElementSelector</code>.
   *
   * @param consts The WS-Security constants in use.
   *
   * @param context The context for the current invocation.
   *
   * @return Elem[] The selected message parts.
   *
   * @exception WSSException The dialect is not supported or a problem
   * occurred selecting the elements.
   */
  public static Elem[] getMessagePart(Envelope envelope, byte mode, String dialect,
                                      String keyword, String alias, Configuration[] tokens,
                                      WSSFactory fact, WSSConstants consts,
                                      Context context)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> getMessagePart(");
      QName name = (envelope == null) ? null : envelope.qName;
      buf.append("Envelope envelope[").append(name).append("], ");
      buf.append("byte mode[").append(mode).append("], ");
      buf.append("String alias[").append(alias).append("], ");
      buf.append("String dialect[").append(dialect).append("], ");
      buf.append("String keyword[").append(keyword).append("], ");
      buf.append("Configuration[] tokens, WSSFactory factory, ");
      buf.append("WSSConstants consts, Context context)");
      Logger.log(4, clsName, buf.toString());
    }
    ElementSelector es = null;
    Elem[] elements;
    // Only the predefined and xpath-like dialects are accepted; for the predefined dialect the
    // caller's alias chooses the selector, while the xpath-like dialect always uses its own
    // selector. Any other dialect, including null, fails the check.
    if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(dialect))
      es = fact.getElementSelector(alias);

    else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(dialect))
      es = fact.getElementSelector(XPathLikeElementSelector.ALIAS);

    else {
      String msg = "";
      String name = clsName + ".getMessagePart()";
      Object[] inserts =
        new Object[] { dialect, name };
      msg = Messages.getString("8222", inserts);
      throw new WSSException(consts.ERROR_FAILED_CHECK, msg);
    }
    ElementSelectorContext eContext =
      new ElementSelectorContext(context, mode, keyword, null, tokens);
    elements = es.getElements(eContext);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< getMessagePart(Envelope, byte, ");
      buf.append("String, String, TokenGeneratorConfig[], WSSFactory, WSSConstants, ");
      buf.append("Context) returns Elem[]");
      Logger.log(4, clsName, buf.toString());
    }
    return(elements);
  }

  /**
   * Returns the id of a reference element, adding a new id attribute
   * (<code>wsu:Id</code>, or <code>Id</code> for signature and
   * encryption elements) if the element has none.
   *
   * @param el The element whose id is needed.
   *
   * @param consts The WS-Security constants in use.
   *
   * @return String The id of the element.
   */
  private static String addWsuId(Elem el, WSSConstants consts)
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> addWsuId(");
      QName name = (el == null) ? null : el.qName;
      buf.append("Elem elem[").append(name).append("], ");
      buf.append("WSSConstants consts)");
      Logger.log(4, clsName, buf.toString());
    }
    // An existing non-empty id is reused so elements already referenced elsewhere keep a stable
    // target; a new id is made only when none is present.
    String id = WSSUtils.getId(el, consts, false);
    if ((id == null) || (id.length() == 0)) {
      id = WSSUtils.makeUniqueId(BASE_ID);
      QName name = el.qName;
      // Signature and encryption elements get a plain Id attribute; every other element gets
      // wsu:Id.
      if (WSSConstants.QNAME_SIGNATURE.equals(name) ||
          WSSConstants.QNAME_SIGNED_INFO.equals(name) ||
          WSSConstants.QNAME_DS_REFERENCE.equals(name) ||
          WSSConstants.QNAME_SIG_VALUE.equals(name) ||
          WSSConstants.QNAME_KEY_INFO.equals(name) ||
          WSSConstants.QNAME_ENC_KEY.equals(name) ||
          WSSConstants.QNAME_ENC_DATA.equals(name))
        el.addAttribute(new Attribute(WSSConstants.ATTR_ID, id));

      else {
        String pUti = consts.URI_WSUTILITY;
        // The wsu namespace is declared with prefix "u" only when no prefix for it is already in
        // scope on the element.
        if (NamespaceResolver.getPrefix(pUti, el) == null)
          el.addNSDecl(new NSDecl("u", pUti));
        el.addAttribute(new Attribute(consts.ATTR_WSUID, id));
      }
    }
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< addWsuId(Elem, ");
      buf.append("WSSConstants) returns String[").append(id).append("]");
      Logger.log(4, clsName, buf.toString());
    }
    return(id);
  }

  /**
   * Invokes the key information component to get the signing key for the
   * signature.
   *
   * @param parent The element to hold the new signature.
   *
   * @param kConfig The configuration for the key information component.
   *
   * @param kiContext The context for the key information component.
   *
   * @return WSSKey The signing key.
   *
   * @exception WSSException The key information component could not be
   * instantiated or failed to get the key.
   */
  private static WSSKey invokeKIC(Elem parent, KeyInfoGeneratorConfig kConfig,
                                  KeyInfoContext kiContext)
  throws WSSException
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> invokeKIC(");
      QName name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("],");
      buf.append("KeyInfoGeneratorConfig config, KeyInfoContext context)");
      Logger.log(4, clsName, buf.toString());
    }
    KeyInfoGeneratorComponent kcomp = kConfig.getInstance();
    // A missing key info component instance is reported with the configured class name rather than
    // failing later on a null reference.
    if (kcomp == null) {
      String msg = "";
      String cname = clsName + ".invokeKIC";
      Object[] errParms =
        new Object[] { kConfig.getClassname(), cname };
      msg = Messages.getString("8513", errParms);
      throw new WSSException(msg);
    }
    WSSKey key = kcomp.getKey(parent, kiContext);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< invokeKIC(Elem, KeyInfoGeneratorConfig, ");
      buf.append("KeyInfoContext) returns WSSKey[");
      buf.append(key).append("])");
      Logger.log(4, clsName, buf.toString());
    }
    return(key);
  }

  /**
   * Inserts an element into the other elements in the enclosed SOAP
   * Header element. The insertion point follows the rules below:
   *
   * <OL>
   *   <LI>If <code>tokens</code> includes any <code>Elem</code> which is
   *       equals to a child of <code>parent</code>, the new element will
   *       be inserted immediately before the first matching element.</LI>
   *   <LI>If there are any children of <code>parent</code> that match
   *       the QNames of <code>wsse:EncryptedKey</code>,
   *       <code>xenc:ReferenceList</code>, or
   *       <code>ds:Signature</code>, then the new element will be inserted
   *       immediately before the first matching element.</LI>
   *   <LI>If the last named child of <code>parent</code> matches the QName
   *       of <code>wsu:Timestamp</code>, the new element will be inserted
   *       immediately before the <code>wsu:Timestamp</code>.</LI>
   *   <LI>Otherwise, the new element is added after all other elements in
   *       <code>parent</code>.</LI>
   * </OL>
   * 
   * <p>
   * If <code>parent</code> has no children, the new element is merely 
   * added.
   * 
   * @param parent The enclosing Element - should be the SOAP header element.
   * 
   * @param toInsert The element that needs to be inserted.
   * 
   * @param tokens The <code>Vector</code> of tokens already placed in the
   * header. This method uses this information to determine where to place
   * the new element.
   * 
   * @param consts The <code>WSSConstants</code> for the current level of
   * the WS-Security specification.
   */
  public static void insertElement(Elem parent, Elem toInsert,
                                   Vector tokens, WSSConstants consts)
  {
    boolean trcOn = Logger.isDebugLogged();
    if (trcOn) {
      StringBuffer buf =new StringBuffer("> insertElement(");
      QName name = (parent == null) ? null : parent.qName;
      buf.append("Elem parent[").append(name).append("],");
      name = (toInsert == null) ? null : toInsert.qName;
      buf.append("Elem elem[").append(name).append("],");
      buf.append("Vector tokens, WSSConstants consts)");
      Logger.log(4, clsName, buf.toString());
    }
    Elem tsEl = null;
    int nBeforeEnc = -1;
    int nCurrent = -1;
    int nchildren = parent.getNbrChildren();
    if (nchildren > 0) {
      int numTokens = (tokens == null) ? 0 : tokens.size();
      // Text or other nodes with a null qName are skipped, so nCurrent and tsEl track only the
      // last named child examined.
      for (int i = 0; i < nchildren; i++) {
        Elem child = parent.getChild(i);
        QName name = child.qName;
        if (name != null) {
          nCurrent = i;
          tsEl = child; // store for later
          // We look first for previously signed or encrypted data!
          boolean match = false; // no match yet
          for (int j = 0; j < numTokens; j++) {
            Object tkn = tokens.get(j);
            // A header child that equals one of the stand-alone tokens marks the insertion point,
            // keeping the signature before tokens already placed in the header.
            if ( child.equals(tkn) ) {
              match = true;
              break; // have match out of token loop
            }
          }
          if (match) {
            // match ... use this element
            nBeforeEnc = i;
            break; // out of children loop

          } else {
            // look for encryption data
            if ( WSSConstants.QNAME_ENC_KEY.equals(name) ||
                 WSSConstants.QNAME_REF_LIST.equals(name) ||
                 WSSConstants.QNAME_SIGNATURE.equals(name) ) {
              // We've reached firsts element other than a token
              nBeforeEnc = i;
              break; // out of this children loop

            }
          }

        } // have a non-null name, look at name now
      } // end of looping over children
    }
    // We've gone thru the children -- take action choosing position
    if (nBeforeEnc == -1 && nCurrent != -1) {
      QName tsEName = consts.QNAME_TIMESTAMP;
      if (tsEName.equals(tsEl.qName)) {
        // last element was timestamp -- insert before it
        nBeforeEnc = nCurrent;
      }
    }
    // No match and no trailing timestamp, including an empty parent, appends the signature as the
    // last child.
    if (nBeforeEnc == -1) // never set
      parent.addChild(toInsert);

    else
      parent.insertChildAt(toInsert, nBeforeEnc);
    if (trcOn) {
      StringBuffer buf =new StringBuffer("< insertElement(");
      buf.append("Elem , Elem, Vector. WSSConstants)");
      Logger.log(4, clsName, buf.toString());
    }
  }
}
