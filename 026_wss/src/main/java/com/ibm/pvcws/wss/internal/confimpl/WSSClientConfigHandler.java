/*
 * Reads the client-side web services security settings for one service reference and port from two
 * SAX-parsed documents: an extension document handled by _extStartElement and _extEndElement, and
 * a binding document handled by _bndStartElement and _bndEndElement. Each pair runs a state
 * machine whose stacks _state/_spos and _parent/_ppos belong to the superclass; a start tag that
 * is entered pushes its element name and a new state, and the matching end tag pops both. The
 * extension pass creates the request generator and response consumer configurations and registers
 * named parts and tokens. The binding pass must run afterwards, because it requires those
 * configurations and names, and it adds algorithms, key infos, key locators, token settings and
 * trust anchors. Scratch vectors _v1 to _v6 and several name maps are shared by all sections, and
 * each section turns what its children collected into arrays on the configuration when it closes.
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

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class generates the appropriate configuration information 
 * for use on the client side based on raw settings from the configuration files.
 */
public class WSSClientConfigHandler extends WCTMEWSSConfigHandler
{

   /**
    * Qualified names of the two root elements: _extStartElement leaves state 0 only on WCE, and
    * _bndStartElement leaves it only on WCB, so any other root is handed to unknownStartElement.
    */
   private static final String WCE  = "com.ibm.etools.webservice.wscext:WsClientExtension";
   private static final String WCB  = "com.ibm.etools.webservice.wscbnd:ClientBinding";
   /**
    * Element names used by both documents for the service-reference and port levels; in each
    * handler they drive states 2 and 3.
    */
   private static final String SR   = "serviceRefs";
   private static final String PQB  = "portQnameBindings";
   /**
    * Per-port element names of the extension document and its generator and consumer children;
    * their binding counterparts SRGBC and SRCBC may only open after the matching extension child
    * has set _gconfig or _cconfig.
    */
   private static final String CSC  = "clientServiceConfig";
   private static final String SRGSC= "securityRequestGeneratorServiceConfig";
   private static final String SRGBC= "securityRequestGeneratorBindingConfig";
   private static final String SRCSC= "securityResponseConsumerServiceConfig";
   private static final String SRCBC= "securityResponseConsumerBindingConfig";
   /**
    * Attribute names whose trimmed values must equal _sdesc and _sport for a serviceRefs or
    * portQnameBindings element to be entered.
    */
   private static final String SRLINK = "serviceRefLink";
   private static final String PQLINK = "portQnameLocalNameLink";

   /**
    * This protected constructor restricts creation of this class.
    */
   protected WSSClientConfigHandler() {}

   /**
    * Obtains the copyright string.
    * @return   a string for serviceability.
    */
   static String copyright()
   {
      // Returns a constant text and reads or changes no handler state.
      return "\n\n(C) Copyright Acme Software 2003, 2006.\n\n";
   }

