package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Request;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureRequest;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * IntegralElementSelector class implementation.<ul>
 * <li>As an <code>ElementSelector</code> plug-in, this class returns the
 * array of Elem objects selected by one of the predefined integral
 * keywords:
 * <ul>
 * <li>getting SOAP body</li>
 * <li>getting timestamp elements</li>
 * <li>getting security token(s)</li>
 * <li>getting the KeyInfo elements used for signing or encryption</li>
 * <li>getting WS-Addressing header elements</li>
 * </ul></li>
 * </ul>
 */
public class IntegralElementSelector implements ElementSelector {
	/** Class name for display */
	private static final String clsName =
	  IntegralElementSelector.class.getName();

	/**
	 * String alias (or global ID) representing this pluggable class.
	 */
	public static final String ALIAS = clsName;
   
   /**
    * Keyword ID representing the <code>body</code> element.
    */
   public static final int BODY = 0;
   /**
    * Keyword ID representing the <code>timestamp</code> element.
    */
   public static final int TIMESTAMP = 1;
   /**
    * Keyword ID representing the <code>securitytoken</code> element.
    */
	public static final int SECURITYTOKEN = 2;
   /**
    * Keyword ID representing the <code>dsigkey</code> element.
    */
	public static final int DSIGKEY = 3;
	/**
	 * Keyword ID representing the <code>enckey</code> element.
	 */
   public static final int ENCKEY = 4;
	public static final int WSAALL = 5;
   
	/**
	 * Each keyword sits at the index equal to its id constant; the debug messages in getElements
	 * read it by that id.
	 */
	public static final String[] KEYWORDS =
   	{ "body".intern()
		, "timestamp".intern()
      , "securitytoken".intern()
   	, "dsigkey".intern()
   	, "enckey".intern()
		, "wsaall".intern()
   	};
   
   /**
    * @see com.ibm.pvcws.wss.internal.ElementSelector#getAlias()
    */
   public String getAlias() { return ALIAS; }
   
   /**
    * @see com.ibm.pvcws.wss.internal.ElementSelector#getElements(ElementSelectorContext)
    */
   public Elem[] getElements(
     final ElementSelectorContext context) throws WSSException {
   	// The log text is built only when debug logging is on, so normal runs pay nothing for it.
   	if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getElements(");
			sbuf.append("ElementSelectorContext context)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      final Elem[] elements;
      
      // Initialization and validation
   	final WSSFactory factory = context.getFactory();
   	final WSSConstants consts = factory.getConstants();
		
		final Envelope soapEnvelope = context.getSOAPEnvelope();
		// Checked first because the timestamp, enckey and wsaall branches read this envelope.
		if (soapEnvelope == null) {
			final String xpath = clsName + ".getElements()";
			final String message = Messages.getString("8504", xpath);
			throw new WSSException(consts.ERROR_INVALID_SECURITY, message);
      }
		
		final byte processMode = context.getMode();
		final String domain = context.getKeyword();
		final Configuration[] configs = context.getTokenConfiguration();
		final ObjectPool pool = context.getObjectPool();
		
      if (Logger.isDebugLogged()) {
         StringBuffer sbuf = new StringBuffer();
         sbuf.append("Mode = \"");
         sbuf.append(processMode);
         sbuf.append("\".");
         Logger.log(
           4, clsName, sbuf.toString());

         sbuf = new StringBuffer();
         sbuf.append("Keyword = \"");
         sbuf.append(domain);
         sbuf.append("\".");
         Logger.log(
           4, clsName, sbuf.toString());
      }
      
      // Processing keyword for each supported keyword
   	if (domain == null) {
   		final String xpath = clsName + ".getElements()";
   		final String message = Messages.getString("8220", xpath);
   		throw new WSSException(consts.ERROR_INVALID_SECURITY, message);
   	}
      
      // Only the six ids above are handled; any other result falls to the default branch and
      // raises error 8221 naming the keyword.
      int keywordId = WSSUtils.isPredefinedIntegralKeywords(domain);
      switch (keywordId) {
         // Processing keyword "body"
         case BODY:
            if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[BODY]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }
            
            // Holds whatever the context returns, which may be null.
            elements = new Elem[1];
            elements[0] = context.getSOAPBody();
             
            break;
            
         // Processing keyword "securitytoken"
         case SECURITYTOKEN:
            if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[SECURITYTOKEN]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }

            // Mode 2 selects signing; every other mode value is handled as verification.
            if (processMode == 2) // Sign
               elements = getSignatureToken(configs, pool);
            else  // Verify
               elements = getVerificationToken(configs, pool);
            
            break;

         // Processing keyword "timestamp"
         case TIMESTAMP:
            if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[TIMESTAMP]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }

            if (processMode == 2) // Sign
               elements = getSignatureTimestamp(pool);
            else  // Verify
               elements = getVerificationTimestamp(soapEnvelope, factory, consts);
            
            break;

         // Processing keyword "dsigkey"
         case DSIGKEY:
            if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[DSIGKEY]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }

