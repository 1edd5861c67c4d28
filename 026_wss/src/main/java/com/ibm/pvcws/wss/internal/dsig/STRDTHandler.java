/*
 * Implements the WS-Security STR-Transform for XML signatures, which replaces each
 * SecurityTokenReference inside a signed element with the token it points to and then
 * canonicalizes the result. marshalParameter writes the transform's parameter elements and builds
 * an STRDTParameterSpec. unmarshalParameter reads those parameters back from a received Transform
 * element into the same kind of spec. The TransformHandlerContext is shared state: both parameter
 * methods may swap its target for a copy, and transform reads that target back through the spec.
 * One of the two parameter methods must therefore run before transform. Tokens are looked up in
 * the object pool first, then in the SOAP envelope or through configured token consumers.
 */
package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.context.TransformHandlerContext;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * This class is responsible for marshalling, unmarshalling, and evaluating
 * an STR transform as described by the OASIS specification.
 */

final public class STRDTHandler implements TransformHandler //{{{
{
    static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

    // Class name constant
    private final static String clsName = STRDTHandler.class.getName();

    // The algorithm represented by this component.
    private final static String ALGORITHM =
       "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform";

    /*************************************************************************
     * Retrieve the algorithm represented by this class.
     ************************************************************************/
    public String getAlias()
    {
        // The alias is the full STR-Transform algorithm URI rather than a short name.
        return ALGORITHM;
    }


    /*************************************************************************
     * Marshal the transform parameters as children of the given element.
     *
     * @param elem The Element to which the TransformationParameters are added.
     * @param context The TransformHandlerContext of the operation.
     ************************************************************************/
    public AlgorithmParameterSpec marshalParameter(Elem elem, Context context)
       throws WSSException
    {
        // The entry trace is only assembled when debug logging is on, so the StringBuffer work
        // costs nothing otherwise.
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> marshalParameter(");
            QName qName = elem == null ? null : elem.qName;
            strbuf.append("Elem elem["). append(qName).append("], ");
            strbuf.append("Context context)");
		    Logger.log(4, clsName, strbuf.toString());
        }

        // The constants are read before the type check because the thrown exception takes its
        // error code from them.
        WSSConstants  constants = context.getFactory().getConstants();

        // Context should be a TransformHandlerContext
        if (!(context instanceof TransformHandlerContext)) {
            // A context of the wrong type is rejected with ERROR_INVALID_SECURITY; message 8047 is
            // filled with the actual and the expected class names.
            String errMsg = Messages.getString("8047",
               new Object[] { context.getClass().getName(),
                              TransformHandlerContext.class.getName() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, errMsg);
        }
       TransformHandlerContext transformContext =
          (TransformHandlerContext) context;


        // TransformationParameters
        String transformParameters = "TransformationParameters";
        // TransformationParameters goes in the WS-Security namespace, with its prefix resolved
        // against elem; the new element is created with a null declaration list, so it declares no
        // namespace itself.
        String          ns      = constants.URI_WSSECURITY;
        String          prefix  = NamespaceResolver.getPrefix(ns, elem);
        QName           qname   = new QName(ns, transformParameters, prefix);
        // The new elements form a chain: each becomes the parent of the next, giving
        // TransformationParameters, then CanonicalizationMethod, then InclusiveNamespaces, nested
        // under elem.
        Elem parentElem = elem;
        Elem currElem = new Elem( qname, parentElem, null );
        parentElem.addChild(currElem);
        parentElem =  currElem;

        // CanonicalizationMethod
        String canonicalizationMethod = "CanonicalizationMethod";
        ns      = "http://www.w3.org/2000/09/xmldsig#";
        prefix  = NamespaceResolver.getPrefix( ns, elem );
        qname   = new QName( ns, canonicalizationMethod, prefix );
        currElem = new Elem( qname, parentElem, null );
        // The Algorithm is fixed to the exclusive canonicalization URI, which is the only value
        // unmarshalParameter accepts.
        currElem.addAttribute( new Attribute( WSSConstants.ATTR_ALGORITHM,
           "http://www.w3.org/2001/10/xml-exc-c14n#" ) );
        parentElem.addChild(currElem);
        parentElem =  currElem;

        // InclusiveNamespaces
        String inclusiveNamespaces = "InclusiveNamespaces";
        ns      = "http://www.w3.org/2001/10/xml-exc-c14n#";
        prefix  = NamespaceResolver.getPrefix( ns, elem );
        // Unlike its two ancestors, InclusiveNamespaces gets a fresh prefix derived from "c" and
        // declares that prefix on itself through the NSDecl vector.
        String newPrefix = WSSUtils.getNewPrefix( elem, "c", ns );
        Vector v = new Vector();
        v.addElement( new NSDecl( newPrefix, ns ) );
        qname   = new QName( ns, inclusiveNamespaces, newPrefix );
        currElem = new Elem( qname, parentElem, v );
        parentElem.addChild(currElem);
        parentElem =  currElem;


        // PrefixList
        Elem target = transformContext.getTarget();

        // When the context asks for a copy, the target is replaced by a copy that keeps its
        // ancestors. This happens before the prefix list is computed, and the copy is stored back
        // so that transform later modifies the copy and not the message tree.
        if (transformContext.elementShouldBeCopied()) {
            target = WSSUtils.copyElementTreeWithAncestors(target);
            transformContext.setTarget(target);
        }

        // The PrefixList is derived from the target itself; the same string goes into the
        // attribute and into the spec, so transform keeps exactly the prefixes that the signature
        // advertises.
        String plist = ExcC14nHandler.createIncNS( target );
        parentElem.addAttribute( new Attribute( WSSConstants.ATTR_PREFIX_LIST,
                                          plist ) );

        // The spec carries the context, and transform recovers the context, and through it the
        // target, only from here.
        STRDTParameterSpec paramSpec =
           new STRDTParameterSpec( plist, transformContext );


        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer(
               "< marshalParameter(Elem, Context) ");
            strbuf.append("returns AlgorithmParameterSpec[").append(paramSpec);
            strbuf.append("]");
            Logger.log(4, clsName, strbuf.toString());
        }

        return paramSpec;

    } // }}}


