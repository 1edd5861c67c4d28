package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSConstants_200207;
import com.ibm.pvcws.wss.WSSConstants_200306;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.dsig.SHA1Handler;
import com.ibm.pvcws.wss.dsig.SHA1withDSAHandler;
import com.ibm.pvcws.wss.dsig.SHA1withRSAHandler;
import com.ibm.pvcws.wss.enc.DESedeHandler;
import com.ibm.pvcws.wss.enc.KWDESedeHandler;
import com.ibm.pvcws.wss.enc.RSAHandler;
import com.ibm.pvcws.wss.handler.BSTGenerator;
import com.ibm.pvcws.wss.handler.BSTReceiver;

import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * Factory holding the WSS basic handlers, generators and receivers, together
 * with the WSSConstants and the KeyStoreSupport for the selected server type.
 * Further basic handlers, generators and receivers can be registered by
 * class name.
 */

public class WSSFactory
{
	static String copyright()
	{
		return ("\n\n(C) Copyright Example Vendor 2003, 2004.\n\n");
	}

	private static final String PROCESSTYPE_DOM = "DOM";

	private static final String SERVERTYPE_ETTK = "ETTK";

	private static final String SERVERTYPE_WAS = "WAS";

	private String _serverType;

	private WSSConstants _constants;

	private KeyStoreSupport _keystore;

	private Hashtable _htB;

	private Hashtable _htG;

	private Hashtable _htGB;

	private Hashtable _htR;

	private Hashtable _htRB;

	/**
	 * Constructor.
	 */
	private WSSFactory(String serverType)
	{

		// A serverType other than "ETTK" or "WAS" would leave _constants null; newInstance only
		// ever passes one of those two values.
		_serverType = serverType;
		if (_serverType.equals(SERVERTYPE_ETTK))
		{
			_constants = new WSSConstants_200207();

		} else if (_serverType.equals(SERVERTYPE_WAS))
		{
			_constants = new WSSConstants_200306();
			
		}

		_keystore = KeyStoreSupport.newInstance();

		_htB = new Hashtable();

		_htG = new Hashtable();
		_htGB = new Hashtable();
		_htR = new Hashtable();
		_htRB = new Hashtable();
		
		// clear() fills the tables with the built-in handlers, generators and receivers, so a new
		// factory is ready for use without registering anything.
		clear();
	}

	/**
	 * Creates a factory for the given type of processing and server.
	 * 
	 * @param processType
	 *            The type of the processing. The supported processType is
	 *            "DOM".
	 * @param serverType
	 *            The type of the server. The supported serverTypes are "ETTK"
	 *            and "WAS".
	 * @return This returns an instantiated WSSFactory. * Exception
	 *         FaultCode:230, error in process or server type
	 *  
	 */
	public static WSSFactory newInstance(String processType, String serverType)
			throws WSSException
	{
		if (PROCESSTYPE_DOM.equals(processType))
		{
			if (SERVERTYPE_ETTK.equals(serverType)
					|| SERVERTYPE_WAS.equals(serverType))
			{
				return new WSSFactory(serverType);
			} else
			{
				throw new WSSException(
						"FaultCode:230, unsupported type of the server: "
								+ serverType);
			}
		} else
		{
			throw new WSSException(
					"FaultCode:230, unsupported type of processing: "
							+ processType);
		}
	}

