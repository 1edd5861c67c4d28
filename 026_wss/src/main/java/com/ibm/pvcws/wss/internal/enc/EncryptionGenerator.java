/*
 * Builds XML Encryption output for a SOAP message and places it in the given parent element. If a
 * key encryption algorithm is configured, invoke builds an EncryptedKey that carries a freshly
 * generated data key, encrypted, plus a nested ReferenceList. Otherwise it builds a bare
 * ReferenceList, and each part is encrypted with a key taken from its own key-info component. In
 * both cases createReferenceList selects the configured parts, and createEncryptedData replaces
 * each one in the envelope with an EncryptedData element whose "#Id" goes into a DataReference.
 * The satokens vector is shared throughout: an entry that gets encrypted is swapped for its
 * EncryptedData, so later insertion sees the new element.
 */
package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.EncryptionGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.EncryptionContext;
import com.ibm.pvcws.wss.internal.context.EncryptionHandlerContext;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureGenerator;
import com.ibm.pvcws.wss.internal.util.ConfidentialElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 *   Generates XML encryption elements for the configured message parts.
 *
 *   If a key encryption method is configured, an xenc:EncryptedKey holding
 *   the encrypted data key and an xenc:ReferenceList is built; otherwise
 *   only an xenc:ReferenceList is built. Each referenced part is replaced
 *   by an xenc:EncryptedData element, and the result is inserted into the
 *   given parent element.
 */
public class EncryptionGenerator implements WSSGeneratorComponent {
    
   	/**
   	 * Fully qualified class name, used as the log source, as ALIAS and inside error messages.
   	 */
   	private final static String clsName = EncryptionGenerator.class.getName(); 
   	public final static String ALIAS = clsName;
   	/**
   	 * Prefix handed to WSSUtils.makeUniqueId when an EncryptedData element has no Id yet.
   	 */
   	private final static String BASE_ID = "wss_encryption_id";
    /**
     * Returns the class name, so the component is looked up under its own class name.
     */
    public String getAlias() {
        return ALIAS;
    }
    
	/**
	 * The entry point. Debug tracing is written at level 4 when debug logging is on, here and in
	 * every other method.
	 */
	public void invoke(Elem parent, Context context) throws WSSException{
	    if (Logger.isDebugLogged()) {
	        StringBuffer m1 = new StringBuffer("> invoke(");
	        QName p1 = (parent == null) ? null : parent.qName;
	        m1.append("Elem parent[").append(p1).append("], ");
	        m1.append("Context context)");
	        Logger.log(4, clsName, m1.toString());
	    }
	    
	    // A parent is required because every generated element hangs below it. A null parent fails
	    // with message 8530 before the context is touched.
	    if (parent == null) {
	        String msg = Messages.getString("8530", 
	                                        clsName + ".invoke()");
	        throw new WSSException(msg);
	    }
	    
		//prepare
	    EncryptionContext econ = (EncryptionContext)context;
	    // The context must be an EncryptionContext. It supplies the factory, the envelope, the
	    // stand-alone token vector and the configuration used below.
	    WSSFactory wf = econ.getFactory();
		WSSConstants consts = wf.getConstants();
		Envelope envelope = econ.getSOAPEnvelope();
		// These stand-alone tokens are passed down and changed in place by createEncryptedData.
		// The same vector is also used by SignatureGenerator.insertElement to position the result.
		Vector satokens = econ.getStandAloneTokens();
	    EncryptionGeneratorConfig config = 
			(EncryptionGeneratorConfig)econ.getConfiguration();
	    
		if (Logger.isDebugLogged()) {
		    String m2 = "The configuraion: " + config;
	        Logger.log(4, clsName, m2);        
	    }
	    
	    //key encryption is used only when a key encryption algorithm is set
	    String keyencmeth = null;
	    if (config.getKeyEncryptionMethod() != null) {
	        keyencmeth = config.getKeyEncryptionMethod().getAlgorithm();
	    }
	    // Key encryption is chosen only for a non-null, non-empty algorithm. A configured method
	    // with an empty algorithm string falls back to the ReferenceList-only path.
	    boolean keyenc = ((keyencmeth != null) && (keyencmeth.length() > 0));
	    
		//generate enc element
		Elem enc = null;
		// Both builders return their element detached from parent.
		// SignatureGenerator.insertElement then places it within parent, taking satokens into
		// account.
		if (keyenc) {
    		enc = createEncryptedKey(envelope, parent, config, satokens, 
    		        wf, consts, econ);
		}else{
			enc = createReferenceList(envelope, parent, config, satokens, 
							null, null, wf, consts, econ);
		}
		
		//insert enc into parent
		SignatureGenerator.insertElement(parent, enc, satokens, consts);
	    if (Logger.isDebugLogged()) {
	        StringBuffer m3 = new StringBuffer("< invoke(Elem, Context)");
	        Logger.log(4, clsName, m3.toString());
	    }
	}
	
