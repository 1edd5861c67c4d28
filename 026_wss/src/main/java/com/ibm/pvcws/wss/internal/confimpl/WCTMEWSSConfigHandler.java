package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.jaxrpc.encoding.Base64;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.util.Duration;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler that parses the Generator and Consumer configuration XML
 * files, covering both extension and binding documents.
 */
public abstract class WCTMEWSSConfigHandler extends DefaultHandler {
  /** Copyright */
  static String copyright() {
    return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n";
  }

  // State constants (also used as Element values)
  /** State indicator value for state */
  protected static final int S_NONE = 0;
  /** State indicator value for state */
  protected static final int S_NOCHILD = 1;
  /** State indicator value for state */
  protected static final int S_WEXT = 2;
  /** State indicator value for state */
  protected static final int S_WBND = 2;
  /** State indicator value for state */
  protected static final int S_SDESC = 3;
  /** State indicator value for state */
  protected static final int S_SPORT = 4;
  /** State indicator value for state */
  protected static final int S_START = 5;
  /** State indicator value for state */
  protected static final int S_GEXT = 6;
  /** State indicator value for state */
  protected static final int S_CEXT = 7;
  /** State indicator value for state */
  protected static final int S_GBND = 8;
  /** State indicator value for state */
  protected static final int S_CBND = 9;
  /** State indicator value for state */
  protected static final int S_INT = 11;
  /** State indicator value for state */
  protected static final int S_CONF = 12;
  /** State indicator value for state */
  protected static final int S_GTIMESTAMP = 13;
  /** State indicator value for state */
  protected static final int S_RINT = 14;
  /** State indicator value for state */
  protected static final int S_RCONF = 15;
  /** State indicator value for state */
  protected static final int S_CTIMESTAMP = 16;
  /** State indicator value for state */
  protected static final int S_CALLER = 17;
  /** State indicator value for state */
  protected static final int S_GSIGINFO = 31;
  /** State indicator value for state */
  protected static final int S_GENCINFO = 32;
  /** State indicator value for state */
  protected static final int S_GKEYINFO = 33;
  /** State indicator value for state */
  protected static final int S_GKEYLOC = 34;
  /** State indicator value for state */
  protected static final int S_GTOKEN = 35;
  /** State indicator value for state */
  protected static final int S_ALGO = 41;
  /** State indicator value for state */
  protected static final int S_GPARTREF = 42;
  /** State indicator value for state */
  protected static final int S_GCBH = 43;
  /** State indicator value for state */
  protected static final int S_CSIGINFO = 51;
  /** State indicator value for state */
  protected static final int S_CENCINFO = 52;
  /** State indicator value for state */
  protected static final int S_CKEYINFO = 53;
  /** State indicator value for state */
  protected static final int S_CKEYLOC = 54;
  /** State indicator value for state */
  protected static final int S_CTOKEN = 55;
  /** State indicator value for state */
  protected static final int S_CTANCHOR = 56;
  /** State indicator value for state */
  protected static final int S_CPARTREF = 61;
  /** State indicator value for state */
  protected static final int S_CCPSET = 62;

  // Element and Attribute strings
  /** Element and Attribute string value */
  protected static final String AT = "addTimestamp";
  /** Element and Attribute string value */
  protected static final String BA = "basicAuth";
  /** Element and Attribute string value */
  protected static final String CH = "callbackHandler";
  /** Element and Attribute string value */
  protected static final String CL = "caller";
  /** Element and Attribute string value */
  protected static final String CPS = "certPathSettings";
  /** Element and Attribute string value */
  protected static final String CM = "canonicalizationMethod";
  /** Element and Attribute string value */
  protected static final String C = "confidentiality";
  /** Element and Attribute string value */
  protected static final String DM = "digestMethod";
  /** Element and Attribute string value */
  protected static final String DEM = "encryptionMethod";
  /** Element and Attribute string value */
  protected static final String EI = "encryptionInfo";
  /** Element and Attribute string value */
  protected static final String EKI = "encryptionKeyInfo";
  /** Element and Attribute string value */
  protected static final String K1 = "key";
  /** Element and Attribute string value */
  protected static final String K2 = "keys";
  /** Element and Attribute string value */
  protected static final String KEM = "keyEncryptionMethod";
  /** Element and Attribute string value */
  protected static final String KI = "keyInfo";
  /** Element and Attribute string value */
  protected static final String KL = "keyLocator";
  /** Element and Attribute string value */
  protected static final String KLM = "keyLocatorMapping";
  /** Element and Attribute string value */
  protected static final String KS = "keyStore";
  /** Element and Attribute string value */
  protected static final String I = "integrity";
  /** Element and Attribute string value */
  protected static final String MP = "messageParts";
  /** Element and Attribute string value */
  protected static final String PR = "partReference";
  /** Element and Attribute string value */
  protected static final String P = "properties";
  /** Element and Attribute string value */
  protected static final String RC = "requiredConfidentiality";
  /** Element and Attribute string value */
  protected static final String RI = "requiredIntegrity";
  /** Element and Attribute string value */
  protected static final String RST = "requiredSecurityToken";
  /** Element and Attribute string value */
  protected static final String ST = "securityToken";
  /** Element and Attribute string value */
  protected static final String SI = "signingInfo";
  /** Element and Attribute string value */
  protected static final String SKI = "signingKeyInfo";
  /** Element and Attribute string value */
  protected static final String SM = "signatureMethod";
  /** Element and Attribute string value */
  protected static final String TC = "tokenConsumer";
  /** Element and Attribute string value */
  protected static final String TG = "tokenGenerator";
  /** Element and Attribute string value */
  protected static final String TR = "tokenReference";
  /** Element and Attribute string value */
  protected static final String T = "transform";
  /** Element and Attribute string value */
  protected static final String TA = "trustAnchor";
  /** Element and Attribute string value */
  protected static final String TAR = "trustAnchorRef";
  /** Element and Attribute string value */
  protected static final String TAC = "trustAnyCertificate";
  /** Element and Attribute string value */
  protected static final String VT = "valueType";

