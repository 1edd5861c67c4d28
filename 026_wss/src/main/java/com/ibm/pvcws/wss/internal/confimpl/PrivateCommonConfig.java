/*
 * Holds the configuration records for algorithms, signed references, message parts, key locators,
 * key stores and key information. Code in this package or in subclasses fills in their protected
 * fields directly, and validate then checks them. Each validate stops at the first missing
 * required value and throws a WSSException carrying constants.ERROR_INVALID_SECURITY and a
 * Messages text built from a key plus the element name, attribute name and the object's toString.
 * Getters hand back the internal arrays and Hashtables themselves, so callers share and can change
 * that state.
 */
package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.KeyLocatorConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;

import java.util.Hashtable;

/**
 * The abstract outer class has no members of its own, so it only groups the nested record types
 * that subclasses and same-package code reach through the protected access.
 */
public abstract class PrivateCommonConfig
{

   /**
    * Describes a named algorithm together with free-form properties, and is used for the digest
    * method and for each transform of a signing reference.
    */
   protected static class AlgorithmConfImpl implements AlgorithmConfig
   {

      // Class name
      private static final String clsName = AlgorithmConfImpl.class.getName();

      // Attributes
      protected String _elemName;
      /**
       * Like _elemName, this is used only as an argument of the validation error message and is
       * not shown by toString.
       */
      protected String _algoName;
      protected String _algo;
      /**
       * Final and created eagerly, so getProperties never returns null and entries added through
       * the returned table change this object.
       */
      protected final Hashtable _props = new Hashtable();