	/**
	 * Builds EncryptionMethod, then hands off to the key-info component, then builds CipherData
	 * and ReferenceList, in that child order. The data key generated here is the one used for
	 * every referenced part.
	 */
	private static Elem createEncryptedKey(Envelope envelope, Elem parent, 
					EncryptionGeneratorConfig config, Vector satokens, 
					WSSFactory wf, WSSConstants consts, 
					EncryptionContext context) throws WSSException {

		if (Logger.isDebugLogged()) {
		    StringBuffer m1 = new StringBuffer("> createEncryptedKey(");
		    QName p1 = (envelope == null) ? null : envelope.qName;
		    m1.append("Envelope envelope[").append(p1).append("], ");
		    QName p2 = (parent == null) ? null : parent.qName;
	        m1.append("Elem parent[").append(p2).append("], ");
		    m1.append("EncryptionGeneratorConfig config, Vector satokens, ");
		    m1.append("WSSFactory factory, WSSConstants consts, ");
		    m1.append("EncryptionContext context)");
	        Logger.log(4, clsName, m1.toString());
	    }

		//ensure ns decl
		Vector nsdecls = null;
		// The XML Encryption namespace. Its prefix is reused if parent already has one in scope;
		// otherwise a new "e"-based prefix is declared on EncryptedKey itself.
		String xenc_uri = "http://www.w3.org/2001/04/xmlenc#";
		String pEnc = NamespaceResolver.getPrefix(xenc_uri, parent);
		if (pEnc == null) {
			pEnc = WSSUtils.getNewPrefix(parent, "e", xenc_uri);
			nsdecls = new Vector();
			nsdecls.addElement(new NSDecl(pEnc, xenc_uri));
		}
				
		//EncryptedKey
		QName qNAME_ENC_KEY = new QName(xenc_uri, 
								WSSConstants.QNAME_ENC_KEY.getLocalPart(), 
								pEnc);
		// EncKey is attached to parent while its subtree is built and detached again before
		// returning.
		Elem EncKey = new Elem(qNAME_ENC_KEY, parent, nsdecls);
		parent.addChild(EncKey);
		
		//-- EncryptionMethod
		QName qNAME_ENC_METHOD = new QName(xenc_uri, 
								WSSConstants.QNAME_ENC_METHOD.getLocalPart(), 
								pEnc);
		Elem encmeth = new Elem(qNAME_ENC_METHOD, EncKey, null);
		EncKey.addChild(encmeth);
        // Not null here, because invoke takes this path only after checking
        // getKeyEncryptionMethod.
        AlgorithmConfig keyencmeth = config.getKeyEncryptionMethod();
		Attribute a = new Attribute(WSSConstants.ATTR_ALGORITHM, 
								keyencmeth.getAlgorithm());
        encmeth.addAttribute(a);
		EncryptionHandler keyencHandler = wf.getKeyEncryptionHandler(
		        keyencmeth.getAlgorithm());
		// The key encryption handler gets the EncryptionMethod element and the configured
		// properties. It returns the parameters that the encrypt call below must use.
		AlgorithmParameterSpec spec = keyencHandler.marshalParameter(encmeth, 
							new EncryptionHandlerContext(context, 
							        keyencmeth.getProperties()));
		
		//get ds:KeyInfo
		KeyInfoGeneratorConfig eic = config.getEncryptionKeyInfo();
		// The key-info component receives EncKey after EncryptionMethod is attached and before
		// CipherData, so anything it appends lands between them. It returns the key-encryption
		// key.
		WSSKey keyenckey = invokeKIC(EncKey, eic, 
							new KeyInfoContext(context, eic, (byte)0));

		//generate encryption key
		EncryptionHandler dataencHandler = wf.getDataEncryptionHandler(
				config.getDataEncryptionMethod().getAlgorithm());
		// The data key comes from the data encryption handler, so it fits the data algorithm
		// rather than the key algorithm.
		WSSKey key = dataencHandler.generateKey();
		byte[] keyenced = key.getKey().getEncoded();
		if (Logger.isInfoLogged()) {
		    String m2 = "A key for data encryption was generated.";
		    Logger.log(3, clsName, m2);        
		}
		// Encrypts the whole encoded data key, from offset 0 to its full length, with the
		// key-encryption key and the marshalled parameters.
		keyenced = keyencHandler.encrypt(keyenckey, spec, keyenced, 
				0, keyenced.length);
				
		//CipherData
		QName qNAME_CIP_DATA = new QName(xenc_uri, 
								WSSConstants.QNAME_CIP_DATA.getLocalPart(), 
								pEnc);
		Elem ci = new Elem(qNAME_CIP_DATA, EncKey, null);
		EncKey.addChild(ci);
		QName qNAME_CIP_VALUE = new QName(xenc_uri, 
								WSSConstants.QNAME_CIP_VALUE.getLocalPart(), 
								pEnc);
		Elem civ = new Elem(qNAME_CIP_VALUE, ci, null);
		ci.addChild(civ);
		// The encrypted key bytes are stored base64-encoded as the CipherValue text.
		civ.addChild(new Text(WSSUtils.encode_base64(keyenced), civ));
		
		//ReferenceList
		Elem reflist = createReferenceList(envelope, EncKey, config, satokens,
								pEnc, key, wf, consts, context);
		// Passing pEnc and the data key makes every EncryptedData use that same key. The
		// ReferenceList reuses the prefix already declared on EncryptedKey.
		EncKey.addChild(reflist);
		
		//detach EncryptedKey and return it
		parent.delChild(EncKey);
		
	    if (Logger.isDebugLogged()) {
	        StringBuffer m3 = new StringBuffer("< createEncryptedKey(" +
	                "Envelope, Elem, ");
	        m3.append("EncryptionGeneratorConfig, Vector, WSSFactory, " +
	                "WSSConstants, ");
		    m3.append("EncryptionContext) returns Elem[");
		    m3.append(EncKey).append("]");
	        Logger.log(4, clsName, m3.toString());
	    }

		// EncKey has already been removed from parent, so the caller owns its placement.
		return EncKey;
	}
	
	
	/**
	 * Encrypts every part matched by the configured references. It returns a ReferenceList with
	 * one DataReference per part, detached from parent. A null key means each part fetches its own
	 * key.
	 */
	private static Elem createReferenceList(Envelope envelope, Elem parent, 
				EncryptionGeneratorConfig config, Vector satokens, 
				String pEnc, WSSKey key, WSSFactory wf, 
				WSSConstants consts, EncryptionContext context) 
				throws WSSException {
		if (Logger.isDebugLogged()) {
		    StringBuffer m1 = new StringBuffer("> createReferenceList(");
		    QName p1 = (envelope == null) ? null : envelope.qName;
		    m1.append("Envelope envelope[").append(p1).append("], ");
		    QName p2 = (parent == null) ? null : parent.qName;
	        m1.append("Elem parent[").append(p2).append("], ");
		    m1.append("EncryptionGeneratorConfig config, Vector satokens, ");
		    m1.append("String pEnc[").append(pEnc).append("], ");
		    m1.append("WSSKey key[").append(key).append("], ");
		    m1.append("WSSFactory factory, WSSConstants consts, ");
		    m1.append("EncryptionContext context)");
	        Logger.log(4, clsName, m1.toString());
	    }

		//ensure ns decl
		Vector nsdecls = null;
		String xenc_uri = "http://www.w3.org/2001/04/xmlenc#";
		String prefix = pEnc;
		// A non-null pEnc is already declared on an ancestor, so nsdecls stays null. Only a null
		// pEnc triggers lookup or a new declaration on the ReferenceList.
		if (pEnc == null) {
			prefix = NamespaceResolver.getPrefix(xenc_uri, parent);
			if (prefix == null) {
				prefix = WSSUtils.getNewPrefix(parent, "e", xenc_uri);
				nsdecls = new Vector();
				nsdecls.addElement(new NSDecl(prefix, xenc_uri));
			}
		}
		
		//ReferenceList
		QName qNAME_REF_LIST = new QName(xenc_uri, 
									WSSConstants.QNAME_REF_LIST.getLocalPart(),
									prefix);
		// Attached during construction and removed again before returning.
		Elem reflist = new Elem(qNAME_REF_LIST, parent, nsdecls);
		parent.addChild(reflist);
		
		//extract parts and do the encryption
		ReferencePartConfig refpartcfg = config.getReference();
		// The master configuration's token generators are passed to getMessagePart for resolving
		// parts.
		TokenGeneratorConfig[] tckgencfg = 
			config.getMaster().getTokenGenerators();
			
		// Each part config is a dialect/keyword pair. One pair may match zero or many elements;
		// with zero matches, no DataReference is added for it.
		ReferencePartConfig.PartConfig[] pcs = refpartcfg.getParts();
		for (int j = 0; j < pcs.length; j++) {
			String dialect = pcs[j].getDialect();
			String keyword = pcs[j].getKeyword();
			// Parts are selected through ConfidentialElementSelector, and the elements it returns
			// are treated as EncElem below.
			Elem[] part = SignatureGenerator.getMessagePart(envelope, 
				(byte)0, dialect, keyword, ConfidentialElementSelector.ALIAS, 
				tckgencfg, wf, consts, context);
			int size = part.length;
	
	    	if (Logger.isDebugLogged()) { 
	        	String m2 = size + " parts found.";
	        	Logger.log(4, clsName, m2);        
	    	}

			// Each matched part is encrypted in place, and the returned "#Id" becomes the URI of a
			// new DataReference. The DataReferences follow the order of the parts.
			for (int i = 0; i < size; i++) {
				String uri = createEncryptedData((EncElem)part[i], config, 
						satokens, key, wf, consts, context);
				//attach to DataReference
				QName qNAME_DATA_REF = new QName(xenc_uri, 
						WSSConstants.QNAME_DATA_REF.getLocalPart(), 
						prefix);
				Elem dataref = new Elem(qNAME_DATA_REF, reflist, null);
				reflist.addChild(dataref);
				Attribute a = new Attribute(WSSConstants.ATTR_URI, uri);
				dataref.addAttribute(a);
			}
		}
	
		//detach reference list and return it
		parent.delChild(reflist);
		
	    if (Logger.isDebugLogged()) {
	        StringBuffer m3 = new StringBuffer("< createReferenceList(" +
	        		"Envelope, Elem, ");
	        m3.append("EncryptionGeneratorConfig, Vector, String, WSSKey, " +
	        		"WSSFactory, ");
	        m3.append("WSSConstants, EncryptionContext) returns Elem[");
		    m3.append(reflist).append("]");
	        Logger.log(4, clsName, m3.toString());
	    }

		// reflist has been detached from parent, so the caller decides where it goes.
		return reflist;
	}
	