  /** Element and Attribute string value */
  protected static final String ACTURI = "actoruri";
  /** Element and Attribute string value */
  protected static final String ACT = "actor";
  /** Element and Attribute string value */
  protected static final String ALIAS = "alias";
  /** Element and Attribute string value */
  protected static final String ALGO = "algorithm";
  /** Element and Attribute string value */
  protected static final String CLSNAME = "classname";
  /** Element and Attribute string value */
  protected static final String DIALECT = "Dialect";
  /** Element and Attribute string value */
  protected static final String EXPIRES = "expires";
  /** Element and Attribute string value */
  protected static final String KIREF = "keyinfoRef";
  /** Element and Attribute string value */
  protected static final String KNREF = "keynameRef";
  /** Element and Attribute string value */
  protected static final String KEYPASS = "keypass";
  /** Element and Attribute string value */
  protected static final String KEYWORD = "keyword";
  /** Element and Attribute string value */
  protected static final String LNAME = "localName";
  /** Element and Attribute string value */
  protected static final String LOCREF = "locatorRef";
  /** Element and Attribute string value */
  protected static final String NAME = "name";
  /** Element and Attribute string value */
  protected static final String ORDER = "order";
  /** Element and Attribute string value */
  protected static final String PART = "part";
  /** Element and Attribute string value */
  protected static final String PASSWD = "password";
  /** Element and Attribute string value */
  protected static final String PATH = "path";
  /** Element and Attribute string value */
  protected static final String REF = "ref";
  /** Element and Attribute string value */
  protected static final String SPASS = "storepass";
  /** Element and Attribute string value */
  protected static final String TREF = "tokenRef";
  /** Element and Attribute string value */
  protected static final String TYPE = "type";
  /** Element and Attribute string value */
  protected static final String USAGE = "usage";
  /** Element and Attribute string value */
  protected static final String USERID = "userid";
  /** Element and Attribute string value */
  protected static final String URI = "uri";
  /** Element and Attribute string value */
  protected static final String VALUE = "value";

  /** Element and Attribute string value */
  protected static final String WSSENS = "wsseNameSpace";
  /** Element and Attribute string value */
  protected static final String WSUNS = "wsuNameSpace";

  /** XOR indicator String */
  private static final String XOR_EXPRESSION = "{xor}";
  /** XOR byte value */
  private static final byte XOR = (byte) 0x5f;

  // Old and current package prefixes; configured class names using an old
  // prefix are rewritten to the current one.

  private static final String OLD_KEYINFO =
           "com.ibm.pvcws.wss.keyinfo";

  private static final String CURRENT_KEYINFO =
           "com.ibm.pvcws.wss.internal.keyinfo";

  private static final String OLD_CALLBACK =
           "com.ibm.pvcws.wss.auth.callback";

  private static final String CURRENT_CALLBACK =
           "com.ibm.pvcws.wss.internal.auth.callback";

  private static final String OLD_TOKEN =
           "com.ibm.pvcws.wss.token";

  private static final String CURRENT_TOKEN =
           "com.ibm.pvcws.wss.internal.token";



  /** Binding/Extension indicator flag */
  protected boolean _binding;
  /** Private Generator configuration */
  protected PrivateGeneratorConfig _gconfig;
  /** Private Consumer configuration */
  protected PrivateConsumerConfig _cconfig;
  /** OSGI bundle */
  protected Bundle _bundle;

  //temporary fields used during extension parsing
  /** XML definition data */
  protected String _xml;
  /** Security Description ID */
  protected String _sdesc;
  /** Security Port ID */
  protected String _sport;

  /** Binding namespace hashtable */
  protected Hashtable _nInt, _nConf, _nToken, _nRInt, _nRConf, _nRToken, _nSecToken, _nRSecToken, _nKInfo, _nKLoc, _nTAnc;
  /** Binding vector */
  protected Vector _v1, _v2, _v3, _v4, _v5, _v6;
  /** Binding Actor URI */
  protected String _actorURI;
  /** Binding Namespace temp variable */
  protected String _nameTA;

  //temporary fields for temporary config impl objects
  /** Temporary configuration Algorithm object */
  protected PrivateCommonConfig.AlgorithmConfImpl _a;
  /** Temporary configuration Encryption Consumer object */
  protected PrivateConsumerConfig.EncryptionConsumerConfImpl _ec;
  /** Temporary configuration Encryption Generator object */
  protected PrivateGeneratorConfig.EncryptionGeneratorConfImpl _eg;
  /** Temporary configuration KeyInfo Generator object */
  protected PrivateGeneratorConfig.KeyInfoGeneratorConfImpl _kig;
  /** Temporary configuration KeyInfo Consumer object */
  protected PrivateConsumerConfig.KeyInfoConsumerConfImpl _kic;
  /** Temporary configuration KeyLocator object */
  protected PrivateCommonConfig.KeyLocatorConfImpl _kl;
  /** Temporary configuration KeyStore object */
  protected PrivateCommonConfig.KeyStoreConfImpl _ks;
  /** Temporary configuration ReferencePart object */
  protected PrivateCommonConfig.ReferencePartConfImpl _rp;
  /** Temporary configuration SigningReference object */
  protected PrivateCommonConfig.SigningReferenceConfImpl _sr;
  /** Temporary configuration SignatureConsumer object */
  protected PrivateConsumerConfig.SignatureConsumerConfImpl _sc;
  /** Temporary configuration SignatureGenerator object */
  protected PrivateGeneratorConfig.SignatureGeneratorConfImpl _sg;
  /** Temporary configuration TokenConsumer object */
  protected PrivateConsumerConfig.TokenConsumerConfImpl _tc;
  /** Temporary configuration TokenGenerator object */
  protected PrivateGeneratorConfig.TokenGeneratorConfImpl _tg;