    /*************************************************************************
     * Unmarshal the transform parameters from the given element.
     *
     * @param elem The Element containing the TransformParameter information.
     * @param context The TransformHandlerContext of the operation.
     ************************************************************************/
    public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context context)
       throws WSSException
    {
        // The entry trace only runs when debug logging is on; elem may be null here and is traced
        // as a null QName.
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> unmarshalParameter(");
            QName qName = elem == null ? null : elem.qName;
            strbuf.append("Elem elem["). append(qName).append("], ");
            strbuf.append("Context context)");
		    Logger.log(4, clsName, strbuf.toString());
        }

        // As in marshalParameter, the constants are needed first for the error code of a context
        // type mismatch.
        WSSConstants  constants = context.getFactory().getConstants();

        // Context should be a TransformHandlerContext
        if (!(context instanceof TransformHandlerContext)) {
            String errMsg = Messages.getString("8047",
               new Object[] { context.getClass().getName(),
                              TransformHandlerContext.class.getName() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, errMsg);
        }
        TransformHandlerContext transformContext =
           (TransformHandlerContext) context;
        // paramSpec is assigned on every branch of the nested lookup below, or the method throws
        // before reaching the end.
        STRDTParameterSpec paramSpec = null;


        // When elem is null, create a default ParameterSpec with no
        // canonicalization parameters.
        if (elem == null) {
            // No Transform element means no parameters, so the spec is built from a null prefix
            // list.
            paramSpec = new STRDTParameterSpec( null, transformContext );
        } else {

            // Retrieve inclusive namespaces from TransformParameters
            elem = elem.getChild( constants.QNAME_TRANSFORM_PARAM );
            // Each level narrows elem to one child. A missing TransformationParameters,
            // CanonicalizationMethod or InclusiveNamespaces falls back to a null prefix list
            // instead of failing.
            if ( elem == null ) {
                paramSpec = new STRDTParameterSpec( null, transformContext );
            } else {
                // Retrieve CanonicalizationMethod
                elem = elem.getChild( WSSConstants.QNAME_C14N_METHOD );
                if ( elem == null ) {
                    paramSpec = new STRDTParameterSpec(null, transformContext);
                } else {

                    // Validate Algorithm
                    Attribute attr =
                        elem.getAttribute( WSSConstants.ATTR_ALGORITHM );
                    // A CanonicalizationMethod that is present but has no Algorithm attribute
                    // fails with ERROR_FAILED_CHECK and message 8000.
                    if (attr == null) {
                        String errMsg = Messages.getString("8000",
                           new Object[] { elem.qName,
                                          WSSConstants.ATTR_ALGORITHM,
                                          clsName+".unmarshalParameter()" });
                        throw new WSSException( constants.ERROR_FAILED_CHECK,
                                                errMsg );
                    }
                    // Only the exclusive canonicalization URI is accepted, compared as an exact
                    // string; any other value fails with message 8210 and carries that value.
                    if ( !attr.value.equals(
                          "http://www.w3.org/2001/10/xml-exc-c14n#" ) ) {
                        String errMsg = Messages.getString( "8210",
                           attr.value );
                        throw new WSSException(constants.ERROR_FAILED_CHECK,
                                               errMsg);
                    }

                    // InclusiveNamespaces
                    elem = elem.getChild(WSSConstants.QNAME_INCLUSIVENS);
                    if ( elem == null ) {
                        paramSpec = new STRDTParameterSpec(null, transformContext);
                    } else {
                        attr = elem.getAttribute(WSSConstants.ATTR_PREFIX_LIST);
                        // An InclusiveNamespaces element without PrefixList fails with
                        // ERROR_INVALID_SECURITY, unlike the Algorithm checks above, which use
                        // ERROR_FAILED_CHECK.
                        if (attr == null) {
                            String errMsg = Messages.getString("8000",
                               new Object[] { elem.qName,
                                              WSSConstants.ATTR_PREFIX_LIST,
                                              clsName+".unmarshalParameter()" });
                            throw new WSSException( constants.ERROR_INVALID_SECURITY,
                                                    errMsg );
                        }


                        // The attribute value is trimmed before the spec splits it into the prefix
                        // array.
                        String prefix_list = WSSUtils.trim( attr.value );
                        paramSpec = new STRDTParameterSpec(prefix_list, transformContext );
                    }
                }
            }
        }


        // Copy the target if the transformation should work on a copy.
        Elem target = transformContext.getTarget();
        // The copy is made after parsing, as in marshalParameter, so that transform modifies the
        // copy. Here the prefix list comes from the received message, not from the target.
        if (transformContext.elementShouldBeCopied()) {
            transformContext.setTarget(WSSUtils.copyElementTreeWithAncestors
               (target) );
        }


        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer(
               "< unmarshalParameter(Elem, Context) ");
            strbuf.append("returns AlgorithmParameterSpec[").append(paramSpec);
            strbuf.append("]");
            Logger.log(4, clsName, strbuf.toString());
        }

        return paramSpec;

    } // }}}


    /*************************************************************************
     * Transform method for STR transform.
     *
     * @param  spec The parameter specification.
     * @return The transformed target element.
     ************************************************************************/
    public Elem transform( AlgorithmParameterSpec spec )
       throws WSSException
    {
        // Trace info
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> transform(");
            strbuf.append("AlgorithmParameterSpec spec[").append(spec);
            strbuf.append("])");
		    Logger.log(4, clsName, strbuf.toString());
        }

        // The spec must be an STRDTParameterSpec because the context travels inside it; this
        // exception is thrown without an error code.
        if (!(spec instanceof STRDTParameterSpec)) {
            String errMsg = Messages.getString("8047",
               new Object[] { spec.getClass().getName(),
                              STRDTParameterSpec.class.getName() });
            throw new WSSException(errMsg);
        }

        // Get context information
        STRDTParameterSpec   paramSpec = (STRDTParameterSpec) spec;
        // The context comes from the spec, so transform sees whatever target the earlier parameter
        // call left in the context, including a copy.
        Context              context = paramSpec.getContext();
        WSSConstants         constants     = context.getFactory().getConstants();

        // Context should be a TransformHandlerContext
        if (!(context instanceof TransformHandlerContext)) {
            String errMsg = Messages.getString("8047",
               new Object[] { context.getClass().getName(),
                              TransformHandlerContext.class.getName() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, errMsg);
        }
       TransformHandlerContext transformContext =
          (TransformHandlerContext) context;

        // Get the target
        Elem target = transformContext.getTarget();

        // Replace all STRs with corresponding tokens
        Elem[] secTokenRefs =
          WSSUtils.getElementsByName( target,
                                      constants.QNAME_SEC_TOKEN_REF );

        // When no SecurityTokenReference is found, only the canonicalization steps below are
        // applied to the target.
        if (secTokenRefs != null) {
            for (int s=0; s<secTokenRefs.length; s++) {
                Elem secTokenRef = secTokenRefs[s];
                // The children of each reference are tried in order, and children with a null
                // qName are skipped. The first child that yields a token causes the replacement,
                // and the break below stops further children of that reference from being looked
                // at.
                int  nbrChildren = secTokenRef.getNbrChildren();
                for (int c=0; c<nbrChildren; c++) {
                    Elem tokenRef = secTokenRef.getChild( c );
                    QName tokenName = tokenRef.qName;
                    if (tokenName != null) {
                        // The parent is taken before any replacement, because it is the node in
                        // which the reference is swapped for the token.
                        Elem parent = secTokenRef.parent;
                        Elem wssElem = null;

                        // If it is wsse:Reference, then copy the referenced
                        // token.
                        if (constants.QNAME_WSS_REFERENCE.equals( tokenName ) ) {
                            // A wsse:Reference without a URI attribute fails with
                            // ERROR_FAILED_CHECK and message 8000.
                            Attribute attr = tokenRef.getAttribute(
                                WSSConstants.ATTR_URI );
                            if (attr == null) {
                               String errMsg = Messages.getString("8000",
                                  new Object[] { tokenName.getLocalPart(),
                                                 WSSConstants.ATTR_URI,
                                                 clsName+".transform()" });
                               throw new WSSException(
                                  constants.ERROR_FAILED_CHECK, errMsg );
                            }
                            String uri = attr.value;

                            // The URI must be a fragment URI
                            if (uri.length() < 2 || uri.charAt(0) != '#') {
                               // The URI must be a local fragment with at least one character
                               // after the '#'. "#" or "tok1" fails with message 8044, while
                               // "#tok1" passes.
                               String errMsg = Messages.getString("8044",
                                  new Object[] { uri,
                                                 clsName + ".transform()" });
                               throw new WSSException(
                                  constants.ERROR_FAILED_CHECK, errMsg );
                            }
                           if (Logger.isDebugLogged()) {
                              StringBuffer strbuf = new StringBuffer(
                                 "Processing URI [");
                              strbuf.append(uri).append("]...");
                              Logger.log(4, clsName,
                                         strbuf.toString());
                           }
                           // The '#' is stripped, so "#tok1" becomes the id "tok1" for both the
                           // pool lookup and the envelope lookup.
                           uri = uri.substring( 1 );

                            // Try to retrieve token from ObjectPool first.
                            // If it is not found, retrieve it from the SOAP
                            // Envelope.
                          Elem tokenElem = getTokenFromObjectPool(uri,
                             transformContext);
                            // When the object pool holds no token under this id, the SOAP envelope
                            // is searched for an element with that id.
                            if ( tokenElem == null ) {
                              tokenElem = getTokenFromMessage(uri,
                                 constants, transformContext);
                            }
                            // The referenced token is copied, so the reference is replaced by a
                            // duplicate while the original token stays where it was.
                            wssElem = WSSUtils.copyElementTree( tokenElem );

                         // If it is wsse:KeyIdentifier, retrieve the token.
                        } else if (constants.QNAME_KEY_IDENTIFIER.
                           equals( tokenName )) {
                            // The key identifier's value is the trimmed text content of the
                            // KeyIdentifier element.
                            String tokenValue =
                               WSSUtils.trim( WSSUtils.getTextValue(tokenRef));
                           if (Logger.isDebugLogged()) {
                              StringBuffer strbuf = new StringBuffer(
                                 "Processing key identifier [");
                              strbuf.append(tokenValue).append("]...");
                              Logger.log(4, clsName,
                                         strbuf.toString());
                           }
                            // The object pool is tried first, keyed by the identifier value
                            // itself; the configured token consumers are used only when it has
                            // nothing.
                            wssElem =
                               getTokenFromObjectPool(tokenValue,
                               transformContext);
                            if (wssElem == null) {
                               // This flag, set by comparing the factory's server type with a
                               // fixed string, only changes how getValueType reads the ValueType
                               // of the reference.
                               boolean wasJUN04 = ("WAS 6.0" == transformContext.getFactory().getServerType());
                               // The configuration lookup may throw, which aborts the whole
                               // transform; when no key info consumers are configured it returns
                               // null and the reference is left in place.
                               wssElem = getTokenFromConfig(
                                  target,
                                  tokenValue,
                                  WSSUtils.getValueType(tokenRef, wasJUN04,
                                                        constants),
                                  WSSUtils.getEncodingType(tokenRef, false,
                                                           constants),
                                  constants, transformContext);
                            }

                        // If it is wsu:Embedded, then use its first named
                        // child as the token.
                        } else if (constants.QNAME_EMBEDDED.equals( tokenName )) {
                            // For wsu:Embedded, the first child with a non-null qName is used as
                            // the token as it is, without the copy made in the Reference case. An
                            // Embedded element with no such child leaves wssElem null, so the next
                            // child of the reference is tried.
                            for (int t=0; t<tokenRef.getNbrChildren(); t++) {
                                Elem embedded = tokenRef.getChild( t );
                                if (embedded.qName != null) {
                                    wssElem = embedded;
                                    break;
                                }
                            }
                        }

                        // If the wssElem is found, replace the STR with it
                        if (wssElem != null) {
                           // The reference's index is found by identity so that the token takes
                           // the same place among its siblings. For example, a reference that is
                           // the third child (pos 2) is removed and the token is inserted at index
                           // 2.
                           int pos = 0;
                           while (pos < parent.getNbrChildren()
                                  && parent.getChild(pos) != secTokenRef) {
                              pos++;
                           }
                           parent.delChild(secTokenRef);
                           parent.insertChildAt(wssElem, pos);
                            // If the target was itself the reference, the token becomes the new
                            // target and is stored in the context, so canonicalization and the
                            // returned value use the token.
                            if (target == secTokenRef) {
                              target = wssElem;
                              transformContext.setTarget(target);
                            }
                            // Only one replacement is made per reference; its remaining children
                            // are not examined.
                            break;
                        }
                    }
                }
            }
        }

        //
        // Apply exclusive cannonicalization

        // Get prefix list from ParameterSpec
        String[] prefix_list = paramSpec.getPrefixList();

        // Remove unused namespaces, given all inherited namespaces
        ExcC14nHandler.removeUnusedNS( target,
           ExcC14nHandler.collectInheritedNS( target ), prefix_list );

        // Re-declare namespaces visibly
        ExcC14nHandler.redeclareNS( target, prefix_list );

        // Order attributes lexicographically
        ExcC14nHandler.orderAttributes( target );


        // Trace info
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< transform(");
            QName qName = target == null ? null : target.qName;
            strbuf.append("AlgorithmParameterSpec, Elem) ");
            strbuf.append("returns Elem[").append(qName).append("]");
		    Logger.log(4, clsName, strbuf.toString());
        }

        // The returned element may differ from the target that was in the context on entry when
        // that target was itself a reference.
        return target;

    } // }}}


    /*************************************************************************
     * Retrieve Elem from the token ObjectPool.
     *
     * @param id       The key identifier.
     * @param context  The TransformHandlerContext.
     * @return Element representation of the token. Null is returned if the
     *         token could not be found in the ObjectPool.
     ************************************************************************/
    private static Elem getTokenFromObjectPool(String id, TransformHandlerContext context)
    {
        // The pool returns a Token object and its element is unwrapped; when no token is held
        // under the id, the result is null.
        Elem token = null;
        Token t = context.getObjectPool().getToken( id );
        if (t != null) {
            token = t.getElement();
        }

        return token;

    } // }}}


    /*************************************************************************
     * Retrieve Elem from the SOAP message.
     *
     * @param id         The key identifier.
     * @param constants  The WSSConstants
     * @param context  The TransformHandlerContext.
     * @return Element representation of the token. Null is returned if the
     *         token could not be found in the SOAP message.
     ************************************************************************/
    private static Elem getTokenFromMessage(String id, WSSConstants constants, TransformHandlerContext context)
    {
        // The whole SOAP envelope is searched through WSSUtils.getElementById, using the constants
        // for the id attribute lookup.
        Elem wssElem = WSSUtils.getElementById( context.getSOAPEnvelope(), constants, id );

        return wssElem;

    } // }}}


    /*************************************************************************
     * Retrieve the token from Key Loading configuration.
     *
     * @param target     The element set as the key info element.
     * @param id         The key identifier.
     * @param valueTypes  The QName of the ValueType.
     * @param encodingType The QName of the EncodingType.
     * @param constants  The WSSContants
     * @param context    The TransformHandlerContext.
     ************************************************************************/
    private static Elem getTokenFromConfig(Elem target, String id, QName valueTypes,
                                           QName encodingType, WSSConstants constants,
                                           TransformHandlerContext context)
       throws WSSException
    {
       // result holds the token element, error keeps the most recent exception, and
       // loadedSuccessfully records whether any consumer completed.
       Elem result = null;
       Exception error = null;
       boolean loadedSuccessfully = false;
       WSSConsumerConfig config =
           (WSSConsumerConfig) context.getConfiguration();
       KeyInfoConsumerConfig[] kiConfigs = config.getKeyInfoConsumers();
       // A null consumer array returns null at once. An empty array instead runs the loop zero
       // times and ends in the 8408 exception below.
       if (kiConfigs != null) {
           // The consumers are tried in configuration order. An exception moves on to the next
           // consumer and replaces any earlier stored error, so only the last failure is kept.
           for (int i=0, k=kiConfigs.length; i<k; i++) {
               try {
                   KeyInfoConsumerConfig kiConfig = kiConfigs[i];
                   KeyLocator keyLocator = kiConfig.getKeyLocator();
                   TokenConsumerConfig tokenConfig = kiConfig.getTokenConsumer();
                   // usage is 3 only when the token consumer is used for verification and not for
                   // decryption; otherwise it is 1.
                   byte usage = 1;
                   if (tokenConfig.isUsedForDecryption()) {
                       usage = 1;
                   } else if (tokenConfig.isUsedForVerification()) {
                       usage = 3;
                   }

                   KeyLocatorContext keyLocCtx =
                         new KeyLocatorContext(
                                               context,
                                               0,
                                               usage,
                                               id,
                                               null,
                                               encodingType,
                                               valueTypes,
                                               tokenConfig);
                   if (tokenConfig != null) {

                       TokenConsumerComponent tc = tokenConfig.getInstance();

                       TokenContext tokenContext = new TokenContext(
                               context,
                               tokenConfig,
                               keyLocator,
                               keyLocCtx,
                                                                    id,
                               0,
                               null
                               );

                       // The transform target is handed to the token consumer as the key info
                       // element before the consumer is invoked.
                       tokenContext.setKeyInfoElement(target);
                       // The consumer is invoked with a null first argument, and its token is then
                       // read from the object pool under the pair of token configuration and id.
                       tc.invoke(null, tokenContext);

                       // retrieve result element from the ObjectPool

                       Token tok = context.getObjectPool().getToken(tokenConfig, id);
                       result = tok.getElement();
                   }
                   // The first consumer that gets through without an exception ends the search,
                   // even when the element it returned is null.
                   loadedSuccessfully = true;
                   break;
               } catch(Exception e) {
                   error = e;
               }
           }
       } else {
           return result;
       }

       // When every consumer failed, the last WSSException is rethrown unchanged. Any other
       // exception, or having no error at all, becomes ERROR_INVALID_SECURITY_TOKEN with message
       // 8408.
       if ( ! loadedSuccessfully ){
           if (error instanceof WSSException) {
               throw (WSSException) error;
           } else {
               String errMsg = Messages.getString("8408");
               throw new WSSException(constants.ERROR_INVALID_SECURITY_TOKEN, errMsg );
           }
       }
       return result;

    } // }}}

} // }}}