	/**
	 * Initializes the various hash tables.
	 */
	public void clear()
	{
		// BASIC HANDLERS

		_htB.clear();

		// Basic handlers are keyed by their alias, so a later registration with the same alias
		// replaces the built-in one.
		WSSBasicHandler bh = new SHA1Handler();
		_htB.put(bh.getAlias(), bh);

		bh = new SHA1withDSAHandler();
		_htB.put(bh.getAlias(), bh);

		bh = new SHA1withRSAHandler();
		_htB.put(bh.getAlias(), bh);

		bh = new DESedeHandler();
		_htB.put(bh.getAlias(), bh);

		bh = new RSAHandler();
		_htB.put(bh.getAlias(), bh);

		bh = new KWDESedeHandler();
		_htB.put(bh.getAlias(), bh);

		// FOR_Generation

		_htG.clear();
		_htGB.clear();

		
		WSSGenerator g = new RequestGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new EncKeyGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new RefListGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new SignatureGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new TimestampGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new KeyInfoGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		g = new UNTGenImpl(this);
		_htG.put(g.getBaseQName(), g);

		BSTGenerator bg = new X509BSTGenImpl(this);
		// The BST QName maps to the nested table itself, not to a generator. getGenerator relies
		// on this and treats any non-generator value as a Hashtable keyed by value type.
		_htG.put(bg.getBaseQName(), _htGB);
		_htGB.put(bg.getValueType(), bg);



		// FOR_Receiving

		_htR.clear();
		_htRB.clear();

		WSSReceiver r = new ResponseRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new EncKeyRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new RefListRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new SignatureRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new TimestampRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new EncDataRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		r = new KeyInfoRecImpl(this);
		_htR.put(r.getBaseQName(), r);

		BSTReceiver br = new X509BSTRecImpl(this);
		_htR.put(br.getBaseQName(), _htRB);
		_htRB.put(br.getValueType(), br);

	}

	/**
	 * @return Returns the WSSConstants matching the server type of this
	 *         factory.
	 */
	public WSSConstants getConstants()
	{
		return _constants;
	}

	/**
	 * @return Returns the <class>KeyStoreSupport</class> of this factory.
	 */
	public KeyStoreSupport getKeyStore()
	{
		return _keystore;
	}

	/**
	 * Tries to find a Generator from Hashtable by using the Qname (namespace:
	 * Localname). If there are multiple Generators for one Qname, returns the
	 * Generator registered for the value type. If it cannot find any proper
	 * Generator, it returns null. The Generator found is cleared before it is
	 * returned.
	 * 
	 * @param qn
	 *            This is the Qname (namespace: Localname)
	 * @param vt
	 *            This is the value type-name.
	 * @return This returns the Generator if found or null if not.
	 */

	public WSSGenerator getGenerator(QName qn, QName vt)
	{
		WSSGenerator g = null;
		Object obj = _htG.get(qn);
		if (obj != null)
		{
			if (obj instanceof WSSGenerator)
			{
				g = (WSSGenerator) obj;
				// The stored instance is shared across lookups. It is reset before being handed
				// out, so state left from the previous use does not carry over.
				g.clear();
			} else
			{
				// Only the BST entry holds a Hashtable, so vt is consulted only when qn is the BST
				// QName. Elsewhere vt is ignored.
				obj = ((Hashtable) obj).get(vt);
				if (obj != null)
				{
					g = (WSSGenerator) obj;
					g.clear();
				}
			}
		}
		return g;
	}

	/**
	 * Instantiates a Generator and puts it into the hashtable.
	 * 
	 * @param path
	 *            The class name of the WSS Generator.
	 */

	public void setGenerator(String path) throws WSSException
	{
		Object obj;
		try
		{
			// The class must be loadable and must have a public no-argument constructor. Any
			// failure here is reported as FaultCode:200.
			Class cls = Class.forName(path);
			obj = cls.newInstance();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new WSSException(
					"FaultCode:200, instantiation of generator: " + path
							+ " failed.");
		}

		if (!(obj instanceof WSSGenerator))
		{
			throw new WSSException(
					"FaultCode:200, not implementation of WSSGenerator interfance: "
							+ path + ".");
		}

		QName bqn = ((WSSGenerator) obj).getBaseQName();
		// An empty local part would register the generator under a key that no real element QName
		// can match.
		if (bqn.getLocalPart().length() == 0)
		{
			throw new WSSException(
					"FaultCode:200, no localpart in the base QName.");
		}

		// A BST generator goes into the nested table under its value type, so several token types
		// can share the single BST QName.
		if (bqn.equals(_constants.QNAME_BST))
		{
			if (!(obj instanceof BSTGenerator))
			{
				throw new WSSException(
						"FaultCode:200, not implementation of BSTGenerator: "
								+ path + ".");
			}
			bqn = ((BSTGenerator) obj).getValueType();
			if (bqn.getLocalPart().length() == 0)
			{
				throw new WSSException(
						"FaultCode:200, no localpart in the value type.");
			}
			// Registering a second generator with the same value type replaces the first.
			_htGB.put(bqn, obj);
		} else
		{
			// Registering a second generator with the same base QName replaces the first,
			// including a built-in one.
			_htG.put(bqn, obj);
		}
	}