  // state
  /** SAX Parsing state */
  protected int _spos;
  /** SAX Parsing state */
  protected int[] _state;
  /** SAX Parsing state */
  protected int _ppos;
  /** SAX Parsing state */
  protected String[] _parent;

  /** Constructor. */
  protected WCTMEWSSConfigHandler() {
    super();
  }

  /**
   * Parser callback.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void startDocument()
      throws SAXException {

    // The state and parent stacks start with room for 10 entries. _spos starts at 0 with S_NONE at
    // the bottom, and _ppos starts at -1, meaning no parent element has been seen yet.
    _state = new int[10];
    _spos = 0;
    _state[_spos] = S_NONE;
    _parent = new String[10];
    _ppos = -1;

    _v1 = new Vector();
    _v2 = new Vector();
    _v3 = new Vector();
    _v4 = new Vector();
    _v5 = new Vector();
    _v6 = new Vector();

    if (_binding) {
      _nKInfo = new Hashtable();
      _nKLoc = new Hashtable();
      _nSecToken = new Hashtable();
      _nRSecToken = new Hashtable();
      _nTAnc = new Hashtable();
      // The binding pass reuses the token tables that were filled by the earlier extension pass.
      // This means _nToken and _nRToken must already exist, or this throws NullPointerException,
      // and the extension document has to be parsed first with the same handler.
      if (!_nToken.isEmpty()) {
        WSSUtils.copyHashtable(_nToken, _nSecToken);
      }
      if (!_nRToken.isEmpty()) {
        WSSUtils.copyHashtable(_nRToken, _nRSecToken);
      }
    }
    else {
      // These tables are created only for an extension parse and are kept after endDocument. The
      // binding parse that follows reads them and then clears them.
      _nInt = new Hashtable();
      _nConf = new Hashtable();
      _nToken = new Hashtable();
      _nRInt = new Hashtable();
      _nRConf = new Hashtable();
      _nRToken = new Hashtable();
    }
  }

  /**
   * Parser callback.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void endDocument()
      throws SAXException {
    _state = null;
    _parent = null;
    _v1.clear();
    _v1 = null;
    _v2.clear();
    _v2 = null;
    _v3.clear();
    _v3 = null;
    _v4.clear();
    _v4 = null;
    _v5.clear();
    _v5 = null;
    _v6.clear();
    _v6 = null;

    // The extension-pass tables are released only after the binding pass. An extension parse
    // leaves them filled so the binding parse can use them.
    if (_binding) {
      _nInt.clear();
      _nInt = null;
      _nConf.clear();
      _nConf = null;
      _nToken.clear();
      _nToken = null;
      _nRInt.clear();
      _nRInt = null;
      _nRConf.clear();
      _nRConf = null;
      _nRToken.clear();
      _nRToken = null;
      _nKInfo.clear();
      _nKInfo = null;
      _nKLoc.clear();
      _nKLoc = null;
      _nSecToken.clear();
      _nSecToken = null;
      _nRSecToken.clear();
      _nRSecToken = null;
      _nTAnc.clear();
      _nTAnc = null;
    }
  }

  /**
   * Parser callback.
   *
   * @param  uri  the URI of the namespace.
   * @param  local  the local name of the element.
   * @param  qname  the qualified name of the element.
   * @param  attribs  the attributes of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void startElement(String uri, String local,
      String qname, Attributes attribs)
      throws SAXException {

    // Each element event is sent to either the extension handlers or the binding handlers,
    // depending on which kind of document _binding says is being parsed.
    if (!_binding) {
      _extStartElement(qname, attribs);
    }
    else {
      _bndStartElement(qname, attribs);
    }
  }

  /**
   * Parser callback.
   *
   * @param  uri  the URI of the namespace.
   * @param  local  the local name of the element.
   * @param  qname  the qualified name of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void endElement(String uri, String local, String qname)
      throws SAXException {
    if (!_binding) {
      _extEndElement(qname);
    }
    else {
      _bndEndElement(qname);
    }
  }

  /**
   * Parser callback.
   *
   * @param  target  the target name of the processing instructions.
   * @param  data  the data of the processing instructions.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void processingInstruction(String target, String data)
      throws SAXException {
  }

  /**
   * Parser callback.
   *
   * @param  prefix  the namespace prefix used within the document.
   * @param  uri  the unique identifying namespace URI.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
  }

  /**
   * Parser callback.
   *
   * @param  prefix  the namespace prefix used within the document.
   */
  public void endPrefixMapping(String prefix) {
  }