            elements = getSigningKeyInfo(context.getSecurityHeader(), consts);
            
            break;
            
         // Processing keyword "enckey"
         case ENCKEY:
            if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[ENCKEY]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }

            elements = getEncryptingKeyInfo(
              soapEnvelope, context.getSecurityHeader(), consts);
            
            break;
				
				// Processing keyword "wsaall"
				case WSAALL:
					if (Logger.isDebugLogged()) {
               StringBuffer sbuf = new StringBuffer();
               sbuf.append("Processing the keyword \"");
               sbuf.append(KEYWORDS[WSAALL]);
               sbuf.append("\"...");
               Logger.log(
                 4, clsName, sbuf.toString());
            }
				
					elements = getWSAElements(soapEnvelope, context.getSOAPHeader(), consts);
					
					break;
               
         // Unknown keyword
         default:
            final String xpath = clsName + ".getElements()";
            final String message = Messages.getString(
              "8221", new Object[] {domain , xpath});
            throw new WSSException(
                            consts.ERROR_INVALID_SECURITY, message);
            
      } // switch of keywordId

		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getElements(ElementSelectorContext) ");
			sbuf.append("returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      return elements;
   }
   
   /**
    * Method <code>getSignatureTimestamp</code> is the utility method to get
    * the timestamp elements of the signature requests in the given
    * <code>ObjectPool</code> for signing.
    */
   private static final Elem[] getSignatureTimestamp(final ObjectPool pool) {
	   if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getSignatureTimestamp(");
			sbuf.append("ObjectPool pool)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      Elem[] elements = emptyElems;
      
		int count = 0;
      
		Request[] requests = pool.getRequests();
		int reqSize = requests.length;
		if (reqSize > 0) {
			// Each request adds at most one element, so reqSize slots always suffice. The trimmed
			// copy drops the unused tail.
			Elem[] timestamp = new Elem[reqSize];
			
			for (int i = 0; i < reqSize; i++) {
				if (requests[i] instanceof SignatureRequest) {
					SignatureRequest sigRequest = (SignatureRequest) requests[i];
					if (sigRequest.isTimestamp()) {
						timestamp[count++] = sigRequest.getElement();
					}
				}
			}

			// If any timestamp is present
			if (count > 0) {
				elements = new Elem[count];
				System.arraycopy(timestamp, 0, elements, 0, count);
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getSignatureTimestamp(ObjectPool) ");
			sbuf.append("returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
		return elements;
   }
   
   /**
    * Method <code>getVerificationTimestamp</code> returns all the instances
    * of <code>timestamp</code> elements from the given SOAP envelope
    * for signature verification.
    */
   private static final Elem[] getVerificationTimestamp(
          final Envelope envelope
		 , final WSSFactory factory
		 , final WSSConstants consts) {
   	if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getVerificationTimestamp(");
			QName qName = (envelope == null) ? null : envelope.qName; 
			sbuf.append("Envelope envelope[").append(qName).append("], ");
			sbuf.append("WSSConstants consts)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}

		Elem[] elements = WSSUtils.getElementsByName(
			envelope, consts.QNAME_TIMESTAMP);
		if (elements == null) {
			// getElementsByName may return null; callers always get an array.
			elements = emptyElems;
		} else if (elements.length > 0) {
			
			// Unless the server type is WAS 6.0, the <Created> and <Expires>
			// children are returned instead of the timestamp elements.
			String serverType = factory.getServerType();
			// For any other server type, each timestamp is replaced by its Created and Expires
			// children. Example: three timestamps, one without Expires, give five elements. If no
			// timestamp has either child, the result is empty, not the timestamps themselves.
			if (! "WAS 6.0".equals(serverType)) {
			
				// Each timestamp adds at most two children, so twice the count always fits.
				Elem[] timeElements = new Elem[elements.length * 2];
				int count = 0;
				
				for (int i = 0, len = elements.length; i < len; i++) {
					// Check <Created> and <Expires> and add them to new array
					Elem element = 
						elements[i].getChild(consts.QNAME_CREATED);
					if (element != null) {
						timeElements[count++] = element; 
					}
					
					element = elements[i].getChild(consts.QNAME_EXPIRES);
					if (element != null) {
						timeElements[count++] = element; 
					}
				}
				
				// If any <Created> or <Expires> element is found, use the 
				// auxiliary array instead.
				if (count == 0) {
					elements = emptyElems;
				} else {
					elements = new Elem[count];
					System.arraycopy(timeElements, 0, elements, 0, count);
				}
				
			}
			// End !WAS6.0
		}
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getVerificationTimestamp(ObjectPool, ");
			sbuf.append("WSSConstants) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
		return elements;
   } 
   
	/**
	 * Method <code>getSignatureToken</code> is the utility method to get
	 * all the key/token references in the array of <code>Configuration</code>
	 * from the given <code>ObjectPool</code> for signing.
	 */
	private static final Elem[] getSignatureToken(
		  final Configuration[] configs, final ObjectPool pool) {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getSignatureToken(");
			sbuf.append("Configuration[] configs, ObjectPool pool)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      Elem[] elements = emptyElems;
		int count = 0;
      
		// Validate the parameter array of Configuration
		int configSize = configs.length;
		if (configSize > 0) {
			
			// Get all the tokens created during the core process.
			Token[] tokens = pool.getTokens();
			int tokenSize = tokens.length;
			Elem[] tokenElem = new Elem[configSize];

			// For each configuration, check to see if the object has already been
			// referenced from the WS-Security header.
			for (int i = 0; i < configSize; i++) {
			   // In sign mode the configurations are cast to generator configs; any other type
			   // throws ClassCastException.
			   TokenGeneratorConfig config = (TokenGeneratorConfig) configs[i];
				// Only stand-alone generators contribute, and only tokens that nothing in the
				// header references yet.
				if (config.isStandAlone()) {
					
					for (int j = 0; j < tokenSize; j++) {
						final Token token = tokens[j];
						if (config.equals(token.getUsedTokenGenerator())
							&& ! token.isReferenced()) {
         	
							/*
								Found a configuration that has not been referenced.
								Let's add the token element to the Elem array.
							*/
							tokenElem[count++] = token.getElement();
						}
					} // for each token
				} // if - config is stand-alone
			} // for each config
         
         if (count > 0) {
            elements = new Elem[count];
            System.arraycopy(tokenElem, 0, elements, 0, count);
         }
      } // if - configSize > 0
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getSignatureToken(Configuration[], ");
			sbuf.append("ObjectPool) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      return elements;
   }
   
	/**
	 * Method <code>getVerificationToken</code> is the utility method to get
	 * all the key/token references in the array of <code>Configuration</code>
	 * from the given <code>ObjectPool</code> for verification.
	 */
	private static final Elem[] getVerificationToken(
		  final Configuration[] configs, final ObjectPool pool) {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getVerificationToken(");
			sbuf.append("Configuration[] configs, ObjectPool pool)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      Elem[] elements = emptyElems;
		int count = 0;
      
		// Validate the parameter array of Configuration
		int configSize = configs.length;
		if (configSize > 0) {
			
			// Get all the tokens created during the core process.
			Token[] tokens = pool.getTokens();
			int tokenSize = tokens.length;
			Elem[] tokenElem = new Elem[configSize];

			// For each configuration, check to see if the object has already been
			// referenced from the WS-Security header.
			for (int i = 0; i < configSize; i++) {

				/*
				   Processing only configuration objects that are not used for
				   either verification or decryption.
				*/
				TokenConsumerConfig config = (TokenConsumerConfig) configs[i];
				// Configurations already used to verify or decrypt are skipped; only tokens that
				// are still unreferenced are returned.
				if (config.isUsedForVerification()
				    || config.isUsedForDecryption()) {
					continue;
				}
				
				for (int j = 0; j < tokenSize; j++) {
					final Token token = tokens[j];
					if (config.equals(token.getUsedTokenConsumer())
						&& ! token.isReferenced()) {
         	
						/*
							Found a configuration that has not been referenced.
							Let's add the token element to the Elem array.
						*/
						tokenElem = ensureCapacity(tokenElem, count);
						tokenElem[count++] = token.getElement();
					}
				} // for each token
         
         } // for each config
         
         if (count > 0) {
            elements = new Elem[count];
            System.arraycopy(tokenElem, 0, elements, 0, count);
         }
      } // if - configSize > 0
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getVerificationToken(Configuration[], ");
			sbuf.append("ObjectPool) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      return elements;
   }
   
   /**
    * Method <code>getSigningKeyInfo</code> returns the <code>KeyInfo</code>
	 * element(s) found under the <code>signature</code> element(s) in
	 * the <code>WS-Security</code> header.  In case the signature doesn't use
	 * the KeyInfo element, or no <code>signature</code> element exists in the
	 * header, an empty <tt>Elem[]</tt> is returned. 
	 */
	private static final Elem[] getSigningKeyInfo(
	  final Elem security, final WSSConstants consts) {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getSigningKeyInfo(");
			QName qName = (security == null) ? null : security.qName; 
			sbuf.append("Elem security[").append(qName).append("], ");
			sbuf.append("WSSConstants consts)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}

      Elem[] elements = emptyElems;
		
		// Go through all children elements of <Security>
		int siz = security.getNbrChildren(true);
      // Each direct child adds at most one KeyInfo, so the child count bounds count.
      Elem[] keyInfoElems = new Elem[siz];
      int count = 0;
      
		Enumeration childEnum = security.getChildren();
		while (childEnum.hasMoreElements()) {
			final Elem child = (Elem) childEnum.nextElement();
			final QName qName = child.qName;
			
			 // We're looking for the signature elements
			if (WSSConstants.QNAME_SIGNATURE.equals(qName)) {
            Elem keyInfo = child.getChild(WSSConstants.QNAME_KEY_INFO);
            if (keyInfo != null) {
               keyInfoElems[count++] = keyInfo;
            }
         }
		}
      if (count > 0) {
         elements = new Elem[count];
         for (int j = 0; j < count; j++) {
            elements[j] = keyInfoElems[j];
         }
      }
      
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getSigningKeyInfo(Elem, ");
			sbuf.append("WSSConstants) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
      
      return elements;
   }
   
	/**
	 * Method <code>getEncryptingKeyInfo</code> returns the <code>KeyInfo</code>
	 * element(s) found under the <code>EncryptedKey</code> element(s) in the
	 * <code>WS-Security</code> header and under the encrypted data elements
	 * referenced from its reference lists.
	 */
	private static final Elem[] getEncryptingKeyInfo(
		  final Elem envelope, final Elem security, final WSSConstants consts) {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getEncryptingKeyInfo(");
			QName qName = (envelope == null) ? null : envelope.qName; 
			sbuf.append("Elem envelope[").append(qName).append("], ");
			qName = (security == null) ? null : security.qName; 
			sbuf.append("Elem security[").append(qName).append("], ");
			sbuf.append("WSSConstants consts)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}

      Elem[] elements = emptyElems;

		// This starting size is only a guess; ensureCapacity grows the array before every store,
		// so any number of KeyInfo elements fits.
		Elem[] keyInfoElems = new Elem[100];
      int count = 0;
      
		Enumeration childEnum = security.getChildren();
		while (childEnum.hasMoreElements()) {
			final Elem item = (Elem) childEnum.nextElement();
			final QName qName = item.qName;
			
			// We're looking for encrypted keys
			if (WSSConstants.QNAME_ENC_KEY.equals(qName)) {
				
            Elem keyInfo = item.getChild(WSSConstants.QNAME_KEY_INFO);
            if (keyInfo != null) {
               keyInfoElems = ensureCapacity(keyInfoElems, count);
               keyInfoElems[count++] = keyInfo;
            }
			} // if - encrypted key
            
        // We're looking for reference list
        else if (WSSConstants.QNAME_REF_LIST.equals(qName)) {
            Enumeration childEnum2 = item.getChildren();
            while (childEnum2.hasMoreElements()) {
               final Elem referencedData = (Elem) childEnum2.nextElement();
               final QName referencedDataQName = referencedData.qName;
               
               // We're looking for references to the encrypted data anywhere
               // in the envelope.
               if (WSSConstants.QNAME_DATA_REF.equals(referencedDataQName)) {
		         	
				      Attribute attr =
                     referencedData.getAttribute(WSSConstants.ATTR_URI);
					   if (attr != null) {
							
							// Get the encrypted data element with the given Id
							String referencedId = attr.value.substring(1); // skip '#'
							Elem refEncData = WSSUtils.getElementById(
							  envelope, consts, referencedId);
							if (refEncData != null) {
		                 
		                  // Get the child KeyInfo from the enc. data
		                  Elem keyInfo =
                           refEncData.getChild(WSSConstants.QNAME_KEY_INFO);
		                  if (keyInfo != null) {
		                     keyInfoElems = ensureCapacity(keyInfoElems, count);
		                     keyInfoElems[count++] = keyInfo;
                       }
                     }
                  } // if - attribute URI found
               } // if - is reference to encryption
            } // while - all data reference items
			} // if <ref list>
		} // while <security> nested elements

      if (count > 0) {
         elements = new Elem[count];
         for (int j = 0; j < count; j++) {
            elements[j] = keyInfoElems[j];
         }
      }
      
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getEncryptingKeyInfo(Elem, Elem, ");
			sbuf.append("WSSConstants) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
		return elements;
   }
	
	
	/**
	 * Method <code>getWSAElements</code> returns the elements under
	 * the <code>Envelope/Header</code> with the WS-Addressing namespace
	 * and one of the predefined WS-Addressing local names.
	 */
	private static final Elem[] getWSAElements(
		  final Elem envelope, final Elem header, final WSSConstants consts) {
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getWSAElements(");
			QName qName = (envelope == null) ? null : envelope.qName; 
			sbuf.append("Elem envelope[").append(qName).append("], ");
			qName = (header == null) ? null : header.qName; 
			sbuf.append("Elem header[").append(qName).append("], ");
			sbuf.append("WSSConstants consts)");
			Logger.log(
			  4, clsName, sbuf.toString());
		}
		
		Elem[] wsaElems = emptyElems;	// Returned
		Elem[] elems = new Elem[100];
		int count = 0;

		String wsanamespace = "http://www.w3.org/2005/08/addressing";
		Enumeration childEnum = header.getChildren();
		while (childEnum.hasMoreElements()) {			
			final Elem item = (Elem) childEnum.nextElement();
			final QName qName = item.qName;
			
			String namespace = qName.getNamespaceURI();
			
			// We're looking for elements with WS-A namespace			
			if (wsanamespace.equals(namespace)) {
				String localPart = qName.getLocalPart();
				
				// The element will be returned only if its local name matches one
				// of the WS-A predefined elements.
				String[] locals = WSSConstants.LOCALNAMES_WS_ADDRESSING;
				int len = locals.length;
				for (int i = 0; i < len; i++) {
					if (locals[i].equals(localPart)) {
						elems = ensureCapacity(elems, count);
						elems[count++] = item;
						// Stops after the first match, so a name listed twice still adds the item
						// only once.
						break;
					}
				}
			}
		}
		
		if (count > 0) {
			wsaElems = new Elem[count];
			for (int i = 0; i < count; i++) {
				wsaElems[i] = elems[i];
			}
		}
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getWSAElements(Elem, Elem, ");
			sbuf.append("WSSConstants) returns Elem[]");
			Logger.log(
			  4, clsName, sbuf.toString());
		}

		return wsaElems;
	}

	/**
	 * Returns an array that can hold at least one more element after the
	 * first <code>count</code> entries, growing the given one if it is full.
	 */
	private static Elem[] ensureCapacity(final Elem[] elems, final int count) {
		if (count < elems.length) {
			return elems;
		}
		// The precondition is count <= elems.length. Example: length 100 and count 100 give 200
		// slots with the first 100 copied; length 0 and count 0 give one slot.
		Elem[] grown = new Elem[Math.max(elems.length * 2, count + 1)];
		System.arraycopy(elems, 0, grown, 0, count);
		return grown;
	}
}