	/**
	 * Encrypts one part, puts an EncryptedData element in its place in the tree and returns "#"
	 * plus the EncryptedData Id.
	 */
	private static String createEncryptedData(EncElem part, 
				EncryptionGeneratorConfig config, Vector satokens,
				WSSKey key, WSSFactory wf, WSSConstants consts, 
				EncryptionContext context) throws WSSException {
		if (Logger.isDebugLogged()) {
		    StringBuffer m1 = new StringBuffer("> createEncryptedData(");
		    QName p1 = (part == null) ? null : part.qName;
		    m1.append("EncElem part[").append(p1).append("], ");
		    m1.append("EncryptionGeneratorConfig config, Vector satokens, ");
		    m1.append("WSSKey key[").append(key).append("], ");
		    m1.append("WSSFactory factory, WSSConstants consts, ");
		    m1.append("EncryptionContext context)");
	        Logger.log(4, clsName, m1.toString());
	    }

		//prepare
		boolean isContent = part._type;
		// For content encryption, the EncryptedData replaces the children of the part itself; for
		// element encryption, it replaces the part within the part's parent. The namespace prefix
		// is therefore resolved against that target.
		Elem target = (isContent) ? part._elem : part._elem.parent;
		Vector nsdecls = null;
		String xenc_uri = "http://www.w3.org/2001/04/xmlenc#";
		String pEnc = NamespaceResolver.getPrefix(xenc_uri, target);
		if (pEnc == null) {
			pEnc = WSSUtils.getNewPrefix(target, "e", xenc_uri);
			nsdecls = new Vector();
			nsdecls.addElement(new NSDecl(pEnc, xenc_uri));
		}
		
		//EncryptedData
		QName qNAME_ENC_DATA = new QName(xenc_uri, 
				WSSConstants.QNAME_ENC_DATA.getLocalPart(), pEnc);
		// The new element gets target as its parent but is added to target's children only in the
		// replacement step at the end.
		Elem enc = new Elem(qNAME_ENC_DATA, target, nsdecls);
			
		// The Id without "#" is stored back in the part, while the "#" form is used as the
		// reference. For example, Id "X" gives uri "#X".
		part._uri = addId(enc, consts);	
		String uri = "#" + part._uri;
		// The Type attribute tells a decryptor whether the ciphertext is the element's content or
		// the whole element.
		if (isContent) {
			enc.addAttribute(new Attribute(WSSConstants.ATTR_TYPE, 
							"http://www.w3.org/2001/04/xmlenc#Content"));
		}else{
			enc.addAttribute(new Attribute(WSSConstants.ATTR_TYPE, 
							"http://www.w3.org/2001/04/xmlenc#Element"));
		}
			
		//EncryptionMethod
		QName qNAME_ENC_METHOD = new QName(xenc_uri, 
				WSSConstants.QNAME_ENC_METHOD.getLocalPart(), pEnc);
		Elem meth = new Elem(qNAME_ENC_METHOD, enc, null);
		enc.addChild(meth);
        AlgorithmConfig datameth = config.getDataEncryptionMethod();
        
		Attribute a = new Attribute(WSSConstants.ATTR_ALGORITHM, 
										datameth.getAlgorithm());
		meth.addAttribute(a);
		
		//marshal parameter		
		EncryptionHandler encHandler = wf.getDataEncryptionHandler(
										datameth.getAlgorithm());
		// Parameters are marshalled into the EncryptionMethod element before encryption, and the
		// same spec is passed to encrypt.
		AlgorithmParameterSpec spec = encHandler.marshalParameter(meth, 
							new EncryptionHandlerContext(context, 
							        datameth.getProperties()));
					
		//get the key if none was passed in
		if (key == null) {
			// Happens only on the path without EncryptedKey. Each part's key comes from the
			// key-info component, called with its own EncryptedData element.
			KeyInfoGeneratorConfig eic = config.getEncryptionKeyInfo();
			key = invokeKIC(enc, eic, new KeyInfoContext(context, eic, (byte)0));
		}
		
		byte[] elemenced = null;
		try {
		    String xml = null;
		    if (isContent) {
				// Content mode concatenates the XML of each child. With no children the plaintext
				// is the empty string, which still yields an EncryptedData.
				int size = 0;
				StringBuffer contb = new StringBuffer();
				if ((size = part._elem.getNbrChildren()) > 0) {
					for (int j = 0; j < size; j++) {
						Elem sub = part._elem.getChild(j);
						contb.append(sub.toXMLString(false, false));
					}
				}
				xml = contb.toString();
		    } else {
				// Element mode serializes the part, tags included.
				xml = part._elem.toXMLString(false, false);
		    }
		    
		    if (Logger.isInfoLogged()) {
		        String m2 = "The element to be encrypted (uri=\"" + 
		        		part._uri + "\")";
		        Logger.log(3, clsName, m2);        
		    }
			// The plaintext is the UTF-8 encoding of the serialized XML.
			elemenced = xml.getBytes("utf-8");
		}catch(Exception e){
			// Any serialization or encoding failure is reported as an invalid-security
			// WSSException (message 8215) that names the part and its reference URI. The cause is
			// kept.
			QName p1 = (part == null) ? null : part.qName;
			String msg = Messages.getString("8215", new Object[]{p1, uri});
			throw new WSSException(consts.ERROR_INVALID_SECURITY, msg, e);
		}

		
		
		//encrypt
		elemenced = encHandler.encrypt(key, spec, 
				elemenced, 0, elemenced.length);
					
		//CipherData
		QName qNAME_CIP_DATA = new QName(xenc_uri, 
						WSSConstants.QNAME_CIP_DATA.getLocalPart(), 
						pEnc);
		// At this point elemenced holds the ciphertext of the whole plaintext. It is stored
		// base64-encoded under CipherData/CipherValue, as with the key.
		Elem ci = new Elem(qNAME_CIP_DATA, enc, null);
		enc.addChild(ci);
		QName qNAME_CIP_VALUE = new QName(xenc_uri, 
						WSSConstants.QNAME_CIP_VALUE.getLocalPart(), 
						pEnc);
		Elem civ = new Elem(qNAME_CIP_VALUE, ci, null);
		ci.addChild(civ);
		civ.addChild(new Text(WSSUtils.encode_base64(elemenced), civ));
				
		//replace original element or all content with enc
		if (isContent) {
			// Any child of target held in satokens is swapped for enc, since those children are
			// about to be removed.
			if ((satokens != null) && (!(satokens.isEmpty()))) {
				int size = target.children.size();
				for (int j = 0; j < size; j++) {
					if (satokens.removeElement(target.children.get(j)))
						satokens.addElement(enc);
				}
			}
			// All of the original children are dropped, and the EncryptedData becomes the only
			// child.
			target.children.removeAllElements();
			target.addChild(enc);			
		}else{
			// Scans target for the part itself and stops at the first equal child. If none
			// matches, the tree is left unchanged.
			int size = target.getNbrChildren();
			for (int j = 0; j < size; j++) {
				Elem e = target.getChild(j);
				if(part._elem.equals(e)) {
					if (satokens.removeElement(part._elem)) //satokens has elem
						satokens.addElement(enc);
					target.delChild(part._elem);
					// Inserting at the same index j keeps the EncryptedData where the original
					// element was. For example, a part at index 2 is replaced at index 2.
					target.insertChildAt(enc, j);
					break;		
				}
			}
		}//end of replacement

	    if (Logger.isDebugLogged()) {
	        StringBuffer m3 = new StringBuffer("< createEncryptedData(" +
	        		"EncElem, ");
	        m3.append("EncryptionGeneratorConfig, Vector, String, WSSKey, " +
	        		"WSSFactory, ");
	        m3.append("WSSConstants, EncryptionContext) returns String[");
		    m3.append(uri).append("]");
	        Logger.log(4, clsName, m3.toString());
	    }

		// The caller stores this value as the URI attribute of a DataReference.
		return uri;
	}