  /**
   * Parser callback.
   *
   * @param  ch  the characters in the element.
   * @param  start  The starting pos in the char array.
   * @param  length  The length in the char array.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void characters(char[] ch, int start, int length)
      throws SAXException {
  }

  /**
   * Parser callback.
   *
   * @param  ch  the ignorable whitespace in the element.
   * @param  start  The starting pos in the char array.
   * @param  length  The length in the char array.
   * @throws  SAXException  If a parsing condition occurs.
   */
  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
  }

  /**
   * Reports an unrecognized start element.
   *
   * @param  uri  the unique namespace URI of the unknown element.
   * @param  lpath  the array of unknwon element's parent.
   * @param  len  the index of the unknown element's direct parent in the array.
   * @param  local  the local name of the unknown element.
   */
  protected static void unknownStartElement(String uri, String[] lpath,
      int len, String local)
      throws SAXException {

    // The unknown element is the root
    if (len < 0) {
      String s = Messages.getString("8041",
          new Object[] { uri, local });
      throw new SAXException(s);
    }

    StringBuffer buf = new StringBuffer();
    // This builds the slash-separated path of the parents from lpath[0] through lpath[len]. For
    // example, len 1 gives "a/b".
    for (int i = 0; i < len; i++) {
      buf.append(lpath[i]).append("/");
    }
    buf.append(lpath[len]);

    String s = Messages.getString("8042",
        new Object[] { uri, buf.toString(), local });
    throw new SAXException(s);
  }

  /**
   * Reports an unexpected end element.
   *
   * @param  uri  the unique namespace URI of the unknown element.
   * @param  parent  the array of unknwon element's parent.
   * @param  len  the index of the unknown element's direct parent in the array.
   * @param  local  the local name of the unknown element.
   */
  protected static void unknownEndElement(String uri, String[] parent,
      int len, String local) throws SAXException {
    // Like unknownStartElement, this always throws. A negative len reports a root element without
    // a parent.
    if (len < 0) {
      String s = Messages.getString("8048",
          new Object[] { uri, local });
      throw new SAXException(s);
    }
    String s = Messages.getString("8049",
        new Object[] { uri, parent[len], local });
    throw new SAXException(s);
  }

  /**
   * Reads a <property> element into the provided [hash]table.
   * @param  table  the hashtable object.
   * @param  attribs  The properties to propagate.
   */
  protected static void setProperty(Hashtable table, Attributes attribs) {
    String name = WSSUtils.trim(attribs.getValue(NAME));
    String value = WSSUtils.trim(attribs.getValue(VALUE));
    // A property is stored only if it has a non-empty name and some value; an empty value string
    // is still stored. A repeated name overwrites the earlier value.
    if ((name != null) && (name.length() > 0) && (value != null)) {
      table.put(name, value);
    }
  }

  /**
   * Creates a reference to a ReferencePart config object.
   * @param  part  the part configuration Object.
   * @return the CommonConfig signing reference.
   */
  protected static PrivateCommonConfig.SigningReferenceConfImpl
      getSignRef(PrivateCommonConfig.ReferencePartConfImpl part) {
    PrivateCommonConfig.SigningReferenceConfImpl ref = new PrivateCommonConfig.SigningReferenceConfImpl();
    ref._reference = part;
    return ref;
  }

  /**
   * Creates a reference config object.
   *
   * @param  attribs  the attributes of the reference.
   * @param  elemName  the name of the element.
   * @param  order  Whether order is needed.
   * @param  part  Whether the reference is a unique part.
   * @return the CommonConfig reference.
   */
  protected static PrivateCommonConfig.ReferencePartConfImpl getRefPart(
      Attributes attribs, String elemName, boolean order, boolean part) {
    PrivateCommonConfig.ReferencePartConfImpl rp = new PrivateCommonConfig.ReferencePartConfImpl();
    rp._name = WSSUtils.trim(attribs.getValue(NAME));
    // When order is requested but the attribute is missing or empty, _order keeps the default
    // value of the config object. A non-numeric value throws NumberFormatException.
    if (order) {
      String attr = WSSUtils.trim(attribs.getValue(ORDER));
      if ((attr != null) && (attr.length() > 0)) {
        rp._order = Integer.parseInt(attr);
      }
    }
    else {
      rp._order = 0;
    }
    rp._ipart = part;
    rp._usage = WSSUtils.trim(attribs.getValue(USAGE));
    rp._elemName = elemName;
    return rp;
  }

  /**
   * Retrieves the MessagePart Config from the requiredIntegrity/Confidentiality elements.
   *
   * @param  attribs  the attributes of the element.
   * @param  end  the end string of the element.
   * @return the defined CommonConfig.
   */
  protected static PrivateCommonConfig.PartConfImpl getPart(Attributes attribs, String end) {

    PrivateCommonConfig.PartConfImpl pc = new PrivateCommonConfig.PartConfImpl();
    pc._name = WSSUtils.trim(attribs.getValue(NAME));
    pc._dialect = WSSUtils.trim(attribs.getValue(DIALECT));
    pc._keyword = WSSUtils.trim(attribs.getValue(KEYWORD));
    pc._usage = end;
    return pc;
  }

  /**
   * Retrieves the Generator securityToken element.
   *
   * @param  attribs  the attributes of the element.
   * @return the CommonConfig security token.
   */
  protected static PrivateGeneratorConfig.TokenGeneratorConfImpl getSecToken(Attributes attribs) {
    PrivateGeneratorConfig.TokenGeneratorConfImpl st = new PrivateGeneratorConfig.TokenGeneratorConfImpl();
    st._name = WSSUtils.trim(attribs.getValue(NAME));
    st._salone = true;
    st._type = getValueType(attribs);
    return st;
  }

  /**
   * Retrieve the requiredSecurityToken element.
   *
   * @param  attribs  the attributes of the element.
   * @return the CommonConfig consumer required security token.
   */
  protected static PrivateConsumerConfig.TokenConsumerConfImpl getReqSecToken(Attributes attribs) {
    PrivateConsumerConfig.TokenConsumerConfImpl st = new PrivateConsumerConfig.TokenConsumerConfImpl();
    st._name = WSSUtils.trim(attribs.getValue(NAME));
    st._salone = true;
    st._type = getValueType(attribs);
    st._usage = WSSUtils.trim(attribs.getValue(USAGE));
    return st;
  }

  /**
   * Retrieves the timestamp generator element.
   *
   * @param  attribs  the attributes of the element.
   * @param  st  the security token of the element.
   * @return the CommonConfig time stamp generator.
   * @exception  WSSException  If a time parsing exception occurs.
   */
  protected static PrivateGeneratorConfig.TimestampGeneratorConfImpl getTimeGen(Attributes attribs, String st) throws WSSException {
    PrivateGeneratorConfig.TimestampGeneratorConfImpl gt = new PrivateGeneratorConfig.TimestampGeneratorConfImpl();
    String sdur = WSSUtils.trim(attribs.getValue(EXPIRES));
    // A missing or empty expires attribute leaves the duration unset. A value that cannot be
    // parsed fails with WSSException from Duration.parse.
    if ((sdur != null) && (sdur.length() > 0)) {
      gt._dstr = sdur;
      gt._duration = Duration.parse(gt._dstr);
    }
    gt._tact = st;
    return gt;
  }

  /**
   * Retrieves the timestamp consumer element.
   *
   * @param  attribs  the attributes of the element.
   * @param  st  the security token of the element.
   * @return the CommonConfig time stamp consumer.
   */
  protected static PrivateConsumerConfig.TimestampConsumerConfImpl getTimeCon(Attributes attribs, String st) {
    PrivateConsumerConfig.TimestampConsumerConfImpl ct = new PrivateConsumerConfig.TimestampConsumerConfImpl();
    ct._mact = st;
    return ct;
  }

  /**
   * Retrieves the caller element.
   *
   * @param  attribs  the attributes of the element.
   * @return the CommonConfig caller.
   */
  protected static PrivateConsumerConfig.CallerConfImpl getCaller(Attributes attribs) {
    PrivateConsumerConfig.CallerConfImpl cc = new PrivateConsumerConfig.CallerConfImpl();
    cc._name = WSSUtils.trim(attribs.getValue(NAME));
    cc._pname = WSSUtils.trim(attribs.getValue(PART));
    cc._type = getValueType(attribs);
    return cc;
  }



  /**
   * Retrieves the tokenGenerator element.
   *
   * @param  attribs  the attributes of the element.
   * @return the CommonConfig tokenGenerator.
   */
  protected static PrivateGeneratorConfig.TokenGeneratorConfImpl getTokenGen(Attributes attribs, WSSFactory factory) throws SAXException {

    PrivateGeneratorConfig.TokenGeneratorConfImpl tg = new PrivateGeneratorConfig.TokenGeneratorConfImpl();
    tg._name = WSSUtils.trim(attribs.getValue(NAME));
    tg._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    // Class names that use the old token package are mapped to the internal package before the
    // class is loaded.
    tg._clsname = replace(tg._clsname, OLD_TOKEN, CURRENT_TOKEN);

    tg._instance = loadTokenGen(factory, tg._clsname);
    return tg;
  }

  /**
   * tokenGenerator.
   *
   * @param  factory WSSFactory  the WSSFactory object.
   * @param  className tokenGeneratorClass  The String to the name of the class.
   * Loads the tokenGenerator implementation used for receiving the user defined interface.
   * @return the TokenGeneratorComponent object.
   */
  private static TokenGeneratorComponent loadTokenGen(WSSFactory factory, String className) throws SAXException{
    WSSComponent componentObject = null;

    try {
      componentObject  = factory.getCustomGenerator(className);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    
    // The instance must implement the expected interface. Otherwise parsing stops with message
    // 8047, which names the class actually obtained, or "null".
    if (!(componentObject instanceof TokenGeneratorComponent)) {
      String s = (componentObject == null) ? "null" :
          componentObject.getClass().getName();
      // The interface Class object is looked up on first use and cached in a static field.
      // Concurrent callers can race, but they store the same value.
      if(tokenGeneratorClass == null){
          try {
              tokenGeneratorClass = Class.forName("com.ibm.pvcws.wss.internal.TokenGeneratorComponent");
          } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
          }
      }
      s = Messages.getString("8047", new Object[] {
          s, tokenGeneratorClass.getName() });
      throw new SAXException(s);
    }

    return (TokenGeneratorComponent) componentObject;
  }

  /**
   * Retrieves the tokenConsumer element.
   *
   * @param  attribs  the attributes of the element.
   * @return the CommonConfig tokenConsumer.
   */
  protected static PrivateConsumerConfig.TokenConsumerConfImpl getTokenCon(Attributes attribs, WSSFactory factory) throws SAXException {
    PrivateConsumerConfig.TokenConsumerConfImpl tc = new PrivateConsumerConfig.TokenConsumerConfImpl();
    tc._name = WSSUtils.trim(attribs.getValue(NAME));
    tc._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    tc._clsname = replace(tc._clsname, OLD_TOKEN, CURRENT_TOKEN);

    tc._instance = loadTokenCon(factory, tc._clsname);
    return tc;
  }

  /**
   * tokenConsumer.
   *
   * @param  factory WSSFactory  the WSSFactory object.
   * @param  clsName tokenConsumerClass  The String to the name of the class.
   * Loads the tokenConsumer implementation used for receiving the user defined interface.
   * @return the TokenConsumerComponent object.
   */
  private static TokenConsumerComponent loadTokenCon(WSSFactory factory, String clsName) throws SAXException{
    WSSComponent componentObject = null;

    try {
      // The consumer is obtained through getCustomGenerator here, whereas loadKeyInfoCon uses
      // getCustomConsumer.
      componentObject  = factory.getCustomGenerator(clsName);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    
    if (!(componentObject instanceof TokenConsumerComponent)) {
      String s = (componentObject == null) ? "null" :
          componentObject.getClass().getName();
      if(tokenConsumerClass == null){
          try {
              tokenConsumerClass = Class.forName("com.ibm.pvcws.wss.internal.TokenConsumerComponent");
          } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
          }
      }
      s = Messages.getString("8047", new Object[] {
          s, tokenConsumerClass.getName() });
      throw new SAXException(s);
    }

    return (TokenConsumerComponent) componentObject;
  }

  /**
   * Retrieves the valueType element.
   *
   * @param  attribs  the attributes of the valueType element.
   * @return the valueType element QName.
   */
  protected static QName getValueType(Attributes attribs) {
    String s1 = WSSUtils.trim(attribs.getValue(URI));
    String s2 = WSSUtils.trim(attribs.getValue(LNAME));
    return new QName(s1, s2);
  }

  /**
   * Retrieves the callback Handler element.
   *
   * @param  attribs  the attributes of the callback Handler element.
   * @return the callback Handler element.
   */
  protected static PrivateGeneratorConfig.CallbackHandlerConfImpl getCbHandler(Attributes attribs) {
    PrivateGeneratorConfig.CallbackHandlerConfImpl ch = new PrivateGeneratorConfig.CallbackHandlerConfImpl();
    ch._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    ch._clsname = replace(ch._clsname, OLD_CALLBACK, CURRENT_CALLBACK);

    // The custom flag is worked out from the class name after the rewrite, so it sees the current
    // package name.
    ch._custom = WSSFactory.isCustomCallbackHandler(ch._clsname);
    return ch;
  }

  /**
   * Retrieves the key locator element.
   *
   * @param  attribs  the attributes of the key locator element.
   * @return the key locator element.
   */
  protected static PrivateCommonConfig.KeyLocatorConfImpl getKeyLoc(Attributes attribs) {
    PrivateCommonConfig.KeyLocatorConfImpl kl = new PrivateCommonConfig.KeyLocatorConfImpl();
    kl._name = WSSUtils.trim(attribs.getValue(NAME));
    kl._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    kl._clsname = replace(kl._clsname, OLD_KEYINFO, CURRENT_KEYINFO);

    return kl;
  }

  /**
   * Retrieves the key store element.
   *
   * @param  attribs  the attributes of the key store element.
   * @return the key store element.
   */
  protected static PrivateCommonConfig.KeyStoreConfImpl getKeyStore(Attributes attribs)
      throws SAXException {
    PrivateCommonConfig.KeyStoreConfImpl ks = new PrivateCommonConfig.KeyStoreConfImpl();
    ks._path = WSSUtils.trim(attribs.getValue(PATH));
    ks._pwd = convertPassword(WSSUtils.trim(attribs.getValue(SPASS)));
    ks._type = WSSUtils.trim(attribs.getValue(TYPE));
    return ks;
  }

  /**
   * Retrieves the key information element.
   *
   * @param  attribs  the attributes of the key information element.
   * @return the key information element.
   */
  protected static PrivateCommonConfig.KeyInformationConfImpl getKeyInfo(Attributes attribs)
      throws SAXException {
    PrivateCommonConfig.KeyInformationConfImpl ki = new PrivateCommonConfig.KeyInformationConfImpl();
    String name = WSSUtils.trim(attribs.getValue(NAME));
    // A distinguished name is kept in encoded form only if encoding produced a non-empty string;
    // otherwise the trimmed input is stored unchanged.
    if (name != null) {
      String encodedName = X509Data.encodeDName(name);
      if (encodedName != null && encodedName.length() > 0) {
        name = encodedName;
      }
    }
    ki._name = name;
    ki._alias = WSSUtils.trim(attribs.getValue(ALIAS));
    ki._pwd = convertPassword(WSSUtils.trim(attribs.getValue(KEYPASS)));
    return ki;
  }

  /**
   * Loads the key locator used for receiving the user defined interface.
   *
   * @param  bundle  the bundle object.
   * @param  kl  the key locator config object.
   * @param  cnst  the WSSConstants object.
   * @return the key locator object.
   */
  protected static KeyLocator loadKeyLoc(Bundle bundle,
      PrivateCommonConfig.KeyLocatorConfImpl kl,
      WSSConstants cnst) throws SAXException {

    Object obj = null;

    try {
      // The locator comes from WSSFactory.createInstance and not from the factory instance. It is
      // checked against KeyLocator and then initialised with the bundle and the config object.
      obj = WSSFactory.createInstance(kl._clsname);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    if (!(obj instanceof KeyLocator)) {
      String s = (obj == null) ? "null" : obj.getClass().getName();
      if(keyLocatorClass == null){
          try {
              keyLocatorClass = Class.forName("com.ibm.pvcws.wss.internal.KeyLocator");
          } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
          }
      }
      s = Messages.getString("8047", new Object[] { s, keyLocatorClass.getName() });
      throw new SAXException(s);
    }

    KeyLocator kloc = (KeyLocator) obj;
    try {
      kloc.init(bundle, kl, cnst);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    return kloc;
  }

  /**
   * Retrieves the key informationGenerator element.
   *
   * @param  attribs  the attributes of the key informationGenerator element.
   * @return the key informationGenerator element.
   */
  protected static PrivateGeneratorConfig.KeyInfoGeneratorConfImpl
      getKeyInfoGen(Attributes attribs, WSSFactory factory) throws SAXException {
    PrivateGeneratorConfig.KeyInfoGeneratorConfImpl kif = new PrivateGeneratorConfig.KeyInfoGeneratorConfImpl();
    kif._name = WSSUtils.trim(attribs.getValue(NAME));
    kif._kitype = WSSUtils.trim(attribs.getValue(TYPE));
    kif._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    kif._clsname = replace(kif._clsname, OLD_KEYINFO, CURRENT_KEYINFO);

    kif._instance = loadKeyInfoGen(factory, kif._clsname);
    return kif;
  }

  /**
   * Loads the KeyInfoGeneratorComponent used for receiving the user defined interface.
   * KeyInfoComponent Implementations must implement extended WSS KeyInfoGeneratorComponent.
   *
   * @param  factory WSSFactory  the WSSFactory object.
   * @param  className kifClass  The String to the name of the class.
   * @return the KeyInfoGeneratorComponent object.
   */
  private static KeyInfoGeneratorComponent loadKeyInfoGen(WSSFactory factory, String className) throws SAXException{
    WSSComponent componentObject = null;

    try {
      componentObject  = factory.getCustomGenerator(className);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    
    if (!(componentObject instanceof KeyInfoGeneratorComponent)) {
      String s = (componentObject == null) ? "null" :
          componentObject.getClass().getName();
      if(keyInfoGeneratorClass == null){
          try {
              keyInfoGeneratorClass = Class.forName("com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent");
          } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
          }
      }
      s = Messages.getString("8047", new Object[] {
          s, keyInfoGeneratorClass.getName() });
      throw new SAXException(s);
    }

    return (KeyInfoGeneratorComponent) componentObject;
  }

  /**
   * Retrieves the key informationConsumer element.
   *
   * @param  attribs  the attributes of the key informationConsumer element.
   * @return the key informationConsumer element.
   */
  protected static PrivateConsumerConfig.KeyInfoConsumerConfImpl getKeyInfoCon(
                                   Attributes attribs, WSSFactory factory) throws SAXException {
    PrivateConsumerConfig.KeyInfoConsumerConfImpl kic = new PrivateConsumerConfig.KeyInfoConsumerConfImpl();
    kic._name = WSSUtils.trim(attribs.getValue(NAME));
    kic._kitype = WSSUtils.trim(attribs.getValue(TYPE));
    kic._clsname = WSSUtils.trim(attribs.getValue(CLSNAME));

    kic._clsname = replace(kic._clsname, OLD_KEYINFO, CURRENT_KEYINFO);

    kic._instance = loadKeyInfoCon(factory, kic._clsname);
    return kic;
  }

  /**
   * Loads the KeyInfoConsumerComponent used for receiving the user defined interface.
   * KeyInfoComponent Implementations must implement extended WSS KeyInfoConsumerComponent.
   *
   * @param  factory WSSFactory  the WSSFactory object.
   * @param  className kicClass  The String to the name of the class.
   * @return the KeyInfoConsumerComponent object.
   */
  private static KeyInfoConsumerComponent loadKeyInfoCon(WSSFactory factory, String className) throws SAXException{
    WSSComponent componentObject = null;

    try {
      componentObject  = factory.getCustomConsumer(className);
    } catch (WSSException ex) {
      throw new SAXException(ex.getMessage());
    }
    
    if (!(componentObject instanceof KeyInfoConsumerComponent)) {
      String s = (componentObject == null) ? "null" :
          componentObject.getClass().getName();
      if(keyInfoConsumerClass == null){
          try {
              keyInfoConsumerClass = Class.forName("com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent");
          } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
          }
      }
      s = Messages.getString("8047", new Object[] {
          s, keyInfoConsumerClass.getName() });
      throw new SAXException(s);
    }

    return (KeyInfoConsumerComponent) componentObject;
  }

  /**
   * Retrieves the encryption generator element.
   *
   * @param  attribs  the attributes of the encryption generator element.
   * @param  gc  the private generator configuration object.
   * @return the encryption generator element.
   */
  protected static PrivateGeneratorConfig.EncryptionGeneratorConfImpl
      getEncGen(Attributes attribs, PrivateGeneratorConfig gc) {
    PrivateGeneratorConfig.EncryptionGeneratorConfImpl eg = new PrivateGeneratorConfig.EncryptionGeneratorConfImpl();
    eg._name = WSSUtils.trim(attribs.getValue(NAME));
    eg._master = gc;
    return eg;
  }

  /**
   * Retrieves the encryption consumer element.
   *
   * @param  attribs  the attributes of the encryption consumer element.
   * @param  cc  the private consumer configuration object.
   * @return the encryption consumer element.
   */
  protected static PrivateConsumerConfig.EncryptionConsumerConfImpl
      getEncCon(Attributes attribs, PrivateConsumerConfig cc) {
    PrivateConsumerConfig.EncryptionConsumerConfImpl ec = new PrivateConsumerConfig.EncryptionConsumerConfImpl();
    ec._name = WSSUtils.trim(attribs.getValue(NAME));
    ec._master = cc;
    return ec;
  }

  /**
   * Retrieves the signature generator element.
   *
   * @param  attribs  the attributes of the signature generator element.
   * @param  gc  the private generator configuration object.
   * @return the signature generator element.
   */
  protected static PrivateGeneratorConfig.SignatureGeneratorConfImpl
      getSigGen(Attributes attribs, PrivateGeneratorConfig gc) {
    PrivateGeneratorConfig.SignatureGeneratorConfImpl sg = new PrivateGeneratorConfig.SignatureGeneratorConfImpl();
    sg._name = WSSUtils.trim(attribs.getValue(NAME));
    sg._master = gc;
    return sg;
  }

  /**
   * Retrieves the signature consumer element.
   *
   * @param  attribs  the attributes of the signature consumer element.
   * @param  cc  the private consumer configuration object.
   * @return the signature consumer element.
   */
  protected static PrivateConsumerConfig.SignatureConsumerConfImpl
      getSigCon(Attributes attribs, PrivateConsumerConfig cc) {
    PrivateConsumerConfig.SignatureConsumerConfImpl sc = new PrivateConsumerConfig.SignatureConsumerConfImpl();
    sc._name = WSSUtils.trim(attribs.getValue(NAME));
    sc._master = cc;
    return sc;
  }

  /**
   * Retrieves the algorithm element.
   *
   * @param  attribs  the attributes of the algorithm element.
   * @param  elemName  the element name string.
   * @param  algoName  the algorithm name string.
   * @return the algorithm element.
   */
  protected static PrivateCommonConfig.AlgorithmConfImpl
      getAlgorithm(Attributes attribs, String elemName, String algoName)
      throws SAXException {
    PrivateCommonConfig.AlgorithmConfImpl a = new PrivateCommonConfig.AlgorithmConfImpl();
    a._algo = WSSUtils.trim(attribs.getValue(ALGO));
    a._elemName = elemName;
    a._algoName = algoName;
    return a;
  }

  /**
   * Converts passwords with an XOR marker.
   *
   * @param  pwd  the password.
   * @return the converted password (or the original password if no XOR was found).
   */
  protected static String convertPassword(String pwd) throws SAXException {

    // Check if password has the XOR marker.
    if ((pwd != null) && pwd.startsWith(XOR_EXPRESSION)) {
      // Decode Base64 password.
      pwd = pwd.substring(XOR_EXPRESSION.length());
      // A bare marker with nothing after it yields the empty string instead of going through the
      // decoder.
      if (pwd.length() == 0) {
        return pwd;
      }
      // getBytes() uses the platform default charset. That is enough here only because Base64 text
      // is plain ASCII.
      byte[] bytes = pwd.getBytes();
      try {
        bytes = Base64.decode(bytes);
      } catch (IOException io) {
        // A malformed Base64 body ends parsing with a SAXException. The message is built from the
        // text after the marker.
        String s = Messages.getString("8050",
            new Object[] { pwd });
        throw new SAXException(s);
      }

      // Perform XOR.
      byte[] obfus = new byte[bytes.length];
      for (int i = 0, ilen = bytes.length; i < ilen; i++) {
        // XOR is its own inverse, so applying the same byte a second time restores the original
        // bytes.
        obfus[i] = (byte) ((int) bytes[i] ^ (int) XOR);
      }

      // Return string password.
      try {
        // UTF-8 is a charset every Java platform must support, so the catch block below is only
        // there to satisfy the compiler.
        return new String(obfus, "UTF-8");
      } catch (IOException io) {
        String s = Messages.getString("8051",
            new Object[] { pwd });
        throw new SAXException(s);
      }
    }

    // Return the password since no XOR was found.
    return pwd;
  }

  /**
   * Replaces one string subsequence with another.
   *
   * @param  original  the original string.
   * @param  substring  the substring to replace.
   * @param  sub  the substitutional substring.
   * @return the resulting string
   */
  private static String replace(String original,
      String substring, String sub) {

    // Only the first occurrence of substring is rewritten; any later occurrence stays as it is. A
    // null original throws NullPointerException, so a configured element with no classname
    // attribute fails at this point.
    String result = original;
    int index = original.indexOf(substring);
    // When substring is a prefix, it is swapped for sub. For example, "com.ibm.pvcws.wss.token.X"
    // becomes "com.ibm.pvcws.wss.internal.token.X".
    if (index == 0) {
      int offset = index + substring.length();
      result = sub + original.substring(offset);
    }
    else if (index > 0) {
      int offset = index + substring.length();
      result = original.substring(0, index) + sub + original.substring(offset);
    }
    return result;
  }

  /**
   * Retrieves the maximum internal signing reference order.
   *
   * @param  sr  the signing reference array.
   * @return the max ordering number.
   */
  protected static int getMaximumOrder(
      PrivateCommonConfig.SigningReferenceConfImpl[] sr) {
    int maxOrder = 0;
    if (sr != null) {
      for (PrivateCommonConfig.SigningReferenceConfImpl ref : sr) {
        // Each reference is assumed to hold a non-null _reference. The result is never below 0, so
        // a null or empty array gives 0.
        int o = ref._reference._order;
        if (o > maxOrder) {
          maxOrder = o;
        }
      }
    }
    return maxOrder;
  }

  // Processes element start tags in extension jar
  /**
   * Processes element start tags in extension jar.
   *
   * @param  qname  the qualified name of the element
   * @param  attribs  the attributes of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  protected abstract void _extStartElement(String qname, Attributes attribs)
      throws SAXException;

  // Processes element start tags in bindings file
  /**
   * Processes element start tags in bindings file.
   *
   * @param  qname  the qualified name of the element.
   * @param  attribs  the attributes of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  protected abstract void _bndStartElement(String qname, Attributes attribs)
      throws SAXException;

  // Processes element end tags in extension jar
  /**
   * Processes element end tags in extension jar.
   *
   * @param  qname  the qualified name of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  protected abstract void _extEndElement(String qname)
      throws SAXException;

  // Processes element end tags in bindings file
  /**
   * Processes element end tags in bindings file.
   *
   * @param  qname  the qualified name of the element.
   * @throws  SAXException  If a parsing condition occurs.
   */
  protected abstract void _bndEndElement(String qname)
      throws SAXException;

  /** Load and store points a tokenGenerator class locally */
  static Class tokenGeneratorClass = null;
  /** Load and store points a tokenConsumer class locally */
  static Class tokenConsumerClass = null;
  /** Load and store points a keyLocator class locally */
  static Class keyLocatorClass = null;
  /** Load and store points a keyInfoGenerator class locally */
  static Class keyInfoGeneratorClass = null;
  /** Load and store points a keyInfoConsumer class locally */
  static Class keyInfoConsumerClass = null;

}
