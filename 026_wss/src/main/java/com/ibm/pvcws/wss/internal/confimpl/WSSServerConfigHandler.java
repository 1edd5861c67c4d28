/*
 * Builds a response-generator configuration (_gconfig) and a request-consumer configuration
 * (_cconfig) from two XMI streams, an extension document and a binding document, which arrive tag
 * by tag through the four callbacks. Each callback dispatches on the state on top of _state and on
 * the element name. A recognised start tag pushes the element name onto _parent and a new state
 * onto _state, and the matching end tag pops both; state 1 marks a leaf element that should have
 * no children. Only the description and port whose link attributes equal _sdesc and _sport are
 * followed. The extension pass creates the two configs and registers named parts and tokens; the
 * binding pass looks those names up, so extension tags must be processed first. The scratch
 * vectors _v1 to _v6 and the name tables are reused by both passes, so each collecting element
 * turns its vector into an array and empties it as it closes.
 */
package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WSSServerConfigHandler extends WCTMEWSSConfigHandler {

    /**
     * Root element names of the extension and binding documents; in state 0 each start handler
     * accepts only its own root and reports anything else as unknown.
     */
    private static final String WSE = "com.ibm.etools.webservice.wsext:WsExtension";
    private static final String WSB = "com.ibm.etools.webservice.wsbnd:WSBinding";
    
    /**
     * Per-description elements of the extension and binding documents; a start tag is followed
     * only when its DLINK attribute, trimmed, equals _sdesc.
     */
    private static final String DBE = "wsDescExt";
    private static final String DBB = "wsdescBindings";
    /**
     * Per-port elements of the extension and binding documents; a start tag is followed only when
     * its PLINK attribute, trimmed, equals _sport.
     */
    private static final String PBE = "pcBinding";
    private static final String PBB = "pcBindings";
    
    /**
     * Extension element that holds the generator and consumer service configs and carries the
     * actoruri attribute that the consumer inherits.
     */
    private static final String SSC   = "serverServiceConfig";      
    /**
     * Generator and consumer elements. The service variants come from the extension and create the
     * configs; the binding variants fill them in and fail with message 8043 if the matching
     * service config was never created.
     */
    private static final String SRGSC = "securityResponseGeneratorServiceConfig";
    private static final String SRGBC = "securityResponseGeneratorBindingConfig";
    private static final String SRCSC = "securityRequestConsumerServiceConfig";
    private static final String SRCBC = "securityRequestConsumerBindingConfig";    

    /**
     * Attribute names that tie a description or port element to _sdesc or _sport.
     */
    private static final String DLINK = "wsDescNameLink";
    private static final String PLINK = "pcNameLink";

    /**
     * Constructor. 
     */
    protected WSSServerConfigHandler() {}

    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
    }
    
    //--------------------------------------------------------
    // internal overrides
    //--------------------------------------------------------    

    /**
     *  Processes any start element tag as defined by extension xmi.
     */                                                                    
    protected void _extStartElement(String qName, Attributes attrs) throws SAXException {
        
        String value;
        
        // The two stacks stay in step because every push increments both _ppos and _spos, and
        // every pop nulls and decrements both; after a pop the parent's state is on top again.
        switch (_state[_spos]) {
            // Before the root element is pushed, only the extension root is accepted and moves to
            // state 2.
            case 0:
                if (WSE.equals(qName)) {
                    _parent[++_ppos] = WSE;
                    _state [++_spos] = 2;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;

            // State 1 is a leaf (properties, messageParts, securityToken and similar). A child is
            // reported through unknownStartElement and is not pushed, so its end tag is also
            // reported when it reaches the end handler.
            case 1:
                unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // A wsDescExt whose link differs from _sdesc is neither pushed nor reported, so its
            // whole subtree is read while still in state 2 and ignored. For example, with _sdesc
            // "Svc", a link of " Svc " matches after trimming, while "Other" is skipped. If _sdesc
            // is null, nothing matches.
            case 2:
                if (DBE.equals(qName)) {
                    value = WSSUtils.trim(attrs.getValue(DLINK));
                    if ((value != null) && (value.equals(_sdesc))) {
                        _parent[++_ppos] = DBE;
                        _state [++_spos] = 3;
                    }
                }
                break;

            // The same filtering applies one level down: only the pcBinding whose pcNameLink
            // equals _sport moves to state 4; the other ports' subtrees are read silently in state
            // 3.
            case 3:
                if (PBE.equals(qName)) {
                    value = WSSUtils.trim(attrs.getValue(PLINK));
                    if ((value != null) && (value.equals(_sport))) {
                        _parent[++_ppos] = PBE;
                        _state [++_spos] = 4;
                    }
                }
                break;
                
            // Inside the selected port, only serverServiceConfig is expected. Its actoruri is kept
            // only when non-empty and stays in _actorURI until that element closes, so a consumer
            // config created inside it inherits the value.
            case 4:
                if (SSC.equals(qName)) {
                    value = WSSUtils.trim(attrs.getValue("actoruri"));
                    if ((value != null) && (value.length() > 0))
                        _actorURI = value;
                    _parent[++_ppos] = SSC;
                    _state [++_spos] = 5;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside serverServiceConfig, the generator and consumer configs are created here as
            // the extension is read, and the binding pass later relies on both being present.
            case 5:
                if (SRGSC.equals(qName)) {
                    PrivateGeneratorConfig g;
                    // Creating the config can throw WSSException; only its message is carried into
                    // the SAXException.
                    try {
                        g = new PrivateGeneratorConfig();
                    }
                    catch (WSSException e) {
                        throw new SAXException(e.getMessage());
                    }
                    // A non-empty actor attribute replaces the generator's _tact; otherwise the
                    // value set by the constructor stays. Later it is passed to the timestamp
                    // generator built under addTimestamp.
                    value = WSSUtils.trim(attrs.getValue("actor"));
                    if ((value != null) && (value.length() > 0))
                        g._tact = value;
                    // _gconfig remains set after this element closes; the binding pass checks it
                    // and attaches signers, encryptors and token generators to it.
                    _gconfig = g;
                    _parent[++_ppos] = SRGSC;
                    _state [++_spos] = 6;
                }
                else if (SRCSC.equals(qName)) {
                    PrivateConsumerConfig c;
                    try {
                        c = new PrivateConsumerConfig();
                    }
                    catch (WSSException e) {
                        throw new SAXException(e.getMessage());
                    }
                    // The consumer's actor comes from the enclosing serverServiceConfig, not from
                    // an attribute of this element; it is null when no non-empty actoruri was
                    // given.
                    c._mact = _actorURI;
                    _cconfig = c;
                    _parent[++_ppos] = SRCSC;
                    _state [++_spos] = 7;
                }
                else if ("properties".equals(qName)) {
                    if (_gconfig != null) setProperty(_gconfig._props, attrs);
                    if (_cconfig != null) setProperty(_cconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside the generator service config, parts to sign and encrypt, tokens, timestamps
            // and properties are gathered for _gconfig.
            case 6:
                if ("integrity".equals(qName)) {
                    // Named integrity parts go into _nInt so that a binding
                    // signingInfo/partReference can find them by name; an unnamed part cannot be
                    // referenced from the binding. _rp becomes the part that the following
                    // messageParts fill.
                    PrivateCommonConfig.ReferencePartConfImpl rp = getRefPart(attrs, qName, true, true);
                    if ((rp._name != null) && (rp._name.length() > 0)) 
                        _nInt.put(rp._name, rp);
                    _rp = rp;
                    _parent[++_ppos] = "integrity";
                    _state [++_spos] = 11;
                }
                else if ("confidentiality".equals(qName)) {
                    // Confidentiality parts are registered in _nConf, the table that a binding
                    // encryptionInfo/partReference searches.
                    PrivateCommonConfig.ReferencePartConfImpl rp = getRefPart(attrs, qName, true, false);
                    if ((rp._name != null) && (rp._name.length() > 0)) 
                        _nConf.put(rp._name, rp);
                    _rp = rp;
                    _parent[++_ppos] = "confidentiality";
                    _state [++_spos] = 12;
                }
                else if ("securityToken".equals(qName)) {
                    // Tokens accumulate in _v3 in document order and become _gconfig._stokens when
                    // the generator config closes; a named token is also reachable through _nToken
                    // when key infos are resolved.
                    PrivateGeneratorConfig.TokenGeneratorConfImpl t = getSecToken(attrs);
                    if ((t._name != null) && (t._name.length() > 0)) 
                        _nToken.put(t._name, t);
                    _v3.addElement(t);
                    _gconfig._treq = true;
                    _parent[++_ppos] = "securityToken";
                    _state [++_spos] = 1;
                }
                else if ("addTimestamp".equals(qName)) {
                    // The timestamp generator gets the generator's actor, so an actor attribute on
                    // the enclosing element affects it. A WSSException from building it is
                    // rethrown as a SAXException with the same message.
                    PrivateGeneratorConfig.TimestampGeneratorConfImpl ti;
                    try {
                    	ti = getTimeGen(attrs, _gconfig._tact);
                    }
                    catch (WSSException e) {
                    	throw new SAXException(e.getMessage());
                    }
                    _gconfig._tsgen = ti;
                    _gconfig._tsreq = true;
                    _parent[++_ppos] = "addTimestamp";
                    _state [++_spos] = 13;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_gconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside the consumer service config, the same pattern builds required parts, required
            // tokens, the caller and the timestamp consumer for _cconfig.
            case 7:
                if ("requiredIntegrity".equals(qName)) {
                    // Required integrity parts go into _nRInt. That table is read by a binding
                    // signingInfo/partReference on the consumer side and by caller resolution when
                    // this consumer config closes.
                    PrivateCommonConfig.ReferencePartConfImpl rp = getRefPart(attrs, qName, false, true);
                    if ((rp._name != null) && (rp._name.length() > 0)) 
                        _nRInt.put(rp._name, rp);
                    _rp = rp;
                    _parent[++_ppos] = "requiredIntegrity";
                    _state [++_spos] = 14;
                }
                else if ("requiredConfidentiality".equals(qName)) {
                    // Required confidentiality parts go into _nRConf, which a consumer
                    // encryptionInfo/partReference searches and which caller resolution tries
                    // after _nRInt.
                    PrivateCommonConfig.ReferencePartConfImpl rp = getRefPart(attrs, qName, false, false);
                    if ((rp._name != null) && (rp._name.length() > 0)) 
                        _nRConf.put(rp._name, rp);
                    _rp = rp;
                    _parent[++_ppos] = "requiredConfidentiality";
                    _state [++_spos] = 15;
                }
                else if ("requiredSecurityToken".equals(qName)) {
                    // Required tokens accumulate in _v3 and named ones go into _nRToken, where
                    // consumer key infos and token consumers later find them.
                    PrivateConsumerConfig.TokenConsumerConfImpl t = getReqSecToken(attrs);
                    if ((t._name != null) && (t._name.length() > 0)) 
                        _nRToken.put(t._name, t);
                    _v3.addElement(t);
                    _cconfig._treq = true;
                    _parent[++_ppos] = "requiredSecurityToken";
                    _state [++_spos] = 1;
                }
                else if ("caller".equals(qName)) {
                    _cconfig._caller = getCaller(attrs);
                    _cconfig._lreq = true;
                    _parent[++_ppos] = "caller";
                    _state [++_spos] = 17;
                }
                else if ("addTimestamp".equals(qName)) {
                    // The timestamp consumer is built with the consumer's _mact, which is the
                    // actor URI inherited from serverServiceConfig.
                    PrivateConsumerConfig.TimestampConsumerConfImpl tc = getTimeCon(attrs, _cconfig._mact);
                    _cconfig._tscon = tc;
                    _cconfig._tsreq = true;
                    _parent[++_ppos] = "addTimestamp";
                    _state [++_spos] = 16;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_cconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // The parts of an integrity element are read with no usage value, unlike the required
            // parts below.
            case 11:
                if ("messageParts".equals(qName)) {
                    PrivateCommonConfig.PartConfImpl p = getPart(attrs, null);
                    _v4.addElement(p);
                    _parent[++_ppos] = "messageParts";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Confidentiality parts are gathered into _v4 in the same way as integrity parts, also
            // with no usage value.
            case 12:    
                if ("messageParts".equals(qName)) {
                    PrivateCommonConfig.PartConfImpl p = getPart(attrs, null);
                    _v4.addElement(p);
                    _parent[++_ppos] = "messageParts";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Properties under addTimestamp attach to the timestamp generator that was created
            // when addTimestamp opened.
            case 13:
                if ("properties".equals(qName)) {
                    setProperty(_gconfig._tsgen._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Parts of a required integrity element take their usage from the enclosing required
            // part held in _rp.
            case 14:
                if ("messageParts".equals(qName)) {
                    PrivateCommonConfig.PartConfImpl p = getPart(attrs, _rp._usage);
                    _v4.addElement(p);
                    _parent[++_ppos] = "messageParts";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Parts of a required confidentiality element likewise inherit _rp._usage.
            case 15:
                if ("messageParts".equals(qName)) {
                    PrivateCommonConfig.PartConfImpl p = getPart(attrs, _rp._usage);
                    _v4.addElement(p);
                    _parent[++_ppos] = "messageParts";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Properties under the consumer's addTimestamp attach to the timestamp consumer
            // created when that element opened.
            case 16:
                if ("properties".equals(qName)) {
                    setProperty(_cconfig._tscon._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Properties under caller attach to the caller object created when caller opened.
            case 17:
                if ("properties".equals(qName)) {
                    setProperty(_cconfig._caller._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Any state this handler does not define raises message 8040 with the state number;
            // binding-only states such as 8 or 31 end up here.
            default: 
                throw new SAXException(Messages.getString("8040", new Integer(_state[_spos])));
        }
    }
    
    /**
     *  Processes any end element tag as defined by extension xmi.
     */   
    protected void _extEndElement(String qName) throws SAXException {
                        
        PrivateCommonConfig.ReferencePartConfImpl rp;
        int     s;
                        
        // End tags are matched against the element name on top of _parent; on a match the name and
        // state are popped, and any aggregation for that element happens just before the pop.
        switch (_state[_spos]) {
            // An end tag with nothing open is reported as unknown.
            case 0:
                unknownEndElement(qName, _parent, _ppos, _xml);
                break;
            // In the description and port filtering states, a name mismatch is expected: it is the
            // end tag of a skipped element that was never pushed, so it is ignored without any
            // report.
            case 2:
            case 3:
                if (_parent[_ppos].equals(qName)) {
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                break;
            // For a leaf or the selected port, a mismatched end tag belongs to an unexpected child
            // and is reported.
            case 1:
            case 4:
                if (_parent[_ppos].equals(qName)) {
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
            // Clearing the actor URI keeps a later serverServiceConfig from inheriting this one's
            // actor.
            case 5:
                if (_parent[_ppos].equals(qName)) {
                    _actorURI = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // When the generator service config closes, the integrity parts from _v1, the
            // confidentiality parts from _v2 and the tokens from _v3 are copied into arrays in
            // document order, and each vector is emptied for reuse. When a vector is empty, the
            // matching array field is not assigned here.
            case 6:
                if (_parent[_ppos].equals(qName)) {
                    //-----------------------------------
                    // init internal parts
                    //-----------------------------------
                    s = _v1.size();
                    // For example, two integrity elements with message parts give an _iparts array
                    // of length 2 in document order; an integrity element without messageParts
                    // never reached _v1, so it is not counted.
                    if (s > 0) {
                        PrivateCommonConfig.ReferencePartConfImpl[] x = 
                            new PrivateCommonConfig.ReferencePartConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.ReferencePartConfImpl) _v1.elementAt(i);
                        _gconfig._iparts = x;
                        _v1.removeAllElements();
                    }

                    //-----------------------------------
                    // init confidential parts
                    //-----------------------------------                    
                    s = _v2.size();
                    if (s > 0) {
                        PrivateCommonConfig.ReferencePartConfImpl[] x = 
                            new PrivateCommonConfig.ReferencePartConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.ReferencePartConfImpl) _v2.elementAt(i);
                        _gconfig._cparts = x;
                        _v2.removeAllElements();
                    }
                                        
                    //-----------------------------------
                    // init security tokens
                    //----------------------------------- 
                    s = _v3.size();
                    if (s > 0) {
                        PrivateGeneratorConfig.TokenGeneratorConfImpl[] x =
                            new PrivateGeneratorConfig.TokenGeneratorConfImpl[s];
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateGeneratorConfig.TokenGeneratorConfImpl) _v3.elementAt(i);
                        _gconfig._stokens = x;
                        _v3.removeAllElements();
                    }
                                            
                    //
                    // Allocate NonceManager instance if available ...
                    //
                    _gconfig._nmgr = NonceManagerFactory.getProviderInstance();

                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            case 7:
                // When the consumer service config closes, the required integrity parts, required
                // confidentiality parts and required tokens are copied into _iparts, _cparts and
                // _stokens in the same way, and each source vector is emptied.
                if (_parent[_ppos].equals(qName)) {
                                            
                    //-----------------------------------
                    // init internal parts
                    //-----------------------------------
                    s = _v1.size();
                    if (s > 0) {
                        PrivateCommonConfig.ReferencePartConfImpl[] x = 
                            new PrivateCommonConfig.ReferencePartConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.ReferencePartConfImpl) _v1.elementAt(i);
                        _cconfig._iparts = x;
                        _v1.removeAllElements();
                    }
                                            
                    //-----------------------------------
                    // init confidential parts
                    //-----------------------------------                    
                    s = _v2.size(); 
                    if (s > 0) {
                        PrivateCommonConfig.ReferencePartConfImpl[] x = 
                            new PrivateCommonConfig.ReferencePartConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.ReferencePartConfImpl) _v2.elementAt(i);
                        _cconfig._cparts = x;
                        _v2.removeAllElements();
                    }
                                            
                    //-----------------------------------
                    // init security tokens
                    //----------------------------------- 
                    s = _v3.size(); 
                    if (s > 0) {
                        PrivateConsumerConfig.TokenConsumerConfImpl[] x = 
                            new PrivateConsumerConfig.TokenConsumerConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateConsumerConfig.TokenConsumerConfImpl) _v3.elementAt(i); 
                        _cconfig._stokens = x;
                        _v3.removeAllElements();
                    }
                                            
                    //-----------------------------------
                    // init caller
                    //-----------------------------------                    
                    if (_cconfig._caller != null) {
                        String target = _cconfig._caller._pname;
                        // A caller with a non-empty part name must name a required part. A caller
                        // without one keeps no part link.
                        if ((target != null) && (target.length() > 0)) {
                            // Required integrity names are searched first. If "body" names both a
                            // required integrity part and a required confidentiality part, the
                            // integrity part is linked. A name found in neither table raises 8044
                            // with "caller/@part".
                            rp = (PrivateCommonConfig.ReferencePartConfImpl) _nRInt.get(target);
                            if (rp == null) 
                                rp = (PrivateCommonConfig.ReferencePartConfImpl) _nRConf.get(target);        
                            if (rp == null) {
                                String m = Messages.getString("8044", 
                                   new Object[] { target, "caller/@part" });
                                throw new SAXException(m);   
                            }
                            // The chosen part is flagged as the caller's part and linked both
                            // ways, so the part and the caller config each know about the other.
                            rp._caller = true;
                            _cconfig._caller._part = rp;
                        }
                    }
                                            
                    //
                    // Allocate NonceManager instance if available ...
                    //
                    _cconfig._nmgr = NonceManagerFactory.getProviderInstance();

                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // An integrity element is added to _v1, and sets _sreq, only when it collected at
            // least one messageParts. Without parts it stays registered in _nInt but does not
            // appear in _gconfig._iparts.
            case 11:
                if (_parent[_ppos].equals(qName)) {           
                    s = _v4.size();
                    if (s > 0) {
                        PrivateCommonConfig.PartConfImpl[] x =
                            new PrivateCommonConfig.PartConfImpl[s];
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateCommonConfig.PartConfImpl) _v4.elementAt(i);
                        _rp._parts = x;
                        _v1.addElement(_rp);
                        _gconfig._sreq = true;
                        _rp = null;
                        _v4.removeAllElements();
                    }
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);    
                break;
                                
            // Confidentiality elements with parts go into _v2 and set _ereq on the generator;
            // those without parts are left out of _cparts.
            case 12:
                if (_parent[_ppos].equals(qName)) {           
                    s = _v4.size(); 
                    if (s > 0) {
                        PrivateCommonConfig.PartConfImpl[] x =
                            new PrivateCommonConfig.PartConfImpl[s];               
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateCommonConfig.PartConfImpl) _v4.elementAt(i);
                        _rp._parts = x;
                        _v2.addElement(_rp);
                        _gconfig._ereq = true;
                        _rp = null;
                        _v4.removeAllElements(); 
                    }
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // The timestamp generator is already stored on _gconfig, so closing addTimestamp only
            // pops.
            case 13:
                if (_parent[_ppos].equals(qName)) {           
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // Required integrity elements with parts go into _v1 and set _vreq on the consumer.
            // _rp is not cleared here; the next required part replaces it.
            case 14:
                if (_parent[_ppos].equals(qName)) {           
                    s = _v4.size(); 
                    if (s > 0) {
                        PrivateCommonConfig.PartConfImpl[] x =
                            new PrivateCommonConfig.PartConfImpl[s];
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateCommonConfig.PartConfImpl) _v4.elementAt(i);
                        _rp._parts = x;
                        _v1.addElement(_rp);
                        _cconfig._vreq = true;
                        _v4.removeAllElements();
                    }
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // Required confidentiality elements with parts go into _v2 and set _dreq on the
            // consumer.
            case 15:
                if (_parent[_ppos].equals(qName)) {           
                    s = _v4.size(); 
                    if (s > 0) {
                        PrivateCommonConfig.PartConfImpl[] x =
                            new PrivateCommonConfig.PartConfImpl[s];
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateCommonConfig.PartConfImpl) _v4.elementAt(i);
                        _rp._parts = x;
                        _v2.addElement(_rp);
                        _cconfig._dreq = true;
                        _v4.removeAllElements();
                    }
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // The timestamp consumer and the caller were attached when they opened, so their end
            // tags only pop.
            case 16:
                if (_parent[_ppos].equals(qName)) {           
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            case 17:
                if (_parent[_ppos].equals(qName)) {           
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // An end tag in a state this handler does not define raises message 8040 with that
            // state.
            default: 
                throw new SAXException(Messages.getString("8040", new Integer(_state[_spos])));
        }                     
    }  
    
    /**
     * Handles start tags of the binding document. It attaches signing, encryption, key, token and
     * trust settings to the configs built from the extension, and rejects binding configs whose
     * extension counterpart is missing.
     */
    protected void _bndStartElement(String qName, Attributes attrs) throws SAXException {
    
        String value;
    
        // The state numbers here belong to binding contexts; 5 is reused for the port's content,
        // and 8 and above exist only in the binding handlers.
        switch (_state[_spos]) {
            // In state 0 only the binding root is accepted; anything else is reported as unknown.
            case 0:
                if (WSB.equals(qName)) {
                    _parent[++_ppos] = WSB;
                    _state [++_spos] = 2;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);        
                break;
                
            // The description link is filtered exactly as in the extension, against the same
            // _sdesc, so both documents must use the same description name.
            case 2:
                if (DBB.equals(qName)) {
                    value = WSSUtils.trim(attrs.getValue(DLINK));
                    if ((value != null) && (value.equals(_sdesc))) {
                        _parent[++_ppos] = DBB;
                        _state [++_spos] = 3;
                    }
                }
                break;

            // A matching port goes straight to state 5 because the binding has no
            // serverServiceConfig wrapper; the generator and consumer binding configs sit directly
            // under the port.
            case 3:
                if (PBB.equals(qName)) {
                    value = WSSUtils.trim(attrs.getValue(PLINK));
                    if ((value != null) && (value.equals(_sport))) {
                        _parent[++_ppos] = PBB;
                        _state [++_spos] = 5;
                    }
                }
                break;
                
            // The generator binding requires _gconfig from the extension, so an extension without
            // a response-generator service config makes this binding fail with 8043.
            case 5:
                if (SRGBC.equals(qName)) {
                    if (_gconfig == null) {
                        throw new SAXException(Messages.getString("8043", qName));
                    }
                    _parent[++_ppos] = SRGBC;
                    _state [++_spos] = 8;
                }
                else if (SRCBC.equals(qName)) {
                    if (_cconfig == null) {
                        throw new SAXException(Messages.getString("8043", qName));
                    }
                    _parent[++_ppos] = SRCBC;
                    _state [++_spos] = 9;
                }
                else if ("properties".equals(qName)) {
                    if (_gconfig != null) setProperty(_gconfig._props, attrs);
                    if (_cconfig != null) setProperty(_cconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                break;
                
            // Inside the generator binding, each child builds one object that stays in its own
            // field (_sg, _eg, _kig, _kl, _tg) until its end tag files it in a vector or a name
            // table.
            case 8:
                if ("signingInfo".equals(qName)) {
                    _sg = getSigGen(attrs, _gconfig);
                    _parent[++_ppos] = "signingInfo";
                    _state [++_spos] = 31;
                }
                else if ("encryptionInfo".equals(qName)) {
                    _eg = getEncGen(attrs, _gconfig);
                    _parent[++_ppos] = "encryptionInfo";
                    _state [++_spos] = 32;
                }
                else if ("keyInfo".equals(qName)) {
                    // Key infos and token generators are built with the generator's factory; key
                    // locators are built from attributes alone, and the factory's constants are
                    // applied when the locator closes.
                    _kig = getKeyInfoGen(attrs, _gconfig._factory);
                    _parent[++_ppos] = "keyInfo";
                    _state [++_spos] = 33;
                }
                else if ("keyLocator".equals(qName)) {
                    _kl = getKeyLoc(attrs);
                    _parent[++_ppos] = "keyLocator";
                    _state [++_spos] = 34;
                }
                else if ("tokenGenerator".equals(qName)) {
                    _tg = getTokenGen(attrs, _gconfig._factory);
                    _parent[++_ppos] = "tokenGenerator";
                    _state [++_spos] = 35;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_gconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside the consumer binding, the same kinds of objects are built with the consumer's
            // factory and end up in the same scratch fields and tables.
            case 9:
                if ("signingInfo".equals(qName)) {
                    _sc = getSigCon(attrs, _cconfig);
                    _parent[++_ppos] = "signingInfo";
                    _state [++_spos] = 51;
                }
                else if ("encryptionInfo".equals(qName)) {
                    _ec = getEncCon(attrs, _cconfig);
                    _parent[++_ppos] = "encryptionInfo";
                    _state [++_spos] = 52;
                }
                else if ("keyInfo".equals(qName)) {
                    _kic = getKeyInfoCon(attrs, _cconfig._factory);
                    _parent[++_ppos] = "keyInfo";
                    _state [++_spos] = 53;
                }
                else if ("keyLocator".equals(qName)) {
                    _kl = getKeyLoc(attrs);
                    _parent[++_ppos] = "keyLocator";
                    _state [++_spos] = 54;
                }
                else if ("tokenConsumer".equals(qName)) {
                    _tc = getTokenCon(attrs, _cconfig._factory);
                    _parent[++_ppos] = "tokenConsumer";
                    _state [++_spos] = 55;
                }
                else if ("trustAnchor".equals(qName)) {
                    _nameTA = WSSUtils.trim(attrs.getValue("name"));
                    _parent[++_ppos] = "trustAnchor";
                    _state [++_spos] = 56;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_cconfig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a generator signingInfo, algorithms go to the signer, and each partReference
            // starts a signing reference whose digest and transforms follow.
            case 31:
                if ("canonicalizationMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "signingInfo", qName);
                    _sg._cmethod = _a;
                    _parent[++_ppos] = "canonicalizationMethod";
                    _state [++_spos] = 41;
                }
                else if ("signatureMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "signingInfo", qName);
                    _sg._smethod = _a;
                    _parent[++_ppos] = "signatureMethod";
                    _state [++_spos] = 41;
                }
                else if ("signingKeyInfo".equals(qName)) {
                    _sg._kiname = WSSUtils.trim(attrs.getValue("keyinfoRef"));
                    _parent[++_ppos] = "signingKeyInfo";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateCommonConfig.ReferencePartConfImpl rp; 
                    
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        rp = (PrivateCommonConfig.ReferencePartConfImpl) _nInt.get(target);
                        if (rp == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "signingInfo/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        _sr = getSignRef(rp);
                    }
                    
                    _parent[++_ppos] = "partReference";
                    _state [++_spos] = 42;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_sg._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a generator encryptionInfo, a partReference resolves against _nConf and sets
            // the encryptor's single _reference directly; it opens a leaf, because there is no
            // digest or transform under it.
            case 32:
                if ("encryptionMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "encryptionInfo", qName);
                    _eg._dmethod = _a;
                    _parent[++_ppos] = "encryptionMethod";
                    _state [++_spos] = 41;
                }
                else if ("keyEncryptionMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "encryptionInfo", qName);
                    _eg._kmethod = _a;
                    _parent[++_ppos] = "keyEncryptionMethod";
                    _state [++_spos] = 41;
                }
                else if ("encryptionKeyInfo".equals(qName)) {
                    _eg._kiname = WSSUtils.trim(attrs.getValue("keyinfoRef"));
                    _parent[++_ppos] = "encryptionKeyInfo";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateCommonConfig.ReferencePartConfImpl rp; 
                    
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        rp = (PrivateCommonConfig.ReferencePartConfImpl) _nConf.get(target);
                        if (rp == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "encryptionInfo/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        _eg._reference = rp;
                    }
                    
                    _parent[++_ppos] = "partReference";    
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_eg._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a generator keyInfo, the locator name and key name are kept as strings and
            // resolved later; tokenReference is resolved when the generator binding closes.
            case 33:
                if ("keyLocatorMapping".equals(qName)) {
                    _kig._klname = WSSUtils.trim(attrs.getValue("locatorRef"));
                    value = WSSUtils.trim(attrs.getValue("keynameRef"));
                    // A non-empty keynameRef is passed through X509Data.encodeDName, and the
                    // encoded form is used only when it is non-empty; otherwise the trimmed raw
                    // value is kept. When the attribute is absent, _keyname becomes null.
                    if ((value != null) && (value.length() > 0)) {
                        String encoded = X509Data.encodeDName(value);
                        if ((encoded != null) && (encoded.length() > 0)) 
                            value = encoded; 
                    }
                    _kig._keyname = value;
                    _parent[++_ppos] = "keyLocatorMapping";
                    _state [++_spos] = 1;
                }
                else if ("tokenReference".equals(qName)) {
                    _kig._tgname = WSSUtils.trim(attrs.getValue("tokenRef"));
                    _parent[++_ppos] = "tokenReference";
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_kig._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Key locators for both sides share this state. Key entries collect in _v1, which the
            // callback handler's key entries also use; the two elements never nest, so each drains
            // its own entries.
            case 34:
            case 54:
                if ("keyStore".equals(qName)) {
                    _kl._kstore = getKeyStore(attrs);
                    _parent[++_ppos] = "keyStore";
                    _state [++_spos] = 1;
                }
                else if ("keys".equals(qName)) {
                    _v1.addElement(getKeyInfo(attrs));
                    _parent[++_ppos] = "keys";
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_kl._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml); 
                break;

            // Inside a tokenGenerator, valueType, an optional link to an extension token, a
            // callback handler and properties are read.
            case 35:
                if ("valueType".equals(qName)) {
                    _tg._type = getValueType(attrs);
                    _parent[++_ppos] = "valueType";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateGeneratorConfig.TokenGeneratorConfImpl t;
                    
                    // Linking looks the name up in _nSecToken and compares value types, so a
                    // valueType element must come before partReference. A type mismatch raises
                    // 8045 with both types.
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        t = (PrivateGeneratorConfig.TokenGeneratorConfImpl) _nSecToken.get(target);
                        if (t == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "tokenGenerator/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        if (!_tg._type.equals(t._type)) {
                            String m = Messages.getString("8045", 
                                new Object[] { _tg._type, t._type });
                            throw new SAXException(m);
                        }
                        // initialize generator from instance lookup
                        t._name      = _tg._name;
                        t._type      = _tg._type;
                        t._clsname   = _tg._clsname;
                        t._instance  = _tg._instance;
                        t._cbhandler = _tg._cbhandler;
                        WSSUtils.copyHashtable(_tg._props, t._props);
                        _tg = t;
                    }
                    
                    _parent[++_ppos] = "partReference";
                    _state [++_spos] = 1;
                }
                else if ("callbackHandler".equals(qName)) {
                    _tg._cbhandler = getCbHandler(attrs);
                    _parent[++_ppos] = "callbackHandler";
                    _state [++_spos] = 43;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_tg._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Properties under any algorithm element attach to the algorithm most recently
            // created, which is held in _a until its end tag.
            case 41:
                if ("properties".equals(qName)) {
                    setProperty(_a._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a signing reference, the digest algorithm is stored on _sr, and each
            // transform is appended to _v6 in document order, tagged with its element and
            // algorithm names.
            case 42:
                if ("digestMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "partReference", qName);
                    _sr._dmethod = _a;
                    _parent[++_ppos] = "digestMethod";
                    _state [++_spos] = 41;
                }
                else if ("transform".equals(qName)) {
                    _a = getAlgorithm(attrs, "partReference", qName);
                    _v6.addElement(_a);
                    _a._elemName = "partReference";
                    _a._algoName = qName;
                    _parent[++_ppos] = "transform";
                    _state [++_spos] = 41;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a generator callback handler, a key store and key entries are collected for a
            // store built at close, and basicAuth supplies credentials directly.
            case 43:
                if ("keyStore".equals(qName)) {
                    _ks = getKeyStore(attrs);
                    _parent[++_ppos] = "keyStore";
                    _state [++_spos] = 1;
                }
                else if ("key".equals(qName)) {
                    _v1.addElement(getKeyInfo(attrs));
                    _parent[++_ppos] = "key";
                    _state [++_spos] = 1;
                }
                else if ("basicAuth".equals(qName)) {
                    // The user id is stored as trimmed. A present password is stored as a char
                    // array; an absent one leaves _userpwd unset.
                    _tg._cbhandler._username = WSSUtils.trim(attrs.getValue("userid"));
                    value = WSSUtils.trim(attrs.getValue("password"));
                    if (value != null) _tg._cbhandler._userpwd = value.toCharArray();
                    _parent[++_ppos] = "basicAuth";
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_tg._cbhandler._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Consumer signingInfo mirrors the generator case. Its partReference must name a
            // required integrity part from _nRInt, and it opens state 61 for digest and
            // transforms.
            case 51:
                if ("canonicalizationMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "signingInfo", qName);
                    _sc._cmethod = _a;
                    _parent[++_ppos] = "canonicalizationMethod";
                    _state [++_spos] = 41;
                }
                else if ("signatureMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "signingInfo", qName);
                    _sc._smethod = _a;
                    _parent[++_ppos] = "signatureMethod";
                    _state [++_spos] = 41;
                }
                else if ("signingKeyInfo".equals(qName)) {
                    _sc._kiname = WSSUtils.trim(attrs.getValue("keyinfoRef"));
                    _parent[++_ppos] = "signingKeyInfo";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateCommonConfig.ReferencePartConfImpl rp; 
                    
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        rp = (PrivateCommonConfig.ReferencePartConfImpl) _nRInt.get(target);
                        if (rp == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "signingInfo/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        _sr = getSignRef(rp);
                    }
                    
                    _parent[++_ppos] = "partReference";
                    _state [++_spos] = 61;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_sc._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Consumer encryptionInfo mirrors the generator case, with partReference resolved
            // against required confidentiality parts in _nRConf.
            case 52:
                if ("encryptionMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "encryptionInfo", qName);
                    _ec._dmethod = _a;
                    _parent[++_ppos] = "encryptionMethod";
                    _state [++_spos] = 41;
                }
                else if ("keyEncryptionMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "encryptionInfo", qName);
                    _ec._kmethod = _a;
                    _parent[++_ppos] = "keyEncryptionMethod";
                    _state [++_spos] = 41;
                }
                else if ("encryptionKeyInfo".equals(qName)) {
                    _ec._kiname = WSSUtils.trim(attrs.getValue("keyinfoRef"));
                    _parent[++_ppos] = "encryptionKeyInfo";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateCommonConfig.ReferencePartConfImpl rp; 
                    
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        rp = (PrivateCommonConfig.ReferencePartConfImpl) _nRConf.get(target);
                        if (rp == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "encryptionInfo/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        _ec._reference = rp;
                    }
                    
                    _parent[++_ppos] = "partReference";    
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_ec._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;

            // The consumer keyInfo keeps only the locator and token names; unlike the generator
            // side, keyLocatorMapping stores no key name here.
            case 53:
                if ("keyLocatorMapping".equals(qName)) {
                    _kic._klname = WSSUtils.trim(attrs.getValue("locatorRef"));
                    _parent[++_ppos] = "keyLocatorMapping";
                    _state [++_spos] = 1;
                }
                else if ("tokenReference".equals(qName)) {
                    _kic._tcname = WSSUtils.trim(attrs.getValue("tokenRef"));
                    _parent[++_ppos] = "tokenReference";
                    _state [++_spos] = 1;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_kic._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // Inside a tokenConsumer, linking to an extension required token works as on the
            // generator side, through _nRSecToken with a value type check, but no callback handler
            // is copied.
            case 55:
                if ("valueType".equals(qName)) {
                    _tc._type = getValueType(attrs);
                    _parent[++_ppos] = "valueType";
                    _state [++_spos] = 1;
                }
                else if ("partReference".equals(qName)) {
                    
                    String target;
                    PrivateConsumerConfig.TokenConsumerConfImpl t;
                    
                    target = WSSUtils.trim(attrs.getValue("part"));
                    if ((target != null) && (target.length() > 0)) {
                        t = (PrivateConsumerConfig.TokenConsumerConfImpl) _nRSecToken.get(target);
                        if (t == null) {
                            String m = Messages.getString("8044", 
                                new Object[] { target, "tokenConsumer/" + qName + "/@part" });
                            throw new SAXException(m);   
                        }
                        if (!_tc._type.equals(t._type)) {
                            String m = Messages.getString("8045", 
                                new Object[] { _tc._type, t._type });
                            throw new SAXException(m);
                        }
                        // initialize consumer from instance lookup
                        t._name     = _tc._name;
                        t._type     = _tc._type;
                        t._clsname  = _tc._clsname;
                        t._instance = _tc._instance;
                        WSSUtils.copyHashtable(_tc._props, t._props);
                        _tc = t;
                    }
                    
                    _parent[++_ppos] = "partReference";
                    _state [++_spos] = 1;
                }
                else if ("certPathSettings".equals(qName)) {
                    _parent[++_ppos] = "certPathSettings";
                    _state [++_spos] = 62;
                }
                else if ("properties".equals(qName)) {
                    setProperty(_tc._props, attrs);
                    _parent[++_ppos] = "properties";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // A trust anchor accepts only a keyStore child; the store is built and registered when
            // trustAnchor closes.
            case 56:
                if ("keyStore".equals(qName)) {
                    _ks = getKeyStore(attrs);
                    _parent[++_ppos] = "keyStore";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // A consumer signing reference is read like the generator one, except that transforms
            // are not tagged with element and algorithm names.
            case 61:
                if ("digestMethod".equals(qName)) {
                    _a = getAlgorithm(attrs, "partReference", qName);
                    _sr._dmethod = _a;
                    _parent[++_ppos] = "digestMethod";
                    _state [++_spos] = 41;
                }
                else if ("transform".equals(qName)) {
                    _a = getAlgorithm(attrs, "partReference", qName);
                    _v6.addElement(_a);
                    _parent[++_ppos] = "transform";
                    _state [++_spos] = 41;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;
                
            // The trust anchor name is resolved against _nTAnc when the consumer binding closes,
            // so a trustAnchor element may appear before or after the tokenConsumer that names it.
            case 62:
                if ("trustAnchorRef".equals(qName)) {
                    _tc._taname = WSSUtils.trim(attrs.getValue("ref"));
                    _parent[++_ppos] = "trustAnchorRef";
                    _state [++_spos] = 1;
                }
                else if ("trustAnyCertificate".equals(qName)) {
                    _tc._trustany = true;
                    _parent[++_ppos] = "trustAnyCertificate";
                    _state [++_spos] = 1;
                }
                else unknownStartElement(qName, _parent, _ppos, _xml);
                break;

            // In the binding, a child of a leaf is reported and then the state error 8040 is
            // thrown as well, which is stricter than the extension handler.
            case 1:
                unknownStartElement(qName, _parent, _ppos, _xml);
                // falls through
            default: 
                throw new SAXException(Messages.getString("8040", new Integer(_state[_spos])));                
        }                     
    }
    
    /**
     * Handles end tags of the binding document: it files each finished object and, when a
     * generator or consumer binding closes, resolves every name reference gathered inside it.
     */
    protected void _bndEndElement(String qName) throws SAXException {
    
        int    s;
        
        switch (_state[_spos]) {
            case 0:
                unknownEndElement(qName, _parent, _ppos, _xml);        
                break;
            // End tags of skipped descriptions and ports reach these states without a match and
            // are ignored.
            case 2:
            case 3:
                if (_parent[_ppos].equals(qName)) {
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                break; 
            case 1:
            case 5:
                if (_parent[_ppos].equals(qName)) {
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // All key info, locator and token names are resolved here rather than as elements
            // arrive, so keyInfo, keyLocator and tokenGenerator may appear before or after the
            // signingInfo and encryptionInfo that use them within this binding.
            case 8:
                if (_parent[_ppos].equals(qName)) {
                    
                    int sn = _v2.size();
                    int en = _v3.size();
                    s = sn + en;
                    if (s > 0) {
                        Configuration[] g = new Configuration[s]; 
                        int si = 0, ei = 0, gi = 0; 
                        PrivateGeneratorConfig.SignatureGeneratorConfImpl s1 = null; 
                        PrivateGeneratorConfig.EncryptionGeneratorConfImpl e1 = null; 
                        PrivateGeneratorConfig.KeyInfoGeneratorConfImpl k1, k2; 
                        String kref, rref; 
                        KeyLocator ll; 
                        PrivateGeneratorConfig.TokenGeneratorConfImpl t0, t1; 
                        // merge signers and encryptors into one list, ordered by part order
                        while ((si < sn) || (ei < en)) {
                            if ((s1 == null) && (si < sn)) {
                                s1 = (PrivateGeneratorConfig.SignatureGeneratorConfImpl) _v2.elementAt(si);
                                
                                //
                                // ONLY ONE KEY INFO ASSERTED WITHIN A SIGNER CONF
                                //
                                kref = s1._kiname; 
                                // A signer without keyinfoRef keeps no key info. Otherwise the
                                // name must be in _nKInfo, or 8044 is raised with the
                                // signingKeyInfo attribute path.
                                if ((kref != null) && (kref.length() > 0)) {
                                                                        
                                    k1 = (PrivateGeneratorConfig.KeyInfoGeneratorConfImpl) _nKInfo.get(kref); 
                                    if (k1 == null) {
                                        String m = Messages.getString("8044", 
                                            new Object[] { kref, "signingInfo/signingKeyInfo/@keyinfoRef" });
                                        throw new SAXException(m);
                                    }
                                    
                                    // The key info's locator name must match a locator registered
                                    // when its keyLocator closed; the locator object is stored on
                                    // the key info.
                                    rref = k1._klname; 
                                    if ((rref != null) && (rref.length() > 0)) {
                                                                               
                                        ll = (KeyLocator) _nKLoc.get(rref);
                                        if (ll == null) {
                                            String m = Messages.getString("8044", 
                                                new Object[] { rref, "keyInfo/keyLocatorMapping/@locatorRef" });
                                            throw new SAXException(m);
                                        }
                                        k1._klocator = ll;
                                    }
                                    
                                    // The token name is searched in _nToken, which holds extension
                                    // securityToken names and binding tokenGenerator names. The
                                    // found token is marked for signing and linked to the key
                                    // info.
                                    kref = k1._tgname;
                                    if ((kref != null) && (kref.length() > 0)) {
                                        t1 = (PrivateGeneratorConfig.TokenGeneratorConfImpl) _nToken.get(kref);
                                        if (t1 == null) {
                                            String m = Messages.getString("8044", 
                                                new Object[] { kref, "keyInfo/tokenReference/@tokenRef" });
                                            throw new SAXException(m);
                                        }
                                        t1._sign = true;
                                        k1._tgen = t1;
                                    }                                
                                    
                                    s1._kinfo = k1;
                                }
                            }
                                                                                   
                            // The pending encryptor's key info, locator and token are resolved the
                            // same way, and the token is marked for encryption instead.
                            if ((e1 == null) && (ei < en)) {
                                e1 = (PrivateGeneratorConfig.EncryptionGeneratorConfImpl) _v3.elementAt(ei);
                                
                                //
                                // ONLY ONE KEY INFO ASSERTED WITHIN AN ENCRYPTOR CONF
                                //
                                kref = e1._kiname; 
                                if ((kref != null) && (kref.length() > 0)) {
                                    k2 = (PrivateGeneratorConfig.KeyInfoGeneratorConfImpl) _nKInfo.get(kref); 
                                    if (k2 == null) {
                                        String m = Messages.getString("8044", 
                                            new Object[] { kref, "encryptionInfo/encryptionKeyInfo/@keyinfoRef" });
                                        throw new SAXException(m);
                                    }
                                    
                                    rref = k2._klname; 
                                    if ((rref != null) && (rref.length() > 0)) {
                                         ll = (KeyLocator) _nKLoc.get(rref); 
                                         if (ll == null) {
                                            String m = Messages.getString("8044", 
                                                new Object[] { rref, "keyInfo/keyLocatorMapping/@locatorRef" });
                                            throw new SAXException(m);
                                        }
                                        k2._klocator = ll; 
                                    }
                                    
                                    kref = k2._tgname;
                                    if ((kref != null) && (kref.length() > 0)) {
                                        t0 = (PrivateGeneratorConfig.TokenGeneratorConfImpl) _nToken.get(kref);
                                        if (t0 == null) {
                                            String m = Messages.getString("8044", 
                                                new Object[] { kref, "keyInfo/tokenReference/@tokenRef" });
                                            throw new SAXException(m);
                                        }
                                        t0._encrypt = true;
                                        k2._tgen = t0;
                                    }
                                                                        
                                    e1._kinfo = k2;
                                }
                            }                                                                               
                            
                            // Once the encryptors are used up, the pending signer is emitted. The
                            // loop only runs while one list has entries, so a signer is pending at
                            // this point.
                            if (e1 == null) {
                                g[gi++] = s1;
                                s1 = null;
                                si++;
                            }
                            else if ((s1 != null) && (getMaximumOrder(s1._references) <= e1._reference._order)) {
                                g[gi++] = s1;
                                s1 = null;
                                si++;           
                            }
                            else {
                                g[gi++] = e1;  
                                e1 = null;
                                ei++;     
                            }
                        }                     
                                            
                        // _ops mixes signer and encryptor configs in the merged order; both
                        // vectors are emptied for reuse by a later binding.
                        _gconfig._ops = g;
                        _v2.removeAllElements();
                        _v3.removeAllElements();
                    }
                                            
                    // Token generators from _v4 become _tgens in document order.
                    s = _v4.size();
                    if (s > 0) {
                        PrivateGeneratorConfig.TokenGeneratorConfImpl[] x = 
                            new PrivateGeneratorConfig.TokenGeneratorConfImpl[s];
                        for (int i=0; i < s; i++)
                            x[i] = (PrivateGeneratorConfig.TokenGeneratorConfImpl) _v4.elementAt(i);
                        _gconfig._tgens = x;
                        _v4.removeAllElements();
                    }
                                            
                    // Clearing both tables scopes key info and locator names to this generator
                    // binding, so a later consumer binding cannot resolve names declared here.
                    _nKInfo.clear();
                    _nKLoc.clear();

                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                break;
                
            // When the consumer binding closes, the signature consumers, encryption consumers and
            // token consumers are built into arrays, and their name references are resolved.
            case 9:
                if (_parent[_ppos].equals(qName)) {
                    s = _v2.size();
                    if (s > 0) {
                        
                        PrivateConsumerConfig.SignatureConsumerConfImpl[] x =
                            new PrivateConsumerConfig.SignatureConsumerConfImpl[s];
                       
                        PrivateConsumerConfig.KeyInfoConsumerConfImpl k; 
                        String kref, rref; 
                        KeyLocator ll; 
                        PrivateConsumerConfig.TokenConsumerConfImpl t;
                       
                        // A verifier without keyinfoRef stays in the array with no key info; with
                        // one, the key info, its locator and its token must all resolve, or 8044
                        // is raised.
                        for (int i=0; i < s; i++) {
                            x[i] = (PrivateConsumerConfig.SignatureConsumerConfImpl) _v2.elementAt(i);
                            
                            //
                            // ONLY ONE KEY INFO ASSERTED WITHIN A VERIFIER CONF
                            //
                            kref = x[i]._kiname; 
                            if ((kref == null) || (kref.length() <= 0)) continue; 
                            k = (PrivateConsumerConfig.KeyInfoConsumerConfImpl) _nKInfo.get(kref); 
                            if (k == null) {
                                String m = Messages.getString("8044", 
                                    new Object[] { kref, "signingInfo/signingKeyInfo/@keyinfoRef" });
                                throw new SAXException(m);
                            }
                            
                            rref = k._klname; 
                            if ((rref != null) && (rref.length() > 0)) {
                                ll = (KeyLocator) _nKLoc.get(rref);
                                if (ll == null) {
                                    String m = Messages.getString("8044", 
                                        new Object[] { rref, "keyInfo/keyLocatorMapping/@locatorRef" });
                                    throw new SAXException(m);
                                }
                                k._klocator = ll;
                            }
                            
                            //-----------------------------------------------
                            // initialize receive token
                            //-----------------------------------------------
                            kref = k._tcname;
                            // Tokens are searched in _nRToken, which holds required token names
                            // and tokenConsumer names; the match is marked for verification.
                            if ((kref != null) && (kref.length() > 0)) {
                                t = (PrivateConsumerConfig.TokenConsumerConfImpl) _nRToken.get(kref);
                                if (t == null) {
                                    String m = Messages.getString("8044", 
                                        new Object[] { kref, "keyInfo/tokenReference/@tokenRef" });
                                    throw new SAXException(m);
                                }
                                t._verify = true;
                                k._tcon = t;
                            }
                            
                            x[i]._kinfo = k;
                        }
                        _cconfig._scons = x;
                        _v2.removeAllElements();
                    }
                                            
                    // Encryption consumers resolve key info, locator and token the same way, and
                    // the token is marked for decryption.
                    s = _v3.size(); 
                    if (s > 0) {
                        PrivateConsumerConfig.EncryptionConsumerConfImpl[] x = 
                            new PrivateConsumerConfig.EncryptionConsumerConfImpl[s];
                       
                        PrivateConsumerConfig.KeyInfoConsumerConfImpl k; 
                        String kref, rref; 
                        KeyLocator ll; 
                        PrivateConsumerConfig.TokenConsumerConfImpl t;

                        for (int i=0; i < s; i++) {
                            x[i] = (PrivateConsumerConfig.EncryptionConsumerConfImpl) _v3.elementAt(i);
                            
                            //
                            // ONLY ONE KEY INFO ASSERTED WITHIN A CONSUMER CONF
                            //
                            kref = x[i]._kiname; 
                            if ((kref == null) || (kref.length() <= 0)) continue; 
                            k = (PrivateConsumerConfig.KeyInfoConsumerConfImpl) _nKInfo.get(kref); 
                            if (k == null) {
                                String m = Messages.getString("8044", 
                                    new Object[] { kref, "encryptionInfo/encryptionKeyInfo/@keyinfoRef" });
                                throw new SAXException(m);
                            }
                            
                            rref = k._klname; 
                            if ((rref != null) && (rref.length() > 0)) {
                                ll = (KeyLocator) _nKLoc.get(rref);
                                if (ll == null) {
                                    String m = Messages.getString("8044", 
                                        new Object[] { rref, "keyInfo/keyLocatorMapping/@locatorRef" });
                                    throw new SAXException(m);
                                }
                                k._klocator = ll;
                            }
                            
                            //-----------------------------------------------
                            // initialize receive token
                            //-----------------------------------------------
                            kref = k._tcname;
                            if ((kref != null) && (kref.length() > 0)) {
                                t = (PrivateConsumerConfig.TokenConsumerConfImpl) _nRToken.get(kref);
                                if (t == null) {
                                    String m = Messages.getString("8044", 
                                        new Object[] { kref, "keyInfo/tokenReference/@tokenRef" });
                                    throw new SAXException(m);
                                }
                                t._decrypt = true;
                                k._tcon = t;
                            }
                            
                            x[i]._kinfo = k;
                        }
                        _cconfig._econs = x;
                        _v3.removeAllElements();
                    }
                                            
                    // Token consumers with a trust anchor name must find a store in _nTAnc; those
                    // without a name are kept with no anchor.
                    s = _v4.size();
                    if (s > 0) {
                        PrivateConsumerConfig.TokenConsumerConfImpl[] x = 
                            new PrivateConsumerConfig.TokenConsumerConfImpl[s];
                                               
                        KeyStoreSupport t; 
                        String tref; 
                       
                        for (int i=0; i < s; i++) {
                            x[i] = (PrivateConsumerConfig.TokenConsumerConfImpl) _v4.elementAt(i);
                            
                            //
                            // ONLY ONE TRUST ANCHOR ASSERTED WITHIN A CONSUMER CONF
                            //
                            tref = x[i]._taname; 
                            if ((tref == null) || (tref.length() <= 0)) continue; 
                            t = (KeyStoreSupport) _nTAnc.get(tref); 
                            if (t == null) {
                                String m = Messages.getString("8044", 
                                    new Object[] { tref, "certPathSettings/trustAnchorRef/@ref" });
                                throw new SAXException(m);
                            }
                            x[i]._tanchor = t;                            
                        }
                        _cconfig._tcons = x;
                        _v4.removeAllElements();
                    }

                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                                
            // Closing a generator signingInfo stores the collected signing references on the
            // signer and appends it to _v2; that document order is the signer order used in the
            // merge.
            case 31:
                if (_parent[_ppos].equals(qName)) {
                    s = _v5.size();
                    if (s > 0) {
                        PrivateCommonConfig.SigningReferenceConfImpl[] x = 
                            new PrivateCommonConfig.SigningReferenceConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.SigningReferenceConfImpl) _v5.elementAt(i);
                        _sg._references = x;
                        _v5.removeAllElements();
                    }
                    _v2.addElement(_sg);
                    _sg = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // Encryptors are appended to _v3 in document order, which is the order the merge takes
            // them in.
            case 32:
                if (_parent[_ppos].equals(qName)) {
                    _v3.addElement(_eg);
                    _eg = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // The key info becomes resolvable under its own name once its end tag is seen.
            case 33:
                if (_parent[_ppos].equals(qName)) {
                    _nKInfo.put(_kig._name, _kig);
                    _kig = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // The locator's key list stays null when no keys elements were read.
            case 34:
            case 54:
                if (_parent[_ppos].equals(qName)) {
                    
                    PrivateCommonConfig.KeyInformationConfImpl[] k = null; 
                    s = _v1.size(); 
                    if (s > 0) {
                        k = new PrivateCommonConfig.KeyInformationConfImpl[s];
                        
                        for (int i=0; i < s; i++)
                            k[i] = (PrivateCommonConfig.KeyInformationConfImpl) _v1.elementAt(i);
                        
                        _v1.removeAllElements();
                    }
                    
                    _kl._kilist = k;
                    WSSConstants cl;
                    // State 34 is a generator key locator and uses the generator factory's
                    // constants; state 54 uses the consumer factory's. The loaded locator is
                    // registered under _kl._name.
                    cl = (_state[_spos] == 34) ? _gconfig._factory.getConstants() :
                                                     _cconfig._factory.getConstants();
                    _nKLoc.put(_kl._name, loadKeyLoc(_bundle, _kl, cl));
                    _kl = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                                
            // The finished generator, possibly the linked extension object, is appended to _v4 and
            // registered in _nToken under its current name.
            case 35:
                if (_parent[_ppos].equals(qName)) {
                    _v4.addElement(_tg);
                    _nToken.put(_tg._name, _tg);
                    _tg = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // Clearing _a ends the scope in which properties attach to that algorithm.
            case 41:
                if (_parent[_ppos].equals(qName)) {
                    _a = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // _reqcopy is set when any transform differs from exclusive canonicalization. For
            // example, transforms [exc-c14n] leave it unset here, while [exc-c14n, another URI]
            // set it.
            case 42:
                if (_parent[_ppos].equals(qName)) {
                    s = _v6.size();
                    if (s > 0) {
                        PrivateCommonConfig.AlgorithmConfImpl[] x = 
                            new PrivateCommonConfig.AlgorithmConfImpl[s];
                        for (int i=0; i < s; i++) {
                            x[i] = (PrivateCommonConfig.AlgorithmConfImpl) _v6.elementAt(i);
                            if (!"http://www.w3.org/2001/10/xml-exc-c14n#".equals(x[i]._algo))
                                _sr._reqcopy = true;
                        }
                        _sr._transforms = x;
                        _v6.removeAllElements();
                    }
                    _v5.addElement(_sr);
                    _sr = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // A store is built only when a keyStore element was read, using the key entries
            // collected in _v1 and the generator constants; with no keyStore, the callback handler
            // gets no store from this step.
            case 43:
                if (_parent[_ppos].equals(qName)) {
                    
                    if (_ks != null) {
                        
                        PrivateCommonConfig.KeyInformationConfImpl[] k = null;  
                        s = _v1.size(); 
                        if (s > 0) {
                            k = new PrivateCommonConfig.KeyInformationConfImpl[s];
                            for (int i=0; i < s; i++)
                                k[i] = (PrivateCommonConfig.KeyInformationConfImpl) _v1.elementAt(i);
                            _v1.removeAllElements();
                        }

                        KeyStoreSupport c = KeyStoreSupport.newInstance();
                        c.init(_bundle, _gconfig._factory.getConstants(), 
                            _ks, k, -1L);
                        _tg._cbhandler._kstore = c;
                        _ks = null;
                    }
                    
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // A consumer signingInfo is filed like the generator one: its references go on the
            // config, and the config is appended to _v2.
            case 51:
                if (_parent[_ppos].equals(qName)) {
                    s = _v5.size();
                    if (s > 0) {
                        PrivateCommonConfig.SigningReferenceConfImpl[] x = 
                            new PrivateCommonConfig.SigningReferenceConfImpl[s];
                        for (int i=0; i < s; i++) 
                            x[i] = (PrivateCommonConfig.SigningReferenceConfImpl) _v5.elementAt(i);
                        _sc._references = x;
                        _v5.removeAllElements();
                    }
                    _v2.addElement(_sc);
                    _sc = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // A consumer encryptionInfo is appended to _v3 for resolution when the consumer
            // binding closes.
            case 52:
                if (_parent[_ppos].equals(qName)) {
                    _v3.addElement(_ec);
                    _ec = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;

            // A consumer key info is registered by name in the same _nKInfo table as generator key
            // infos.
            case 53:
                if (_parent[_ppos].equals(qName)) {
                    _nKInfo.put(_kic._name, _kic);
                    _kic = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // When the extension caller's type equals this consumer's value type, the consumer is
            // flagged as the caller's token and receives the caller's properties and config. For
            // example, a caller of type X and a tokenConsumer with valueType X are linked.
            case 55:
                if (_parent[_ppos].equals(qName)) {
                    
                    //
                    // Inherit the caller's authentication properties
                    //
                    if ((_cconfig._caller != null) && 
                        (_tc._type.equals(_cconfig._caller._type))) {
                        _tc._caller = true;
                        _tc._cprops = _cconfig._caller.getProperties();
                        _tc._callerConfig = _cconfig._caller;
                    }
                                        
                    _v4.addElement(_tc);
                    _nRToken.put(_tc._name, _tc);
                    _tc = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // A trust anchor store is built without a key list and registered under _nameTA. With
            // no keyStore child, nothing is registered, so a trustAnchorRef naming it fails with
            // 8044 when the consumer binding closes.
            case 56:
                if (_parent[_ppos].equals(qName)) {
                    
                    if (_ks != null) {
                        KeyStoreSupport c = KeyStoreSupport.newInstance();
                        c.init(_bundle, _cconfig._factory.getConstants(), 
                            _ks, null, -1L);
                        _nTAnc.put(_nameTA, c);
                        _ks = null;
                    }   
                    
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // A consumer signing reference is finished as on the generator side: transforms go
            // into an array, _reqcopy is set as needed, and the reference is appended to _v5.
            case 61:
                if (_parent[_ppos].equals(qName)) {
                    s = _v6.size();
                    if (s > 0) {
                        PrivateCommonConfig.AlgorithmConfImpl[] x = 
                            new PrivateCommonConfig.AlgorithmConfImpl[s];
                        for (int i=0; i < s; i++) {
                            x[i] = (PrivateCommonConfig.AlgorithmConfImpl) _v6.elementAt(i);
                            if (!"http://www.w3.org/2001/10/xml-exc-c14n#".equals(x[i]._algo))
                                _sr._reqcopy = true;
                        }
                        _sr._transforms = x;
                        _v6.removeAllElements();
                    }
                    _v5.addElement(_sr);
                    _sr = null;
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // certPathSettings only selected which token consumer to update, so its end tag just
            // pops.
            case 62:
                if (_parent[_ppos].equals(qName)) {
                    _parent[_ppos--] = null;
                    _state [_spos--] = 0;
                }
                else unknownEndElement(qName, _parent, _ppos, _xml);
                break;
                
            // An end tag in any state the binding handler does not define raises 8040 with that
            // state.
            default: 
                throw new SAXException(Messages.getString("8040", new Integer(_state[_spos])));
        }                     
    }  
}