   /**
    * Handles each start tag of the extension document by switching on the top of the state stack,
    * _state[_spos]. An element that is entered pushes its name on _parent and a new state on
    * _state, which _extEndElement pops when the same name closes. Entering the generator or the
    * consumer creates a fresh configuration object. Tokens and message parts are queued in _v3 and
    * _v4 until their enclosing element ends.
    */
   protected void _extStartElement(String qName, Attributes atts) throws SAXException
   {
      PrivateGeneratorConfig gconfig;
      PrivateConsumerConfig cconfig;
      // States: 0 top level, 1 skipped content, 2 client extension, 3 service ref,
      // 4 port binding, 5 client service config, 6 generator, 7 consumer,
      // 11-16 parts and timestamps below generator or consumer
      switch(_state[_spos])
      {
         // Only the WCE root moves to state 2; any other root is reported and the state stays 0,
         // so its children are reported here as well.
         case 0:
         {
            if(WCE.equals(qName))
            {
               _parent[++_ppos] = WCE;
               _state[++_spos]  = 2;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // State 1 marks content whose children are not interpreted. Nothing is pushed, so the
         // child's later end tag does not match _parent[_ppos] and is reported by _extEndElement.
         case 1:
         {
            unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 2:
         {
            // Only the serviceRefs whose trimmed serviceRefLink equals _sdesc is entered. Other
            // serviceRefs elements are neither pushed nor reported, so their children also arrive
            // in state 2 and are passed over. Example: with _sdesc equal to L, a serviceRefs
            // carrying L moves to state 3, while one carrying M leaves the state at 2.
            if(SR.equals(qName))
            {
               String val = WSSUtils.trim(atts.getValue(SRLINK));
               if(val!=null && val.equals(_sdesc))
               {
                  _parent[++_ppos] = SR;
                  _state[++_spos]  = 3;
               }
            }
            break;
         }
         case 3:
         {
            // The same filter one level down: the portQnameBindings whose portQnameLocalNameLink
            // equals _sport opens state 4, and other ports are skipped without a report.
            if(PQB.equals(qName))
            {
               String val = WSSUtils.trim(atts.getValue(PQLINK));
               if(val!=null && val.equals(_sport))
               {
                  _parent[++_ppos] = PQB;
                  _state[++_spos]  = 4;
               }
            }
            break;
         }
         case 4:
         {
            if(CSC.equals(qName))
            {
               // A non-empty actoruri is kept in _actorURI until this clientServiceConfig closes,
               // and a consumer created inside copies it. A missing or empty attribute leaves
               // _actorURI unchanged.
               String val2 = WSSUtils.trim(atts.getValue("actoruri"));
               if(val2 != null  && val2.length() > 0) _actorURI = val2;
               _parent[++_ppos] = CSC;
               _state[++_spos]  = 5;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 5:
         {
            if(SRGSC.equals(qName))
            {
               try
               {
                  // Creating the generator configuration can fail with a WSSException; it is
                  // rethrown as a SAXException carrying only the message, which stops the parse at
                  // this element.
                  gconfig    = new PrivateGeneratorConfig();
               }
               catch(WSSException wsse)
               {
                  throw new SAXException(wsse.getMessage());
               }
               String val = WSSUtils.trim(atts.getValue("actor"));
               // The generator's own actor is stored in _tact only when it is non-empty;
               // addTimestamp later passes it to getTimeGen.
               if(val != null && val.length() > 0) gconfig._tact = val;
               // The binding handler throws on SRGBC while _gconfig is null, which ties the
               // binding parse to a completed extension parse.
               _gconfig = gconfig;
               _parent[++_ppos] = SRGSC;
               _state[++_spos]  = 6;
            }
            else if(SRCSC.equals(qName))
            {
               try
               {
                  cconfig    = new PrivateConsumerConfig();
               }
               catch(WSSException wsse)
               {
                  throw new SAXException(wsse.getMessage());
               }
               // The consumer takes its actor from the enclosing clientServiceConfig instead of an
               // attribute of its own, so _mact is null when actoruri was absent.
               cconfig._mact = _actorURI;
               _cconfig = cconfig;
               _parent[++_ppos] = SRCSC;
               _state[++_spos]  = 7;
            }
            else if("properties".equals(qName))
            {
               // These properties are copied only into the configurations that already exist when
               // the element is read. A properties element placed before the generator or consumer
               // therefore does not reach the one created later. Its children are skipped in state
               // 1.
               if(_gconfig!=null) setProperty(_gconfig._props,atts);
               if(_cconfig!=null) setProperty(_cconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }

         // request generator
         case 6:
         {
            if("integrity".equals(qName))
            {
               // An integrity part is built with both getRefPart flags true. A non-empty name
               // registers it in _nInt, where a binding partReference under signingInfo looks it
               // up. The part becomes _rp, which collects messageParts until integrity closes.
               PrivateCommonConfig.ReferencePartConfImpl rp =
                  getRefPart(atts,qName,true,true);
               if(rp._name!=null && rp._name.length()>0) _nInt.put(rp._name,rp);
               rp._elemName = qName;
               _rp = rp;
               _parent[++_ppos] = "integrity";
               _state[++_spos]  = 11;
            }
            else if("confidentiality".equals(qName))
            {
               // Confidentiality differs from integrity only in the last getRefPart flag and in
               // registering under _nConf, which the binding encryptionInfo partReference
               // searches.
               PrivateCommonConfig.ReferencePartConfImpl rp =
                  getRefPart(atts,qName,true,false);
               if(rp._name!=null && rp._name.length()>0) _nConf.put(rp._name,rp);
               rp._elemName = qName;
               _rp = rp;
               _parent[++_ppos] = "confidentiality";
               _state[++_spos]  = 12;
            }
            else if("securityToken".equals(qName))
            {
               // Each securityToken is queued in _v3 for the generator's _stokens array and, when
               // named, stored in _nToken. The binding keyInfo tokenReference also looks in
               // _nToken, and token generators closed in the binding are put there under their own
               // names.
               PrivateGeneratorConfig.TokenGeneratorConfImpl t =
                  getSecToken(atts);
               if(t._name!=null && t._name.length()>0) _nToken.put(t._name,t);
               _v3.addElement(t);
               // _treq records that at least one token is configured; the integrity and
               // confidentiality ends set _sreq and _ereq in the same way.
               _gconfig._treq = true;
               _parent[++_ppos] = "securityToken";
               _state[++_spos]  = 1;
            }
            else if("addTimestamp".equals(qName))
            {
               PrivateGeneratorConfig.TimestampGeneratorConfImpl tg = null;
               try
               {
                  // The timestamp is built with the generator actor _tact; a WSSException from
                  // getTimeGen becomes a SAXException with the same message.
                  tg = getTimeGen(atts,_gconfig._tact);
               }
               catch(WSSException wsse)
               {
                  throw new SAXException(wsse.getMessage());
               }
               // The timestamp becomes _tsgen, so the properties accepted in state 13 go to its
               // own property table.
               _gconfig._tsgen = tg;
               _gconfig._tsreq = true;
               _parent[++_ppos] = "addTimestamp";
               _state[++_spos]  = 13;
            }
            else if("properties".equals(qName))
            {
               setProperty(_gconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // response consumer
         case 7:
         {
            if("requiredIntegrity".equals(qName))
            {
               // Consumer parts pass false as the third getRefPart flag, where the generator
               // passes true. They register in _nRInt, and in _nRConf for the confidentiality
               // branch. Unlike the generator branch, _elemName is not set.
               PrivateCommonConfig.ReferencePartConfImpl rp =
                  getRefPart(atts,qName,false,true);
               if(rp._name!=null && rp._name.length()>0) _nRInt.put(rp._name,rp);
               _rp = rp;
               _parent[++_ppos] = "requiredIntegrity";
               _state[++_spos]  = 14;
            }
            else if("requiredConfidentiality".equals(qName))
            {
               PrivateCommonConfig.ReferencePartConfImpl rp =
                  getRefPart(atts,qName,false,false);
               if(rp._name!=null && rp._name.length()>0) _nRConf.put(rp._name,rp);
               _rp = rp;
               _parent[++_ppos] = "requiredConfidentiality";
               _state[++_spos]  = 15;
            }
            else if("requiredSecurityToken".equals(qName))
            {
               // Required tokens reuse _v3. States 6 and 7 cannot nest, and the one that closes
               // empties _v3, so generator and consumer tokens never end up in the same array.
               PrivateConsumerConfig.TokenConsumerConfImpl t =
                  getReqSecToken(atts);
               if(t._name!=null && t._name.length()>0) _nRToken.put(t._name,t);
               _v3.addElement(t);
               _cconfig._treq = true;
               _parent[++_ppos] = "requiredSecurityToken";
               _state[++_spos]  = 1;
            }
            else if("addTimestamp".equals(qName))
            {
               // The consumer timestamp is built with _mact, the actor copied from
               // clientServiceConfig, and becomes _tscon for the properties of state 16.
               PrivateConsumerConfig.TimestampConsumerConfImpl tc =
                  getTimeCon(atts,_cconfig._mact);
               _cconfig._tscon = tc;
               _cconfig._tsreq = true;
               _parent[++_ppos] = "addTimestamp";
               _state[++_spos]  = 16;
            }
            else if("properties".equals(qName))
            {
               setProperty(_cconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }

         // integrity
         case 11:
         {
            if("messageParts".equals(qName))
            {
               // messageParts under a generator part carry a null usage, and each one waits in _v4
               // until the enclosing integrity element closes.
               PrivateCommonConfig.PartConfImpl pp = getPart(atts,null);
               _v4.addElement(pp);
               _parent[++_ppos] = "messageParts";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // confidentiality
         case 12:
         {
            if("messageParts".equals(qName))
            {
               // As for integrity, the parts collect in _v4, which the end of confidentiality
               // drains into _rp._parts.
               PrivateCommonConfig.PartConfImpl pp = getPart(atts,null);
               _v4.addElement(pp);
               _parent[++_ppos] = "messageParts";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 13:
         {
            if("properties".equals(qName))
            {
               // Properties in state 13 target the timestamp generator created by addTimestamp,
               // reached through _gconfig._tsgen.
               setProperty(_gconfig._tsgen._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 14:
         {
            if("messageParts".equals(qName))
            {
               // Consumer message parts inherit the usage of the enclosing required part through
               // _rp._usage, so _rp must still be the part opened in state 14.
               PrivateCommonConfig.PartConfImpl pp = getPart(atts,_rp._usage);
               _v4.addElement(pp);
               _parent[++_ppos] = "messageParts";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 15:
         {
            if("messageParts".equals(qName))
            {
               // The same usage inheritance applies inside requiredConfidentiality, from the part
               // opened in state 15.
               PrivateCommonConfig.PartConfImpl pp = getPart(atts,_rp._usage);
               _v4.addElement(pp);
               _parent[++_ppos] = "messageParts";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 16:
         {
            if("properties".equals(qName))
            {
               // The properties go to the consumer timestamp that addTimestamp stored in
               // _cconfig._tscon.
               setProperty(_cconfig._tscon._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // A state without a case here, for example the binding-only state 8, stops the parse with
         // a SAXException whose message is built from the state number.
         default: throw new SAXException(Messages.getString("8040",new Integer(_state[_spos])));
      }
   }

   /**
    * Mirrors _extStartElement for end tags. When the closing name equals _parent[_ppos], the
    * current section is finished, and both stacks are popped with the vacated slots reset to null
    * and 0. The generator and consumer sections turn the vectors filled by their children into
    * arrays on their configuration at this point.
    */
   protected void _extEndElement(String qName) throws SAXException
   {
      switch(_state[_spos])
      {
         case 0:
         {
            // At top level no element is open, so every end tag, including that of an unrecognised
            // root, goes to unknownEndElement.
            unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 1:
         {
            // Skipped content is left only on the name that was pushed with state 1; end tags of
            // unknown children inside it do not match and are reported instead.
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 2:
         {
            // A non-matching end tag here is ignored without a report; this is how the closing
            // tags of skipped serviceRefs elements and their contents pass through.
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            break;
         }
         case 3:
         {
            // Skipped ports inside the selected serviceRefs close quietly in the same way.
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            break;
         }
         case 4:
         {
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 5:
         {
            if(_parent[_ppos].equals(qName))
            {
               // _actorURI is cleared so that a later clientServiceConfig without actoruri does
               // not inherit this one's actor.
               _actorURI = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 6:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Integrity parts completed in state 11 sit in _v1 and are copied in document order
               // into _gconfig._iparts. With none, _iparts is not assigned at all.
               int n = _v1.size();
               PrivateCommonConfig.ReferencePartConfImpl[] i = null;
               if(n>0)
               {
                  i = new PrivateCommonConfig.ReferencePartConfImpl[n];
                  for(int m=0;m<n;m++)
                     i[m] = (PrivateCommonConfig.ReferencePartConfImpl)_v1.elementAt(m);
                  _gconfig._iparts = i;
                  _v1.removeAllElements();
               }
               // Confidentiality parts completed in state 12 become _cparts in the same way.
               n = _v2.size();
               PrivateCommonConfig.ReferencePartConfImpl[] c = null;
               if(n>0)
               {
                  c = new PrivateCommonConfig.ReferencePartConfImpl[n];
                  for(int m=0;m<n;m++)
                     c[m] = (PrivateCommonConfig.ReferencePartConfImpl)_v2.elementAt(m);
                  _gconfig._cparts = c;
                  _v2.removeAllElements();
               }
               // Token generators from securityToken become _stokens in document order; two
               // securityToken elements, for example, give an array of length 2.
               n = _v3.size();
               PrivateGeneratorConfig.TokenGeneratorConfImpl[] t = null;
               if(n>0)
               {
                  t = new PrivateGeneratorConfig.TokenGeneratorConfImpl[n];
                  for(int m=0;m<n;m++)
                     t[m] = (PrivateGeneratorConfig.TokenGeneratorConfImpl)_v3.elementAt(m);
                  _gconfig._stokens = t;
                  _v3.removeAllElements();
               }
               // Each generator receives the nonce manager from
               // NonceManagerFactory.getClientInstance before its section is popped.
               _gconfig._nmgr = NonceManagerFactory.getClientInstance();
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 7:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The consumer drains the same vectors: required integrity parts from state 14 in
               // _v1, required confidentiality parts from state 15 in _v2, and required tokens in
               // _v3.
               int n = _v1.size();
               PrivateCommonConfig.ReferencePartConfImpl[] i = null;
               if(n>0)
               {
                  i = new PrivateCommonConfig.ReferencePartConfImpl[n];
                  for(int m=0;m<n;m++)
                     i[m] = (PrivateCommonConfig.ReferencePartConfImpl)_v1.elementAt(m);
                  _cconfig._iparts = i;
                  _v1.removeAllElements();
               }
               n = _v2.size();
               PrivateCommonConfig.ReferencePartConfImpl[] c = null;
               if(n>0)
               {
                  c = new PrivateCommonConfig.ReferencePartConfImpl[n];
                  for(int m=0;m<n;m++)
                     c[m] = (PrivateCommonConfig.ReferencePartConfImpl)_v2.elementAt(m);
                  _cconfig._cparts = c;
                  _v2.removeAllElements();
               }
               n = _v3.size();
               PrivateConsumerConfig.TokenConsumerConfImpl[] rs = null;
               if(n>0)
               {
                  rs = new PrivateConsumerConfig.TokenConsumerConfImpl[n];
                  for(int m=0;m<n;m++)
                     rs[m] = (PrivateConsumerConfig.TokenConsumerConfImpl)_v3.elementAt(m);
                  _cconfig._stokens = rs;
                  _v3.removeAllElements();
               }
               // The consumer receives its nonce manager from the same factory call.
               _cconfig._nmgr = NonceManagerFactory.getClientInstance();
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 11:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The part is kept only if it listed at least one messageParts. In that case _rp
               // receives the array, is appended to _v1 and sets _gconfig._sreq. Example: three
               // messageParts give _rp._parts of length 3 and one more entry in _v1. With none,
               // _v1 and _sreq stay unchanged and _rp is not reset here.
               int n = _v4.size();
               PrivateCommonConfig.PartConfImpl[] ppa = null;
               if(n>0)
               {
                  ppa = new PrivateCommonConfig.PartConfImpl[n];
                  for(int m=0;m<n;m++)
                     ppa[m] = (PrivateCommonConfig.PartConfImpl)_v4.elementAt(m);
                  _rp._parts = ppa;
                  _v1.addElement(_rp);
                  _gconfig._sreq = true;
                  _rp = null;
                  _v4.removeAllElements();
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 12:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Confidentiality closes like integrity but feeds _v2 and sets _ereq.
               int n = _v4.size();
               PrivateCommonConfig.PartConfImpl[] ppa = null;
               if(n>0)
               {
                  ppa = new PrivateCommonConfig.PartConfImpl[n];
                  for(int m=0;m<n;m++)
                     ppa[m] = (PrivateCommonConfig.PartConfImpl)_v4.elementAt(m);
                  _rp._parts = ppa;
                  _v2.addElement(_rp);
                  _gconfig._ereq = true;
                  _rp = null;
                  _v4.removeAllElements();
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 14:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Required integrity feeds _v1 and sets _cconfig._vreq, under the same
               // at-least-one-part rule.
               int n = _v4.size();
               PrivateCommonConfig.PartConfImpl[] ppa = null;
               if(n>0)
               {
                  ppa = new PrivateCommonConfig.PartConfImpl[n];
                  for(int m=0;m<n;m++)
                     ppa[m] = (PrivateCommonConfig.PartConfImpl)_v4.elementAt(m);
                  _rp._parts = ppa;
                  _v1.addElement(_rp);
                  _cconfig._vreq = true;
                  _rp = null;
                  _v4.removeAllElements();
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 15:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Required confidentiality feeds _v2 and sets _cconfig._dreq.
               int n = _v4.size();
               PrivateCommonConfig.PartConfImpl[] ppa = null;
               if(n>0)
               {
                  ppa = new PrivateCommonConfig.PartConfImpl[n];
                  for(int m=0;m<n;m++)
                     ppa[m] = (PrivateCommonConfig.PartConfImpl)_v4.elementAt(m);
                  _rp._parts = ppa;
                  _v2.addElement(_rp);
                  _cconfig._dreq = true;
                  _rp = null;
                  _v4.removeAllElements();
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 13:
         {
            // Timestamp sections collect nothing, so closing them only pops the stacks.
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 16:
         {
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // As in the start handler, an unknown state stops the parse with the state number in the
         // message.
         default: throw new SAXException(Messages.getString("8040",new Integer(_state[_spos])));
      }
   }

   /**
    * Handles start tags of the binding document with the same two stacks as the extension handler
    * but its own state numbers. It relies on the extension parse having set _gconfig or _cconfig
    * and having registered part and token names in _nInt, _nConf, _nRInt, _nRConf and the token
    * maps. Named key infos, key locators and trust anchors are stored in maps during this parse
    * and resolved when the generator or consumer binding ends.
    */
   protected void _bndStartElement(String qName, Attributes atts) throws SAXException
   {
      // States: 0 top level, 1 skipped content, 2 client binding, 3 service ref,
      // 5 port binding, 8 generator binding, 9 consumer binding,
      // 31-43 below the generator, 51-62 below the consumer
      switch(_state[_spos])
      {
         case 0:
         {
            // Only the WCB root moves to state 2; any other root is reported and the state stays
            // 0.
            if(WCB.equals(qName))
            {
               _parent[++_ppos] = WCB;
               _state[++_spos]  = 2;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 1:
         {
            unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 2:
         {
            if(SR.equals(qName))
            {
               // The same serviceRefLink filter as in the extension handler, compared with _sdesc.
               String val = WSSUtils.trim(atts.getValue(SRLINK));
               if(val!=null && val.equals(_sdesc))
               {
                  _parent[++_ppos] = SR;
                  _state[++_spos]  = 3;
               }
            }
            break;
         }
         case 3:
         {
            if(PQB.equals(qName))
            {
               String val = WSSUtils.trim(atts.getValue(PQLINK));
               if(val!=null && val.equals(_sport))
               {
                  _parent[++_ppos] = PQB;
                  // In this handler the selected port moves to state 5, not 4; state 4 has no case
                  // here.
                  _state[++_spos]  = 5;
               }
            }
            break;
         }
         case 5:
         {
            if(SRGBC.equals(qName))
            {
               // A generator binding without a generator configuration from the extension document
               // is rejected with an exception naming the element.
               if(_gconfig==null)
                  throw new SAXException(Messages.getString("8043",qName));
               _parent[++_ppos] = SRGBC;
               _state[++_spos]  = 8;
            }
            else if(SRCBC.equals(qName))
            {
               // Likewise, a consumer binding requires a consumer configuration from the extension
               // document.
               if(_cconfig==null)
                  throw new SAXException(Messages.getString("8043",qName));
               _parent[++_ppos] = SRCBC;
               _state[++_spos]  = 9;
            }
            else if("properties".equals(qName))
            {
               // As in the extension document, properties reach only the configurations that exist
               // at this point.
               if(_gconfig!=null) setProperty(_gconfig._props,atts);
               if(_cconfig!=null) setProperty(_cconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            // Elements other than the three above are neither pushed nor reported, so their
            // children are also examined in state 5.
            break;
         }
         // generator binding
         case 8:
         {
            if("signingInfo".equals(qName))
            {
               // Each signingInfo starts a signature generator from getSigGen for the generator
               // configuration; state 31 completes it, and it is queued in _v2 when it closes.
               _sg = getSigGen(atts,_gconfig);
               _parent[++_ppos] = "signingInfo";
               _state[++_spos]  = 31;
            }
            else if("encryptionInfo".equals(qName))
            {
               // Each encryptionInfo starts an encryption generator that state 32 completes and
               // that is queued in _v3 when it closes.
               _eg = getEncGen(atts,_gconfig);
               _parent[++_ppos] = "encryptionInfo";
               _state[++_spos]  = 32;
            }
            else if("keyInfo".equals(qName))
            {
               // Key infos are built with the configuration's factory and, when they close,
               // registered by name in _nKInfo for signingKeyInfo and encryptionKeyInfo lookups.
               _kig = getKeyInfoGen(atts,_gconfig._factory);
               _parent[++_ppos] = "keyInfo";
               _state[++_spos]  = 33;
            }
            else if("keyLocator".equals(qName))
            {
               // A key locator's keys are gathered in _v1 while it is open; when it closes it is
               // loaded and stored by name in _nKLoc.
               _kl = getKeyLoc(atts);
               _parent[++_ppos] = "keyLocator";
               _state[++_spos]  = 34;
            }
            else if("tokenGenerator".equals(qName))
            {
               // The token generator is completed in state 35 and, when it closes, ends up in _v4
               // and _nToken.
               _tg = getTokenGen(atts,_gconfig._factory);
               _parent[++_ppos] = "tokenGenerator";
               _state[++_spos]  = 35;
            }
            else if("properties".equals(qName))
            {
               setProperty(_gconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer binding
         case 9:
         {
            if("signingInfo".equals(qName))
            {
               // The consumer binding mirrors the generator binding with getSigCon, getEncCon,
               // getKeyInfoCon and getTokenCon, numbering its child states from 51.
               _sc = getSigCon(atts,_cconfig);
               _parent[++_ppos] = "signingInfo";
               _state[++_spos]  = 51;
            }
            else if("encryptionInfo".equals(qName))
            {
               _ec = getEncCon(atts,_cconfig);
               _parent[++_ppos] = "encryptionInfo";
               _state[++_spos]  = 52;
            }
            else if("keyInfo".equals(qName))
            {
               _kic = getKeyInfoCon(atts,_cconfig._factory);
               _parent[++_ppos] = "keyInfo";
               _state[++_spos]  = 53;
            }
            else if("keyLocator".equals(qName))
            {
               _kl = getKeyLoc(atts);
               _parent[++_ppos] = "keyLocator";
               _state[++_spos]  = 54;
            }
            else if("tokenConsumer".equals(qName))
            {
               _tc = getTokenCon(atts,_cconfig._factory);
               _parent[++_ppos] = "tokenConsumer";
               _state[++_spos]  = 55;
            }
            else if("trustAnchor".equals(qName))
            {
               // The trust anchor's name is held in _nameTA until the anchor closes, because its
               // KeyStoreSupport can be built only after the keyStore child has been read.
               _nameTA = WSSUtils.trim(atts.getValue("name"));
               _parent[++_ppos] = "trustAnchor";
               _state[++_spos]  = 56;
            }
            else if("properties".equals(qName))
            {
               setProperty(_cconfig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }

         // generator signing info
         case 31:
         {
            if("canonicalizationMethod".equals(qName))
            {
               // Each algorithm is stored on the signature and also in _a, so that a properties
               // child in state 41 reaches whichever algorithm element is open.
               _sg._cmethod = _a = getAlgorithm(atts,"signingInfo",qName);
               _parent[++_ppos] = "canonicalizationMethod";
               _state[++_spos]  = 41;
            }
            else if("signatureMethod".equals(qName))
            {
               _sg._smethod = _a = getAlgorithm(atts,"signingInfo",qName);
               _parent[++_ppos] = "signatureMethod";
               _state[++_spos]  = 41;
            }
            else if("signingKeyInfo".equals(qName))
            {
               // Only the name is kept here. The end of the generator binding resolves it through
               // _nKInfo, so the referenced keyInfo may appear before or after this signingInfo.
               _sg._kiname = WSSUtils.trim(atts.getValue(
                  "keyinfoRef"));
               _parent[++_ppos] = "signingKeyInfo";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               // The part must name an integrity part that the extension document registered in
               // _nInt; an unknown name stops the parse with the name and its attribute path. When
               // the attribute is absent or empty, _sr is not replaced.
               String v = WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  PrivateCommonConfig.ReferencePartConfImpl n =
                     (PrivateCommonConfig.ReferencePartConfImpl)_nInt.get(v);
                  if(n==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"signingInfo/"+
                                            qName+"/@part"}));
                  // The object from getSignRef becomes _sr, which state 42 fills with a digest
                  // method and transforms.
                  _sr = getSignRef(n);
               }
               _parent[++_ppos] = "partReference";
               _state[++_spos]  = 42;
            }
            else if("properties".equals(qName))
            {
               setProperty(_sg._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator encryption info
         case 32:
         {
            if("encryptionMethod".equals(qName))
            {
               // _dmethod takes the encryptionMethod algorithm and _kmethod the
               // keyEncryptionMethod one; both also go to _a for state 41.
               _eg._dmethod = _a = getAlgorithm(atts,"encryptionInfo",qName);
               _parent[++_ppos] = "encryptionMethod";
               _state[++_spos]  = 41;
            }
            else if("keyEncryptionMethod".equals(qName))
            {
               _eg._kmethod = _a = getAlgorithm(atts,"encryptionInfo",qName);
               _parent[++_ppos] = "keyEncryptionMethod";
               _state[++_spos]  = 41;
            }
            else if("encryptionKeyInfo".equals(qName))
            {
               _eg._kiname = WSSUtils.trim(atts.getValue(
                  "keyinfoRef"));
               _parent[++_ppos] = "encryptionKeyInfo";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               // An encryption holds a single reference, looked up in _nConf and assigned
               // directly, so a second partReference replaces the first. Its children are skipped
               // in state 1. The reference's _order is what the generator binding end uses to
               // place this encryption among the signatures.
               String v = WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  PrivateCommonConfig.ReferencePartConfImpl n =
                     (PrivateCommonConfig.ReferencePartConfImpl)_nConf.get(v);
                  if(n==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"encryptionInfo/"+
                                            qName+"/@part"}));
                  _eg._reference = n;
               }
               _parent[++_ppos] = "partReference";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_eg._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator key info
         case 33:
         {
            if("keyLocatorMapping".equals(qName))
            {
               // The locator name is resolved against _nKLoc only when the generator binding ends.
               _kig._klname = WSSUtils.trim(atts.getValue(
                  "locatorRef"));
               String val = WSSUtils.trim(atts.getValue(
                  "keynameRef"));
               if(val!=null && val.length()>0)
               {
                  // A non-empty keynameRef is passed through X509Data.encodeDName and replaced by
                  // the result only when that result is non-null and non-empty; otherwise the
                  // trimmed original is kept.
                  String tmpval = X509Data.encodeDName(val);
                  if(tmpval!=null && tmpval.length()>0) val = tmpval;
               }
               _kig._keyname = val;
               _parent[++_ppos] = "keyLocatorMapping";
               _state[++_spos]  = 1;
            }
            else if("tokenReference".equals(qName))
            {
               // The token name is resolved against _nToken when the generator binding ends, and
               // the token found there is marked _sign or _encrypt depending on which operation
               // uses this key info.
               _kig._tgname = WSSUtils.trim(atts.getValue(
                  "tokenRef"));
               _parent[++_ppos] = "tokenReference";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_kig._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator key locator
         case 34:
         {
            if("keyStore".equals(qName))
            {
               // A locator's keyStore becomes _kl._kstore directly, unlike the callback handler
               // and trust anchor, which hold theirs in _ks.
               _kl._kstore = getKeyStore(atts);
               _parent[++_ppos] = "keyStore";
               _state[++_spos]  = 1;
            }
            else if("keys".equals(qName))
            {
               // Each keys element adds one key information entry to _v1, and this locator drains
               // _v1 into _kilist when it closes.
               _v1.addElement(getKeyInfo(atts));
               _parent[++_ppos] = "keys";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_kl._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token generator
         case 35:
         {
            if("valueType".equals(qName))
            {
               // The first valueType fixes _tg._type, and a later one with a different QName stops
               // the parse with both names. Example: valueType A followed by A again is accepted,
               // while A followed by B is rejected.
               QName qn = getValueType(atts);
               if(_tg._type==null) _tg._type = qn;
               else if(!_tg._type.equals(qn))
                  throw new SAXException(Messages.getString("8045",
                                         new Object[] {_tg._type,qn}));
               _parent[++_ppos] = "valueType";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               // partReference names a token declared in the extension document and looked up in
               // _nSecToken. The binding's settings are copied onto that object, which then
               // replaces _tg, so the extension's object is the one finally stored in _v4 and
               // _nToken.
               String v = WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  PrivateGeneratorConfig.TokenGeneratorConfImpl ta =
                     (PrivateGeneratorConfig.TokenGeneratorConfImpl)_nSecToken.get(v);
                  if(ta==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"tokenGenerator/"+
                                            qName+"/@part"}));
                  // The types must agree. If no valueType has been read yet, the declared token's
                  // type is adopted; otherwise the two must be equal. Example: _tg._type null and
                  // ta._type T leave both at T.
                  QName qn = _tg._type;
                  if(qn==null) _tg._type = ta._type;
                  else if(!qn.equals(ta._type) )
                     throw new SAXException(Messages.getString("8045",
                                            new Object[] {qn,ta._type}));
                  ta._name     = _tg._name;
                  ta._type     = _tg._type;
                  ta._clsname  = _tg._clsname;
                  ta._instance = _tg._instance;
                  ta._cbhandler= _tg._cbhandler;
                  // Properties already read on the binding object are copied into ta's table, so
                  // they survive the switch to ta.
                  WSSUtils.copyHashtable(_tg._props,ta._props);
                  // From here on _tg is the declared token, so later children such as
                  // callbackHandler or properties change that object directly.
                  _tg = ta;
               }
               _parent[++_ppos] = "partReference";
               _state[++_spos]  = 1;
            }
            else if("callbackHandler".equals(qName))
            {
               // getCbHandler builds the handler that state 43 fills with a key store, keys and
               // basic authentication.
               _tg._cbhandler = getCbHandler(atts);
               _parent[++_ppos] = "callbackHandler";
               _state[++_spos]  = 43;
            }
            else if("properties".equals(qName))
            {
               setProperty(_tg._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // algorithm
         case 41:
         {
            if("properties".equals(qName))
            {
               // _a is whichever algorithm element pushed state 41, so these properties go to that
               // algorithm alone.
               setProperty(_a._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator signing part reference
         case 42:
         {
            if("digestMethod".equals(qName))
            {
               // The digest method is set on the signing reference opened by the enclosing
               // partReference.
               _sr._dmethod = _a = getAlgorithm(atts,"partReference",qName);
               _parent[++_ppos] = "digestMethod";
               _state[++_spos]  = 41;
            }
            else if("transform".equals(qName))
            {
               // Transforms are collected in _v6 in document order and become _sr._transforms when
               // partReference closes.
               _a = getAlgorithm(atts,"partReference",qName);
               _v6.addElement(_a);
               _parent[++_ppos] = "transform";
               _state[++_spos]  = 41;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token generator callback handler
         case 43:
         {
            if("keyStore".equals(qName))
            {
               // The key store waits in _ks until the callback handler closes, when it is combined
               // with the keys collected in _v1.
               _ks = getKeyStore(atts);
               _parent[++_ppos] = "keyStore";
               _state[++_spos]  = 1;
            }
            else if("key".equals(qName))
            {
               _v1.addElement(getKeyInfo(atts));
               _parent[++_ppos] = "key";
               _state[++_spos]  = 1;
            }
            else if("basicAuth".equals(qName))
            {
               // userid is stored even when missing, as null. The password goes through
               // convertPassword and is kept as a char array only when the result is non-null.
               String val = WSSUtils.trim(atts.getValue("userid"));
               _tg._cbhandler._username = val;
               val = convertPassword(WSSUtils.trim(atts.getValue(
                  "password")));
               if(val != null) _tg._cbhandler._userpwd = val.toCharArray();
               _parent[++_ppos] = "basicAuth";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               // These properties go to the callback handler of the current token generator.
               setProperty(_tg._cbhandler._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer signing info
         case 51:
         {
            if("canonicalizationMethod".equals(qName))
            {
               // The consumer's signing algorithms go to _sc and to _a, as in state 31.
               _sc._cmethod = _a = getAlgorithm(atts,"signingInfo",qName);
               _parent[++_ppos] = "canonicalizationMethod";
               _state[++_spos]  = 41;
            }
            else if("signatureMethod".equals(qName))
            {
               _sc._smethod = _a = getAlgorithm(atts,"signingInfo",qName);
               _parent[++_ppos] = "signatureMethod";
               _state[++_spos]  = 41;
            }
            else if("signingKeyInfo".equals(qName))
            {
               _sc._kiname = WSSUtils.trim(atts.getValue(
                  "keyinfoRef"));
               _parent[++_ppos] = "signingKeyInfo";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               String v = WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  // Consumer signature references must name a required integrity part registered
                  // in _nRInt.
                  PrivateCommonConfig.ReferencePartConfImpl n =
                     (PrivateCommonConfig.ReferencePartConfImpl)_nRInt.get(v);
                  if(n==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"signingInfo/"+
                                            qName+"/@part"}));
                  _sr = getSignRef(n);
               }
               _parent[++_ppos] = "partReference";
               // State 61 is the consumer counterpart of state 42 and accepts the same
               // digestMethod and transform children.
               _state[++_spos]  = 61;
            }
            else if("properties".equals(qName))
            {
               setProperty(_sc._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer encryption info
         case 52:
         {
            if("encryptionMethod".equals(qName))
            {
               _ec._dmethod = _a = getAlgorithm(atts,"encryptionInfo",qName);
               _parent[++_ppos] = "encryptionMethod";
               _state[++_spos]  = 41;
            }
            else if("keyEncryptionMethod".equals(qName))
            {
               _ec._kmethod = _a = getAlgorithm(atts,"encryptionInfo",qName);
               _parent[++_ppos] = "keyEncryptionMethod";
               _state[++_spos]  = 41;
            }
            else if("encryptionKeyInfo".equals(qName))
            {
               _ec._kiname = WSSUtils.trim(atts.getValue(
                  "keyinfoRef"));
               _parent[++_ppos] = "encryptionKeyInfo";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               String v =
                  WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  // Consumer encryption references are looked up among the required
                  // confidentiality parts in _nRConf.
                  PrivateCommonConfig.ReferencePartConfImpl n =
                     (PrivateCommonConfig.ReferencePartConfImpl)_nRConf.get(v);
                  if(n==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"encryptionInfo/"+
                                            qName+"/@part"}));
                  _ec._reference = n;
               }
               _parent[++_ppos] = "partReference";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_ec._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer key info
         case 53:
         {
            if("keyLocatorMapping".equals(qName))
            {
               // Unlike the generator key info, no key name is read for the consumer, only the
               // locator and token references.
               _kic._klname = WSSUtils.trim(atts.getValue(
                  "locatorRef"));
               _parent[++_ppos] = "keyLocatorMapping";
               _state[++_spos]  = 1;
            }
            else if("tokenReference".equals(qName))
            {
               // _tcname is resolved against _nRToken when the consumer binding ends.
               _kic._tcname = WSSUtils.trim(atts.getValue(
                  "tokenRef"));
               _parent[++_ppos] = "tokenReference";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_kic._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer key locator - same as the generator one
         case 54:
         {
            if("keyStore".equals(qName))
            {
               // The consumer key locator accepts the same children as the generator one and also
               // drains _v1 when it closes.
               _kl._kstore = getKeyStore(atts);
               _parent[++_ppos] = "keyStore";
               _state[++_spos]  = 1;
            }
            else if("keys".equals(qName))
            {
               _v1.addElement(getKeyInfo(atts));
               _parent[++_ppos] = "keys";
               _state[++_spos]  = 1;
            }
            else if("properties".equals(qName))
            {
               setProperty(_kl._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token consumer
         case 55:
         {
            if("valueType".equals(qName))
            {
               // The same first-type-wins check as for the token generator.
               QName qn = getValueType(atts);
               if(_tc._type==null) _tc._type = qn;
               else if(!_tc._type.equals(qn))
                  throw new SAXException(Messages.getString("8045",
                                         new Object[] {_tc._type,qn}));
               _parent[++_ppos] = "valueType";
               _state[++_spos]  = 1;
            }
            else if("partReference".equals(qName))
            {
               String v = WSSUtils.trim(atts.getValue("part"));
               if(v!=null && v.length()>0)
               {
                  // The lookup uses _nRSecToken. The copy carries name, type, class name, instance
                  // and properties but, unlike the generator branch, no callback handler.
                  PrivateConsumerConfig.TokenConsumerConfImpl ta =
                     (PrivateConsumerConfig.TokenConsumerConfImpl)_nRSecToken.get(v);
                  if(ta==null)
                     throw new SAXException(Messages.getString("8044",
                                            new Object[] {v,"tokenConsumer/"+
                                            qName+"/@part"}));
                  QName qn = _tc._type;
                  if(qn==null) _tc._type = ta._type;
                  else if(!qn.equals(ta._type) )
                     throw new SAXException(Messages.getString("8045",
                                            new Object[] {qn,ta._type}));
                  ta._name    = _tc._name;
                  ta._type    = _tc._type;
                  ta._clsname = _tc._clsname;
                  ta._instance= _tc._instance;
                  WSSUtils.copyHashtable(_tc._props,ta._props);
                  _tc = ta;
               }
               _parent[++_ppos] = "partReference";
               _state[++_spos]  = 1;
            }
            else if("certPathSettings".equals(qName))
            {
               // certPathSettings reads no attributes and only opens state 62 for its children.
               _parent[++_ppos] = "certPathSettings";
               _state[++_spos]  = 62;
            }
            else if("properties".equals(qName))
            {
               setProperty(_tc._props,atts);
               _parent[++_ppos] = "properties";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // trust anchor
         case 56:
         {
            if("keyStore".equals(qName))
            {
               // The anchor's key store waits in _ks until trustAnchor closes.
               _ks = getKeyStore(atts);
               _parent[++_ppos] = "keyStore";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer signing part reference
         case 61:
         {
            if("digestMethod".equals(qName))
            {
               _sr._dmethod = _a = getAlgorithm(atts,"partReference",qName);
               _parent[++_ppos] = "digestMethod";
               _state[++_spos]  = 41;
            }
            else if("transform".equals(qName))
            {
               _a = getAlgorithm(atts,"partReference",qName);
               _v6.addElement(_a);
               _parent[++_ppos] = "transform";
               _state[++_spos]  = 41;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // cert path settings
         case 62:
         {
            if("trustAnchorRef".equals(qName))
            {
               // Only the anchor name is stored. It is resolved against _nTAnc when the consumer
               // binding ends, so the trustAnchor element may also come later in the same binding.
               _tc._taname = WSSUtils.trim(atts.getValue("ref"));
               _parent[++_ppos] = "trustAnchorRef";
               _state[++_spos]  = 1;
            }
            else if("trustAnyCertificate".equals(qName))
            {
               // trustAnyCertificate sets _trustany whatever attributes the element has.
               _tc._trustany = true;
               _parent[++_ppos] = "trustAnyCertificate";
               _state[++_spos]  = 1;
            }
            else unknownStartElement(qName,_parent,_ppos,_xml);
            break;
         }
         // Any state without a case, such as the extension-only state 4, stops the parse with the
         // state number in the message.
         default: throw new SAXException(Messages.getString("8040",new Integer(_state[_spos])));
      }
   }

   /**
    * Closes binding sections. Children queue finished objects in _v2 to _v6 or register them in
    * the name maps, and the generator and consumer binding ends resolve every name and store the
    * results on _gconfig or _cconfig.
    */
   protected void _bndEndElement(String qName) throws SAXException
   {
      switch(_state[_spos])
      {
         case 0:
         {
            // With no element open, every end tag is reported.
            unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 1:
         {
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         case 2:
         {
            // As in the extension handler, non-matching end tags in states 2 and 3 are ignored, so
            // skipped service references and ports pass through.
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            break;
         }
         case 3:
         {
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            break;
         }
         case 5:
         {
            if(_parent[_ppos].equals(qName))
            {
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator binding
         case 8:
         {
            if(_parent[_ppos].equals(qName))
            {
               int n = _v2.size();
               int m = _v3.size();
               // Signatures from state 31 are in _v2 and encryptions from state 32 in _v3; they
               // are merged into one ops array of length n plus m.
               if((n+m)>0)
               {
                  PrivateGeneratorConfig.SignatureGeneratorConfImpl se;
                  PrivateGeneratorConfig.EncryptionGeneratorConfImpl ee;
                  Configuration[] ops = new Configuration[n+m];
                  int o=0;
                  se  = null;
                  ee  = null;
                  int i=0;
                  int j=0;
                  // merge signatures and encryptions by reference order
                  while(i<n || j<m)
                  {
                     // se and ee hold the next pending signature and encryption; each is fetched
                     // and resolved once and stays pending until it is emitted. A signature is
                     // resolved by following signingKeyInfo to _nKInfo, that key info's locatorRef
                     // to _nKLoc and its tokenRef to _nToken. Any missing name stops the parse.
                     if(se==null && i<n)
                     {
                        se = (PrivateGeneratorConfig.SignatureGeneratorConfImpl)_v2.elementAt(i);
                        String val = se._kiname;
                        if(val!=null && val.length()>0)
                        {
                           PrivateGeneratorConfig.KeyInfoGeneratorConfImpl s =
                              (PrivateGeneratorConfig.KeyInfoGeneratorConfImpl)_nKInfo.get(val);
                           if(s==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {val,"signingInfo/signingKeyInfo/@keyinfoRef"}));
                           String v = s._klname;
                           if(v!=null && v.length()>0)
                           {
                              KeyLocator k = (KeyLocator)_nKLoc.get(v);
                              if(k==null)
                                 throw new SAXException(Messages.getString("8044",
                                                        new Object[] {v,"keyInfo/keyLocatorMapping/@locatorRef"}));
                              s._klocator = k;
                           }
                           v = s._tgname;
                           if(v!=null && v.length()>0)
                           {
                              PrivateGeneratorConfig.TokenGeneratorConfImpl t =
                                 (PrivateGeneratorConfig.TokenGeneratorConfImpl)_nToken.get(v);
                              if(t==null)
                                 throw new SAXException(Messages.getString("8044",
                                                        new Object[] {v,"keyInfo/tokenReference/@tokenRef"}));
                              // The token is marked for signing; the same token may also be marked
                              // _encrypt by an encryption key info that references it.
                              t._sign = true;
                              s._tgen = t;
                           }
                           se._kinfo = s;
                        }
                     }
                     if(ee==null && j<m)
                     {
                        // An encryption is resolved exactly as a signature, through
                        // encryptionKeyInfo, _nKInfo, _nKLoc and _nToken.
                        ee = (PrivateGeneratorConfig.EncryptionGeneratorConfImpl)_v3.elementAt(j);
                        String val = ee._kiname;
                        if(val!=null && val.length()>0)
                        {
                           PrivateGeneratorConfig.KeyInfoGeneratorConfImpl e =
                              (PrivateGeneratorConfig.KeyInfoGeneratorConfImpl)_nKInfo.get(val);
                           if(e==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {val,"encryptionInfo/encryptionKeyInfo/@keyinfoRef"}));
                           String v = e._klname;
                           if(v!=null && v.length()>0)
                           {
                              KeyLocator k = (KeyLocator)_nKLoc.get(v);
                              if(k==null)
                                 throw new SAXException(Messages.getString("8044",
                                                        new Object[] {v,"keyInfo/keyLocatorMapping/@locatorRef"}));
                              e._klocator = k;
                           }
                           v = e._tgname;
                           if(v!=null && v.length()>0)
                           {
                              PrivateGeneratorConfig.TokenGeneratorConfImpl t =
                                 (PrivateGeneratorConfig.TokenGeneratorConfImpl)_nToken.get(v);
                              if(t==null)
                                 throw new SAXException(Messages.getString("8044",
                                                        new Object[] {v,"keyInfo/tokenReference/@tokenRef"}));
                              t._encrypt = true;
                              e._tgen = t;
                           }
                           ee._kinfo = e;
                        }
                     }
                     // Once every encryption has been taken (j equals m), ee stays null and the
                     // pending signature is emitted.
                     if(ee==null)
                     {
                        ops[o++] = se;
                        i++;
                        se = null;
                     }
                     else
                     {
                        if(se!=null)
                        {
                           // With both pending, the signature goes first when getMaximumOrder over
                           // its references is not greater than the encryption reference's _order;
                           // otherwise the encryption goes first. Example: signatures giving 1 and
                           // 5 and one encryption with order 3 yield the first signature (1 is at
                           // most 3), then the encryption (5 exceeds 3), then the second signature
                           // once encryptions run out.
                           int ox = getMaximumOrder(se._references);
                           if(ox<=ee._reference._order)
                           {
                              ops[o++] = se;
                              i++;
                              se = null;
                           }
                           else
                           {
                              ops[o++] = ee;
                              j++;
                              ee = null;
                           }
                        }
                        else
                        {
                           ops[o++] = ee;
                           j++;
                           ee = null;
                        }
                     }
                  }
                  // _ops is assigned only when at least one signature or encryption exists;
                  // otherwise it is left unchanged.
                  _gconfig._ops = ops;
                  _v2.removeAllElements();
                  _v3.removeAllElements();
               }
               // Token generators closed in state 35 are in _v4 and become _tgens in document
               // order.
               n = _v4.size();
               PrivateGeneratorConfig.TokenGeneratorConfImpl[] t = null;
               if(n>0)
               {
                  t = new PrivateGeneratorConfig.TokenGeneratorConfImpl[n];
                  for(int i=0;i<n;i++)
                     t[i] = (PrivateGeneratorConfig.TokenGeneratorConfImpl)_v4.elementAt(i);
                  _gconfig._tgens = t;
                  _v4.removeAllElements();
               }
               // Key info and locator names are cleared so that a following consumer binding
               // resolves only its own; the consumer end does not clear them.
               _nKInfo.clear();
               _nKLoc.clear();
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            // A non-matching end tag in state 8 is passed over without a report.
            break;
         }
         // consumer binding
         case 9:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Consumer signatures are resolved like the generator ones but kept in document
               // order in _scons, with no merge.
               int n = _v2.size();
               if(n>0)
               {
                  PrivateConsumerConfig.SignatureConsumerConfImpl[] scs =
                     new PrivateConsumerConfig.SignatureConsumerConfImpl[n];
                  for(int i=0;i<n;i++)
                  {
                     scs[i] = (PrivateConsumerConfig.SignatureConsumerConfImpl)_v2.elementAt(i);
                     String val = scs[i]._kiname;
                     if(val!=null && val.length()>0)
                     {
                        PrivateConsumerConfig.KeyInfoConsumerConfImpl s =
                           (PrivateConsumerConfig.KeyInfoConsumerConfImpl)_nKInfo.get(val);
                        if(s==null)
                           throw new SAXException(Messages.getString("8044",
                                                  new Object[] {val,"signingInfo/signingKeyInfo/@keyinfoRef"}));
                        String v = s._klname;
                        if(v!=null && v.length()>0)
                        {
                           KeyLocator k = (KeyLocator)_nKLoc.get(v);
                           if(k==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {v,"keyInfo/keyLocatorMapping/@locatorRef"}));
                           s._klocator = k;
                        }
                        v = s._tcname;
                        if(v!=null && v.length()>0)
                        {
                           PrivateConsumerConfig.TokenConsumerConfImpl t =
                              (PrivateConsumerConfig.TokenConsumerConfImpl)_nRToken.get(v);
                           if(t==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {v,"keyInfo/tokenReference/@tokenRef"}));
                           // The token consumer is marked for verification, and the key info keeps
                           // it in _tcon.
                           t._verify = true;
                           s._tcon = t;
                        }
                        scs[i]._kinfo = s;
                     }
                  }
                  _cconfig._scons = scs;
                  _v2.removeAllElements();
               }
               // Consumer encryptions are resolved the same way into _econs, with their tokens
               // marked _decrypt.
               n = _v3.size();
               if(n>0)
               {
                  PrivateConsumerConfig.EncryptionConsumerConfImpl[] ecs =
                     new PrivateConsumerConfig.EncryptionConsumerConfImpl[n];
                  for(int i=0;i<n;i++)
                  {
                     ecs[i] = (PrivateConsumerConfig.EncryptionConsumerConfImpl)_v3.elementAt(i);
                     String val = ecs[i]._kiname;
                     if(val!=null && val.length()>0)
                     {
                        PrivateConsumerConfig.KeyInfoConsumerConfImpl e =
                           (PrivateConsumerConfig.KeyInfoConsumerConfImpl)_nKInfo.get(val);
                        if(e==null)
                           throw new SAXException(Messages.getString("8044",
                                                  new Object[] {val,"encryptionInfo/encryptionKeyInfo/@keyinfoRef"}));
                        String v = e._klname;
                        if(v!=null && v.length()>0)
                        {
                           KeyLocator k = (KeyLocator)_nKLoc.get(v);
                           if(k==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {v,"keyInfo/keyLocatorMapping/@locatorRef"}));
                           e._klocator = k;
                        }
                        v = e._tcname;
                        if(v!=null && v.length()>0)
                        {
                           PrivateConsumerConfig.TokenConsumerConfImpl t =
                              (PrivateConsumerConfig.TokenConsumerConfImpl)_nRToken.get(v);
                           if(t==null)
                              throw new SAXException(Messages.getString("8044",
                                                     new Object[] {v,"keyInfo/tokenReference/@tokenRef"}));
                           t._decrypt = true;
                           e._tcon = t;
                        }
                        ecs[i]._kinfo = e;
                     }
                  }
                  _cconfig._econs = ecs;
                  _v3.removeAllElements();
               }
               // Token consumers in _v4 get their trust anchor from _nTAnc by _taname. A name with
               // no built anchor, including one whose trustAnchor had no keyStore, stops the
               // parse.
               n = _v4.size();
               if(n>0)
               {
                  PrivateConsumerConfig.TokenConsumerConfImpl[] tcs =
                     new PrivateConsumerConfig.TokenConsumerConfImpl[n];
                  for(int i=0;i<n;i++)
                  {
                     tcs[i] = (PrivateConsumerConfig.TokenConsumerConfImpl)_v4.elementAt(i);
                     String val = tcs[i]._taname;
                     if(val!=null && val.length()>0)
                     {
                        KeyStoreSupport k = (KeyStoreSupport)_nTAnc.get(val);
                        if(k==null)
                           throw new SAXException(Messages.getString("8044",
                                                  new Object[] {val,"certPathSettings/trustAnchorRef/@ref"}));
                        tcs[i]._tanchor = k;
                     }
                  }
                  _cconfig._tcons = tcs;
                  _v4.removeAllElements();
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator signing info
         case 31:
         {
            if(_parent[_ppos].equals(qName))
            {
               // References finished in state 42 are in _v5 and become this signature's
               // _references; with none, the field is not assigned.
               int n = _v5.size();
               if(n>0)
               {
                  PrivateCommonConfig.SigningReferenceConfImpl[] sr =
                     new PrivateCommonConfig.SigningReferenceConfImpl[n];
                  for(int i=0;i<n;i++)
                     sr[i] = (PrivateCommonConfig.SigningReferenceConfImpl)_v5.elementAt(i);
                  _sg._references = sr;
                  _v5.removeAllElements();
               }
               // The signature joins _v2 for the merge at the end of the generator binding, and
               // _sg is reset once queued.
               _v2.addElement(_sg);
               _sg = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator encryption info
         case 32:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The encryption joins _v3 for that same merge.
               _v3.addElement(_eg);
               _eg = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator key info
         case 33:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Key infos are registered under their _name, so a second key info with the same
               // name replaces the first in _nKInfo.
               _nKInfo.put(_kig._name,_kig);
               _kig = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator key locator
         case 34:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Keys collected under the locator become _kilist, which stays null when there were
               // none.
               PrivateCommonConfig.KeyInformationConfImpl[] k = null;
               int n = _v1.size();
               if(n>0)
               {
                  k = new PrivateCommonConfig.KeyInformationConfImpl[n];
                  for(int i=0;i<n;i++)
                     k[i] = (PrivateCommonConfig.KeyInformationConfImpl)_v1.elementAt(i);
                  _v1.removeAllElements();
               }
               _kl._kilist = k;
               WSSConstants cnst = null;
               // This case runs only in state 34, so the test holds and the generator factory's
               // constants are used.
               if(_state[_spos]==34)
                  cnst = _gconfig._factory.getConstants();
               else
                  cnst = _cconfig._factory.getConstants();
               // loadKeyLoc turns the locator configuration, with _bundle and the constants, into
               // the KeyLocator stored in _nKLoc for key info lookups.
               _nKLoc.put(_kl._name,loadKeyLoc(_bundle,_kl,cnst));
               _kl = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token generator
         case 35:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The token generator, possibly the extension object adopted through partReference,
               // is queued in _v4 and registered in _nToken under its name, replacing any entry
               // with that name.
               _v4.addElement(_tg);
               _nToken.put(_tg._name,_tg);
               _tg = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // algorithm
         case 41:
         {
            if(_parent[_ppos].equals(qName))
            {
               // _a is cleared so that properties can reach an algorithm only while its element is
               // open.
               _a = null;
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // generator signing part reference
         case 42:
         {
            if(_parent[_ppos].equals(qName))
            {
               int n = _v6.size();
               PrivateCommonConfig.AlgorithmConfImpl[] as = null;
               if(n>0)
               {
                  as = new PrivateCommonConfig.AlgorithmConfImpl[n];
                  for(int i=0;i<n;i++)
                  {
                     as[i] = (PrivateCommonConfig.AlgorithmConfImpl)_v6.elementAt(i);
                     // Every transform whose algorithm is not the exclusive XML canonicalization
                     // URI sets _sr._reqcopy. A reference with no transforms, or with only that
                     // one, leaves the flag as getSignRef set it. Example: exclusive c14n followed
                     // by any other algorithm sets it, while exclusive c14n alone does not.
                     if( !"http://www.w3.org/2001/10/xml-exc-c14n#".equals(as[i]._algo) )
                        _sr._reqcopy = true;
                  }
                  _sr._transforms = as;
                  _v6.removeAllElements();
               }
               // The reference joins _v5, to be attached to the enclosing signingInfo when it
               // closes.
               _v5.addElement(_sr);
               _sr = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token generator callback handler
         case 43:
         {
            if(_parent[_ppos].equals(qName))
            {
               // A KeyStoreSupport is built only when a keyStore child was read. It is initialised
               // with the keys from _v1 (null if none), the generator constants and a final
               // argument of -1, and becomes the callback handler's _kstore.
               if(_ks!=null)
               {
                  PrivateCommonConfig.KeyInformationConfImpl[] k = null;
                  int n = _v1.size();
                  if(n>0)
                  {
                     k = new PrivateCommonConfig.KeyInformationConfImpl[n];
                     for(int i=0;i<n;i++)
                        k[i] = (PrivateCommonConfig.KeyInformationConfImpl)_v1.elementAt(i);
                     _v1.removeAllElements();
                  }
                  KeyStoreSupport support = KeyStoreSupport.newInstance();
                  support.init(_bundle,_gconfig._factory.getConstants(),_ks,k,-1);
                  _tg._cbhandler._kstore = support;
                  // _ks is cleared so that a later callback handler or trust anchor does not pick
                  // up this store.
                  _ks = null;
               }
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer signing info
         case 51:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Consumer references finished in state 61 become _sc._references by the same rule.
               int n = _v5.size();
               if(n>0)
               {
                  PrivateCommonConfig.SigningReferenceConfImpl[] sr =
                     new PrivateCommonConfig.SigningReferenceConfImpl[n];
                  for(int i=0;i<n;i++)
                     sr[i] = (PrivateCommonConfig.SigningReferenceConfImpl)_v5.elementAt(i);
                  _sc._references = sr;
                  _v5.removeAllElements();
               }
               // The consumer signature joins _v2 for resolution at the end of the consumer
               // binding.
               _v2.addElement(_sc);
               _sc = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer encryption info
         case 52:
         {
            if(_parent[_ppos].equals(qName))
            {
               _v3.addElement(_ec);
               _ec = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer key info
         case 53:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Consumer key infos share _nKInfo with the generator ones.
               _nKInfo.put(_kic._name,_kic);
               _kic = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer key locator
         case 54:
         {
            if(_parent[_ppos].equals(qName))
            {
               // Consumer locator keys become _kilist in the same way.
               PrivateCommonConfig.KeyInformationConfImpl[] k = null;
               int n = _v1.size();
               if(n>0)
               {
                  k = new PrivateCommonConfig.KeyInformationConfImpl[n];
                  for(int i=0;i<n;i++)
                     k[i] = (PrivateCommonConfig.KeyInformationConfImpl)_v1.elementAt(i);
                  _v1.removeAllElements();
               }
               _kl._kilist = k;
               WSSConstants cnst = null;
               // In state 54 this test fails, so the consumer factory's constants are used.
               if(_state[_spos]==34)
                  cnst = _gconfig._factory.getConstants();
               else
                  cnst = _cconfig._factory.getConstants();
               _nKLoc.put(_kl._name,loadKeyLoc(_bundle,_kl,cnst));
               _kl = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // token consumer
         case 55:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The token consumer is queued in _v4 and registered in _nRToken under its name.
               _v4.addElement(_tc);
               _nRToken.put(_tc._name,_tc);
               _tc = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // trust anchor
         case 56:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The anchor is built without a key list and stored in _nTAnc under the trimmed
               // trustAnchor name; with no keyStore child nothing is registered for that name.
               if(_ks!=null)
               {
                  KeyStoreSupport k = KeyStoreSupport.newInstance();
                  k.init(_bundle,_cconfig._factory.getConstants(),_ks,null,-1);
                  _nTAnc.put(_nameTA,k);
                  _ks = null;
               }
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // consumer signing part reference
         case 61:
         {
            if(_parent[_ppos].equals(qName))
            {
               // The consumer signing reference closes exactly like state 42, including the
               // canonicalization check on each transform.
               int n = _v6.size();
               PrivateCommonConfig.AlgorithmConfImpl[] as = null;
               if(n>0)
               {
                  as = new PrivateCommonConfig.AlgorithmConfImpl[n];
                  for(int i=0;i<n;i++)
                  {
                     as[i] = (PrivateCommonConfig.AlgorithmConfImpl)_v6.elementAt(i);
                     if( !"http://www.w3.org/2001/10/xml-exc-c14n#".equals(as[i]._algo) )
                        _sr._reqcopy = true;
                  }
                  _sr._transforms = as;
                  _v6.removeAllElements();
               }
               _v5.addElement(_sr);
               _sr = null;
               _parent[_ppos--] = null;
               _state[_spos--] = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // cert path settings
         case 62:
         {
            if(_parent[_ppos].equals(qName))
            {
               // certPathSettings keeps no collected state, so closing it only pops the stacks.
               _parent[_ppos--] = null;
               _state[_spos--]  = 0;
            }
            else unknownEndElement(qName,_parent,_ppos,_xml);
            break;
         }
         // An unknown state stops the parse with the state number in the message.
         default: throw new SAXException(Messages.getString("8040",new Integer(_state[_spos])));
      }
   }
}