	/**
	 * Tries to find a Receiver from Hashtable by using the Qname (namespace:
	 * Localname). If there are multiple Receivers for one Qname, returns the
	 * Receiver registered for the value type. If it cannot find any proper
	 * Receiver, it returns null. The Receiver found is cleared before it is
	 * returned.
	 * 
	 * @param qn
	 *            This is the Qname (namespace: Localname)
	 * @param vt
	 *            This is the value type-name.
	 * @return This returns the Receiver if found or null if not.
	 */

	public WSSReceiver getReceiver(QName qn, QName vt)
	{
		WSSReceiver r = null;
		Object obj = _htR.get(qn);
		if (obj != null)
		{
			if (obj instanceof WSSReceiver)
			{
				r = (WSSReceiver) obj;
				r.clear();
			} else
			{
				// This mirrors getGenerator: the Hashtable value exists only for the BST QName and
				// is indexed by vt.
				obj = ((Hashtable) obj).get(vt);
				if (obj != null)
				{
					r = (WSSReceiver) obj;
					r.clear();
				}
			}
		}
		return r;
	}

	/**
	 * Instantiates a Receiver and puts it into the hashtable.
	 * 
	 * @param path
	 *            This is the class name of the Receiver.
	 */

	public void setReceiver(String path) throws WSSException
	{
		Object obj;
		try
		{
			Class cls = Class.forName(path);
			obj = cls.newInstance();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new WSSException("FaultCode:200, instantiation of receiver: "
					+ path + " failed.");
		}

		if (!(obj instanceof WSSReceiver))
		{
			throw new WSSException(
					"FaultCode:200, not implementation of WSSReceiver interfance: "
							+ path + ".");
		}

		QName bqn = ((WSSReceiver) obj).getBaseQName();
		if (bqn.getLocalPart().length() == 0)
		{
			throw new WSSException(
					"FaultCode:200, no localpart in the base QName.");
		}

		// BST receivers are placed in _htRB under their value type, in the same way as
		// setGenerator.
		if (bqn.equals(_constants.QNAME_BST))
		{
			if (!(obj instanceof BSTReceiver))
			{
				throw new WSSException(
						"FaultCode:200, not implementation of BSTReceiver: "
								+ path + ".");
			}
			bqn = ((BSTReceiver) obj).getValueType();
			if (bqn.getLocalPart().length() == 0)
			{
				throw new WSSException(
						"FaultCode:200, no localpart in the value type.");
			}
			_htRB.put(bqn, obj);
		} else
		{
			_htR.put(bqn, obj);
		}
	}

	/**
	 * Tries to find a BasicHandler from Hashtable by name as look up key.
	 * Returns a BasicHandler if found. Otherwise, throws a WSSException.
	 * 
	 * @param alias
	 *            This is the name.
	 */public WSSBasicHandler getBasicHandler(String alias) throws WSSException
	{
		Object obj = _htB.get(alias);
		// A missing alias gives FaultCode:210, so callers never receive null.
		if (obj == null || !(obj instanceof WSSBasicHandler))
		{
			throw new WSSException("FaultCode:210, not registered basic handler: "
					+ alias + ".");
		}
		return (WSSBasicHandler) obj;
	}

	/**
	 * Instantiates a BasicHandler and registers it under its alias.
	 * 
	 * @param path
	 *            This is the class name of a BasicHandler
	 */

	public void setBasicHandler(String path) throws WSSException
	{
		Object obj;
		try
		{
			Class cls = Class.forName(path);
			obj = cls.newInstance();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new WSSException(
					"FaultCode:210, instantiation of basic handler: " + path
							+ " failed.");
		}

		if (!(obj instanceof WSSBasicHandler))
		{
			throw new WSSException(
					"FaultCode:210, not implementation of WSSBasicHandler interfance: "
							+ path + ".");
		}

		// The alias is the key, so a handler with an existing alias replaces the earlier one.
		_htB.put(((WSSBasicHandler) obj).getAlias(), obj);
	}
}