	/**
	 * Returns the element's existing Id, or adds a newly generated one.
	 */
	private static String addId(Elem encrypted, WSSConstants consts) {
		if (Logger.isDebugLogged()) {
		    StringBuffer m1 = new StringBuffer("> addId(");
		    QName p1 = (encrypted == null) ? null : encrypted.qName;
		    m1.append("Elem elem[").append(p1).append("], ");
		    m1.append("WSSConstants consts)");
	        Logger.log(4, clsName, m1.toString());
	    }

		// A null or empty result counts as having no Id.
		String value = WSSUtils.getId(encrypted, consts, false);
		if ((value == null) || (value.length() == 0)) {
			// The unique value based on BASE_ID is added as an Id attribute, so the returned value
			// always matches an attribute on the element.
			value = WSSUtils.makeUniqueId(BASE_ID);
			Attribute a = new Attribute(WSSConstants.ATTR_ID, value);
			encrypted.addAttribute(a);
		}

	    if (Logger.isDebugLogged()) {
	        StringBuffer m2 = new StringBuffer("< addId(Elem, ");
	        m2.append("WSSConstants) returns String[");
		    m2.append(value).append("]");
	        Logger.log(4, clsName, m2.toString());
	    }
	    
		return value;
	}
	
	/**
	 * Obtains a key from the configured key-info generator component, passing it the element it
	 * works under.
	 */
	private static WSSKey invokeKIC(Elem parent, 
			KeyInfoGeneratorConfig config, KeyInfoContext context)
			throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer m1 = new StringBuffer("> invokeKIC(");
            QName p1 = (parent == null) ? null : parent.qName;
            m1.append("Elem parent[").append(p1).append("],");
            m1.append("KeyInfoGeneratorConfig config, KeyInfoContext context)");
            Logger.log(4, clsName, m1.toString());
        }

        // A configuration without a component instance fails with message 8513, which names the
        // configured class.
        KeyInfoGeneratorComponent kic = config.getInstance();
		if (kic == null) {
		    String msg = Messages.getString("8513", 
		            new Object[]{
		                config.getClassname(), 
		                clsName + ".invokeKIC"});
			throw new WSSException(msg);
		}
		
		// What the component does with parent is up to that component; this method only returns
		// its key.
		WSSKey key = kic.getKey(parent, context);

        if (Logger.isDebugLogged()) {
            StringBuffer m2 = new StringBuffer("< invokeKIC(Elem, " +
            		"KeyInfoGeneratorConfig, ");
            m2.append("KeyInfoContext) returns WSSKey[");
            m2.append(key).append("])");
            Logger.log(4, clsName, m2.toString());
        }

		return key;
	}
}