      /**
       * Only the algorithm value is required. Properties and names are not checked.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Algorithm is a mandatory attribute
         if (_algo == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey,
                  new Object[] { _elemName, _algoName, this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
         // The names are cleared only after a successful check, so validate must run once after
         // the fields are set: a second failing call would report null for both names.
         _elemName = null;
         _algoName = null;
      }

      public String getAlgorithm()
      {
         return _algo;
      }

      public Hashtable getProperties()
      {
         return _props;
      }

      public String toString()
      {
         // The output leaves out the element and algorithm names, because validate may already
         // have cleared them.
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("algorithm=<").append(_algo).append(">, ");
         sbuf.append("properties=<").append(_props).append(">]");
         return sbuf.toString();
      }
   }

   /**
    * Links one referenced part to its digest method, its transforms and a copy flag, and is
    * checked as a unit by validate.
    */
   protected static class SigningReferenceConfImpl implements
         SigningReferenceConfig
   {

      // Attributes
      protected ReferencePartConfImpl _reference;
      protected AlgorithmConfImpl _dmethod;
      /**
       * Validation rejects only null here, so a zero-length array passes the transform check.
       */
      protected AlgorithmConfImpl[] _transforms;
      /**
       * Returned by referenceShouldBeCopied, although toString labels it elementShouldBeCopied.
       */
      protected boolean _reqcopy;
      protected final Hashtable _props = new Hashtable();

      /**
       * Checks only that the reference, digest method and transforms are present, in that order.
       * It does not call validate on those nested objects, so each of them must be validated
       * separately.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Part reference element is required
         if (_reference == null)
         {
            String msgkey = "8002";
            String msg = Messages.getString(msgkey, new Object[] {
                  "signingInfo", "partReference",
                  this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Digest method is a required element
         if (_dmethod == null)
         {
            String msgkey = "8001";
            String msg = Messages.getString(msgkey, new Object[] {
                  "partReference", "digestMethod",
                  this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // At least one transform element required
         if (_transforms == null)
         {
            String msgkey = "8002";
            String msg = Messages.getString(msgkey, new Object[] {
                  "partReference", "transform",
                  this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
      }

      public ReferencePartConfig getReference()
      {
         return _reference;
      }

      public AlgorithmConfig getDigestMethod()
      {
         return _dmethod;
      }

      public AlgorithmConfig[] getTransforms()
      {
         return _transforms;
      }

      public boolean referenceShouldBeCopied()
      {
         return _reqcopy;
      }

      public Hashtable getProperties()
      {
         return _props;
      }

      public String toString()
      {
         // Uses the runtime class name, so a subclass shows its own name here, unlike the other
         // records, which print a fixed clsName.
         StringBuffer sbuf = new StringBuffer(getClass().getName()).append("(");
         sbuf.append("reference=[").append(_reference).append("], ");
         sbuf.append("digestMethod=[").append(_dmethod).append("], ");
         // Appending an array prints its type and identity hash, not the transforms it contains.
         sbuf.append("transforms=[").append(_transforms).append("], ");
         sbuf.append("elementShouldBeCopied=<").append(_reqcopy).append(">, ");
         sbuf.append("properties=[").append(_props).append("]");
         sbuf.append(")");
         return sbuf.toString();
      }
   }

   /**
    * Groups the message parts that a usage applies to, with an ordering position and two flags,
    * and reports them through the ReferencePartConfig interface.
    */
   protected static class ReferencePartConfImpl implements ReferencePartConfig
   {

      // Class name
      private static final String clsName = ReferencePartConfImpl.class.getName();

      // Attributes
      protected String _elemName;
      /**
       * Shown only by toString, with no getter.
       */
      protected String _name;
      protected String _usage;
      /**
       * -1 marks an unset order. Validate rejects any negative value, so 0 is accepted as the
       * first position.
       */
      protected int _order = -1;
      /**
       * Must hold at least one part, because validate rejects both null and a zero-length array.
       */
      protected PartConfImpl[] _parts;
      /**
       * Neither validate nor toString uses this field. It is only passed through by getBindings.
       */
      protected Object[] _bindings;
      protected boolean _ipart;
      protected boolean _caller;

      /**
       * Checks the parts before the order, so a record missing both reports only the parts error.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Part is a mandatory element replicating binding message parts
         if ((_parts == null) || (_parts.length == 0))
         {
            String msgkey = "8003";
            String msg = Messages.getString(msgkey, new Object[] { _elemName,
                  "messageParts", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Order is required
         if (_order < 0)
         {
            String msgkey = "8005";
            String msg = Messages.getString(msgkey, new Object[] { _elemName,
                  this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
         // Cleared after success for the same reason as in AlgorithmConfImpl, because the element
         // name only labels the error messages.
         _elemName = null;
      }

      public String getUsage()
      {
         return _usage;
      }

      public int getOrder()
      {
         return _order;
      }

      public PartConfig[] getParts()
      {
         return _parts;
      }

      public Object[] getBindings()
      {
         return _bindings;
      }

      public boolean isOneOfIntegralParts()
      {
         return _ipart;
      }

      public boolean isCallerRequired()
      {
         return _caller;
      }

      public String toString()
      {
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("name=<").append(_name).append(">, ");
         // The parts array prints as its type and identity hash, not as its elements.
         sbuf.append("parts=<").append(_parts).append(">, ");
         sbuf.append("usage=<").append(_usage).append(">, ");
         sbuf.append("order=<").append(_order).append(">, ");
         sbuf.append("oneOfIntegralParts=<").append(_ipart).append(">, ");
         sbuf.append("callerRequired=<").append(_caller).append(">]");
         return sbuf.toString();
      }
   }

   /**
    * Identifies one message part by dialect and keyword, with an optional usage.
    */
   protected static class PartConfImpl implements ReferencePartConfig.PartConfig
   {

      // Class name
      private static final String clsName = PartConfImpl.class.getName();

      // Attributes
      protected String _name;
      protected String _usage;
      protected String _dialect;
      protected String _keyword;

      /**
       * The dialect is checked before the keyword. The usage may stay null.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Dialect attribute is a mandatory attribute
         if (_dialect == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "messageParts", "Dialect", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Keyword attribute is a mandatory attribute
         if (_keyword == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "messageParts", "keyword", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
      }

      public String getUsage()
      {
         return _usage;
      }

      public String getDialect()
      {
         return _dialect;
      }

      public String getKeyword()
      {
         return _keyword;
      }

      public String toString()
      {
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("usage=<").append(_usage).append(">, ");
         sbuf.append("dialect=<").append(_dialect).append(">, ");
         sbuf.append("keyword=<").append(_keyword).append(">]");
         return sbuf.toString();
      }
   }

   /**
    * Names the class that locates keys, with an optional key store, a list of key entries and
    * properties.
    */
   protected static class KeyLocatorConfImpl implements KeyLocatorConfig
   {

      // Class name
      private static final String clsName = KeyLocatorConfImpl.class.getName();

      // Attributes
      protected String _name;
      /**
       * The only field validate requires.
       */
      protected String _clsname;
      protected KeyStoreConfImpl _kstore;
      /**
       * Kept in the interface type, so any implementation can be stored here, not only
       * KeyInformationConfImpl.
       */
      protected KeyInformationConfig[] _kilist;
      protected final Hashtable _props = new Hashtable();

      /**
       * The key store and key information entries are not validated here, so they need their own
       * validate calls.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Class name attribute is required for programmatic key locator
         if (_clsname == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "keyLocator", "classname", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
      }

      public String getClassName()
      {
         return _clsname;
      }

      public KeyStoreConfig getKeyStore()
      {
         return _kstore;
      }

      public KeyInformationConfig[] getKeyInformationList()
      {
         return _kilist;
      }

      public Hashtable getProperties()
      {
         return _props;
      }

      public String toString()
      {
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("className=<").append(_clsname).append(">, ");
         sbuf.append("keyStore=<").append(_kstore).append(">, ");
         // The list prints as an array identity, so the individual key entries do not appear in
         // the output.
         sbuf.append("keyInformationList=<").append(_kilist).append(">, ");
         sbuf.append("properties=<").append(_props).append(">]");
         return sbuf.toString();
      }
   }

   /**
    * Holds the store type, location and store password. Validate requires all three, checked in
    * the order type, path, password.
    */
   protected static class KeyStoreConfImpl implements KeyLocatorConfig.KeyStoreConfig
   {

      // Class name
      private static final String clsName = KeyStoreConfImpl.class.getName();

      // Attributes
      protected String _type;
      protected String _path;
      /**
       * Returned unmasked by getPassword, while toString always prints a fixed mask in its place.
       */
      protected String _pwd;

      /**
       * A store with several missing attributes reports only the first one, in the order type,
       * path, storepass.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Type attribute is a mandatory attribute
         if (_type == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "keyStore", "type", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Path attribute is a mandatory attribute
         if (_path == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "keyStore", "path", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Storepass attribute is a mandatory attribute
         if (_pwd == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "keyStore", "storepass", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
      }

      public String getType()
      {
         return _type;
      }

      public String getPath()
      {
         return _path;
      }

      public String getPassword()
      {
         return _pwd;
      }

      public String toString()
      {
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("type=<").append(_type).append(">, ");
         sbuf.append("path=<").append(_path).append(">, ");
         // The password field is never read here, so the real value cannot reach logs through this
         // string.
         sbuf.append("password=<XXXXXXXX>]");
         return sbuf.toString();
      }
   }

   /**
    * Describes one key by alias and name, with an optional key password.
    */
   protected static class KeyInformationConfImpl implements KeyLocatorConfig.KeyInformationConfig
   {

      // Class name
      private static final String clsName = KeyInformationConfImpl.class.getName();

      // Attributes
      protected String _alias;
      /**
       * Not required by validate, so getKeyPass may return null.
       */
      protected String _pwd;
      protected String _name;

      /**
       * The alias is checked before the name. The key password is left unchecked.
       */
      public void validate(WSSConstants constants) throws WSSException
      {

         // Alias attribute is a mandatory attribute
         if (_alias == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "key", "alias", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }

         // Name attribute is a mandatory attribute
         if (_name == null)
         {
            String msgkey = "8000";
            String msg = Messages.getString(msgkey, new Object[] {
                  "key", "name", this.toString() });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
         }
      }

      public String getAlias()
      {
         return _alias;
      }

      public String getKeyPass()
      {
         return _pwd;
      }

      public String getName()
      {
         return _name;
      }

      public String toString()
      {
         StringBuffer sbuf = new StringBuffer(clsName).append(" [");
         sbuf.append("alias=<").append(_alias).append(">, ");
         // A fixed mask replaces the key password whether it is set or null.
         sbuf.append("keypass=<XXXXXXXX>, ");
         sbuf.append("name=<").append(_name).append(">]");
         return sbuf.toString();
      }
   }
}
