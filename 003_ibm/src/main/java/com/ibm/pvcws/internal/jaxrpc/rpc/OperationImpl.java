package com.ibm.pvcws.internal.jaxrpc.rpc;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.net.Cookies;
import com.ibm.pvcws.internal.jaxrpc.net.URL;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.security.MessageHandler;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.util.CharUtils;
import com.ibm.pvcws.internal.util.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailException;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Operation;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Operation that encodes its input parameters as a SOAP request, sends it
 * over HTTP on a socket connection and decodes the SOAP reply or fault.
 *
 * @see ComplexType
 */
public class OperationImpl extends Operation {

	// Class objects used to check the runtime types of parameter values.
	static Class ObjectArray = null;
	static Class BooleanClass = null, booleanArray = null;
	static Class ByteClass = null, byteArray = null;
	static Class ShortClass = null, shortArray = null;
	static Class IntegerClass = null, intArray = null;
	static Class LongClass = null, longArray = null;
	static Class StringClass = null;
	static Class ComplexTypeClass = null;
	static {
		try {
			ObjectArray = new Object[0].getClass();
			BooleanClass = Class.forName("java.lang.Boolean");
			booleanArray = new boolean[0].getClass();
			ByteClass = Class.forName("java.lang.Byte");
			byteArray = new byte[0].getClass();
			ShortClass = Class.forName("java.lang.Short");
			shortArray = new short[0].getClass();
			IntegerClass = Class.forName("java.lang.Integer");
			intArray = new int[0].getClass();
			LongClass = Class.forName("java.lang.Long");
			longArray = new long[0].getClass();
			StringClass = Class.forName("java.lang.String");
			ComplexTypeClass = Class
					.forName("javax.microedition.xml.rpc.ComplexType");
		} catch (Exception e) {
		}
	}

	/**
	 * {@link com.ibm.pvcws.internal.jaxrpc.security.MessageHandler MessageHandler} handlers
	 * are named by this service endpoint property (or its older name). They are instantiated and
	 * used in OperationImpl.invoke().
	 */
	static final String MESSAGE_HANDLER_PROPERTY = "com.ibm.pvcws.jaxrpc.soap.handler";
	static final String MESSAGE_HANDLER_PROPERTY_OLD = "com.ibm.pvcws.jaxrpc.msg.handler";
	static final String HANDLER_CONFIG_PROPERTY = "com.ibm.pvcws.jaxrpc.msg.config";
	/** Properties of the handler's configuration (e.g. com.ibm.pvcws.wss.config.ext) start with this. */
	static final String HANDLER_PROPERTY_PREFIX = "com.ibm.pvcws.wss.";
	static final String HANDLER_CONFIG_ID_PROPERTY = "com.ibm.pvcws.wss.config.id";
	public static final String SOAPACTION_URI_PROPERTY = "javax.xml.rpc.soap.http.soapaction.uri";
	/** Read timeout of the reply, in milliseconds. */
	public static final String RESPONSE_TIMEOUT_PROPERTY = "response_timeout";

	private Hashtable _properties = new Hashtable();
	private QName _name;
	private Element _input;
	private Element _output;
	private FaultDetailHandler _faultDetailHandler;

	/**
	 * Socket connection to the endpoint and its streams
	 */
	Socket _connection = null;
	private InputStream _inStream = null;
	private OutputStream _outStream = null;

	/** qname of the xsi:nil attribute */
	protected static final QName XSI_NIL = new QName(
			"http://www.w3.org/2001/XMLSchema-instance", "nil");

	static final QName FAULT_CODE_NAME = new QName("faultcode");
	static final QName FAULT_STRING_NAME = new QName("faultstring");
	static final QName FAULT_ACTOR_NAME = new QName("faultactor");
	static final QName DETAIL_NAME = new QName("detail");

	/**
	 * Constructs an <tt>OperationImpl</tt> instance. Takes as input argument the
	 * operation QName, input and output types. Outputs as null if no output is
	 * defined.
	 */
	public OperationImpl(QName name, Element input, Element output,
			FaultDetailHandler faultDetailHandler) {
		_name = name;
		_input = input;
		_output = output;
		_faultDetailHandler = faultDetailHandler;
	}

	/**
	 * Sets property for this <tt>OperationImpl</tt>. Properties are
	 * authentication information, session maintain property, etc.. The same
	 * property can be set many times.
	 *
	 * @param name
	 *            the name of the property
	 * @param value
	 *            value of the property
	 */
	public void setProperty(String name, String value)
			throws IllegalArgumentException {

		// Only the listed names and the handler's configuration properties are stored; any other
		// name, including null, raises IllegalArgumentException.
		if (name != null
				&& (name.startsWith(HANDLER_PROPERTY_PREFIX)
						|| javax.xml.rpc.Stub.USERNAME_PROPERTY.equals(name)
						|| javax.xml.rpc.Stub.PASSWORD_PROPERTY.equals(name)
						|| javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY
								.equals(name)
						|| javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY
								.equals(name)
						|| MESSAGE_HANDLER_PROPERTY.equals(name)
						|| MESSAGE_HANDLER_PROPERTY_OLD.equals(name)
						|| RESPONSE_TIMEOUT_PROPERTY.equals(name)
						|| HANDLER_CONFIG_PROPERTY.equals(name) || SOAPACTION_URI_PROPERTY
						.equals(name))) {
			_properties.put(name, value);
		} else {
			throw new IllegalArgumentException(Messages.getString(
					"OperationImpl.invalid_property_name", name));
		}

	}

	/**
	 * @see javax.microedition.xml.rpc.Operation#invoke(java.lang.Object)
	 */
	public Object invoke(Object inParams) throws JAXRPCException {

		try {

			// Fetch all the request properties needed below:
			String endpointurl = getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY);
			String username = getProperty(javax.xml.rpc.Stub.USERNAME_PROPERTY);
			String password = getProperty(javax.xml.rpc.Stub.PASSWORD_PROPERTY);
			// Session cookies are used only when the property is exactly "true"; any other value
			// or no value disables them.
			boolean usesession = "true"
					.equals(getProperty(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY));
			String soapactionUri = getProperty(SOAPACTION_URI_PROPERTY);

			// Optional SOAP Message Handler determined by service endpoint
			// properties.
			String handlerClassName = null;
			MessageHandler theHandler = null;
			MessageContext mc = null;

			handlerClassName = (String) getProperty(MESSAGE_HANDLER_PROPERTY);
			if (handlerClassName == null) {
				handlerClassName = (String) getProperty(MESSAGE_HANDLER_PROPERTY_OLD);
			}
			// The handler is configured with the whole property table; the key of the stored
			// configuration and the properties go to the client's message context. Without a
			// handler class name, the request and reply pass through unchanged.
			if (handlerClassName != null) {
				Class theClass = Class.forName(handlerClassName);
				theHandler = (MessageHandler) theClass.newInstance();
				Object key = theHandler.configure(_properties.clone());
				mc = MessageContext.getInstance();
				mc.getProperties().putAll(_properties);
				mc.setProperty(HANDLER_CONFIG_ID_PROPERTY, key);
				mc.setServer(false);
			}

			// Build the request message.
			Message requestSOAPMessage = encodeOperation(inParams);

			if (theHandler != null) {
				mc.setMessage(requestSOAPMessage);
				mc.setRequest(true);
				theHandler.request(mc);
				requestSOAPMessage = mc.getMessage();
			}

			String requestHTTPBody = requestSOAPMessage.getEnvelope().toXMLString(false);

			StringBuffer requestHTTPHeader = new StringBuffer();
			URL url = new URL(endpointurl);

			// Generate the HTTP request header.
			requestHTTPHeader.append(new StringBuffer().append("POST ").append(
					url.getPath()).append(" HTTP/1.1\r\n").toString());
			requestHTTPHeader.append(new StringBuffer().append("Host: ").append(
					url.getHost()).append("\r\n").toString());
			// The server is asked to close the connection. The streams are closed and cleared
			// after the reply body is read, so every invoke opens a fresh socket.
			requestHTTPHeader.append("Connection: close\r\n");
			// Position of the Authorization line, so it can be masked in the log
			int authStart = -1;
			int authEnd = -1;
			if (username != null && password != null) {
				// authStart and authEnd bracket the Authorization line, so the logged copy below
				// can replace it with asterisks. The header that is actually sent keeps the real
				// credentials.
				authStart = requestHTTPHeader.length();
				requestHTTPHeader.append(new StringBuffer().append(
						"Authorization: Basic ").append(
						getCredentials(username, password)).append("\r\n")
						.toString());
				authEnd = requestHTTPHeader.length();
			}
			requestHTTPHeader.append("Content-Type: text/xml; charset=utf-8\r\n");
			// Content-Length counts UTF-8 bytes, not chars. A body holding the single character é
			// is 2 bytes, not 1. The body is sent with the same encoding below, so the two agree.
			requestHTTPHeader.append(new StringBuffer().append(
					"Content-Length: ").append(
					Integer.toString(requestHTTPBody.getBytes("UTF-8").length))
					.append("\r\n").toString());
			requestHTTPHeader.append(new StringBuffer()
					.append("SOAPAction: ")
					.append(
							soapactionUri != null ? new StringBuffer().append(
									"\"").append(soapactionUri).append("\"")
									.toString() : "").append("\r\n")
					.toString());

			// Purge runs before lookup, so cookies removed by purge are never sent.
			if (usesession) {
				Cookies.purge();
				String cookie = Cookies.get(url);
				if (cookie != null) {
					requestHTTPHeader.append(new StringBuffer().append(
							"Cookie: ").append(cookie).append("\r\n")
							.toString());
				}
			}

			// Complete the HTTP request header with CR_LF, to serve as
			// a delimiter marking the beginning of the HTTP body.
			requestHTTPHeader.append("\r\n");
			String loggedHeader = requestHTTPHeader.toString();
			// The substitution happens only when credentials were appended; otherwise authStart
			// stays -1.
			if (authStart >= 0) {
				loggedHeader = loggedHeader.substring(0, authStart)
						+ "Authorization: Basic ****\r\n"
						+ loggedHeader.substring(authEnd);
			}
			Logger.log(4, Messages.getString("OperationImpl.HTTP_request_header",
					loggedHeader));
			Logger.log(4, Messages.getString("OperationImpl.HTTP_request_body",
					requestHTTPBody));
			openConnection(url);
			HTTP.send(_outStream, requestHTTPHeader.toString().getBytes(),
					requestHTTPBody.getBytes("UTF-8"));

			// Read the reply header, skipping any 100 Continue replies.
			Vector hdr = null;
			int status;
			// Interim 100 Continue replies are read and discarded until a final status line
			// arrives. A missing header at any point raises a JAXRPCException wrapping a
			// MarshalException.
			do {
				hdr = HTTP.getHdr(_inStream);
				if (hdr == null) {
					throw new JAXRPCException(Messages.getString(
							"OperationImpl.no_reply_body"),
							new MarshalException(Messages
									.getString("OperationImpl.no_reply_body")));
				}
				status = HTTP.getStatus((String) hdr.elementAt(0));
			} while (status == 100);
			// hdr.elementAt(0) is the status line.

			// Only 2xx replies and 500 replies (SOAP faults) are expected to
			// carry a SOAP message.
			if (!statusOK(status) && status != 500) {
				throw new JAXRPCException((String) hdr.elementAt(0),
						new MarshalException((String) hdr.elementAt(0)));
			}

			// The reply's Set-Cookie is stored only when sessions are on. That keeps the cookie
			// store untouched for stateless calls.
			if (usesession) {
				// Set any updated cookie received in the HTTP response
				// header...

				String cookie = HTTP.getSetCookie(hdr);
				if (cookie != null) {
					Cookies.set(url, cookie);
				}
			}

			// The body is read before the connection is closed, because it comes from the same
			// input stream.
			byte[] replyBody = HTTP.getBody(_inStream, hdr);
			if (replyBody == null) {
				throw new JAXRPCException("no HTTP reply body",
						new ServerException("no HTTP reply body"));
			}

			_connection.close();
			_inStream.close();
			_outStream.close();
			_connection = null;
			_inStream = null;
			_outStream = null;

			String inEncoding = getEncoding(HTTP.getHdrField(hdr,
					"Content-Type:"));
			if (inEncoding != null) {
				// A charset taken from the header is upper-cased before parsing. The fallback is
				// the lower-case "utf-8".
				inEncoding = inEncoding.toUpperCase();
			} else {
				inEncoding = "utf-8";
			}

			Logger.log(4, Messages.getString("OperationImpl.HTTP_reply_body"));
			Logger.log(4, "\n" + new String(replyBody));
			// The reply is parsed with the charset from the Content-Type header, or with utf-8
			// when none is given.
			Message replySOAPMessage = MessageContentHandler.parse(replyBody, inEncoding);

			if (theHandler != null) {
				mc.setMessage(replySOAPMessage);
				mc.setRequest(false);
				theHandler.response(mc);
				replySOAPMessage = mc.getMessage();
			}

			// The fault is raised only after the handler's response() has seen the reply, so the
			// handler processes fault replies too.
			if (status == 500) {
				raiseSOAPFault(replySOAPMessage);
			}

			Object outParams = decodeOperation(replySOAPMessage);
			return outParams;

		} catch (JAXRPCException fex) {
			// A JAXRPCException is rethrown unchanged, so the catch-all below does not wrap it a
			// second time.
			throw fex;
		} catch (SAXParseException spe) {
			throw new JAXRPCException(new MarshalException(spe.toString()));
		} catch (SAXException spe) {
			throw new JAXRPCException(new MarshalException(spe.toString()));
		} catch (NumberFormatException nfe) {
			throw new JAXRPCException(new MarshalException(nfe.toString()));
		} catch (Exception ioe) {
			ioe.printStackTrace();
			throw new JAXRPCException(ioe);
		} finally {
			// A call that failed before the reply was read leaves its socket open: close it, so
			// the next call opens a new one as well.
			if (_connection != null) {
				try {
					_connection.close();
				} catch (IOException e) {
				}
				_connection = null;
				_inStream = null;
				_outStream = null;
			}
		}
	}

	/**
	 * The request is a Message holding an Envelope holding a Body, and the input value is encoded
	 * directly under the Body.
	 */
	protected Message encodeOperation(Object inParams) throws IOException,
			JAXRPCException {
		Message message = new Message();

		Envelope envelope = new Envelope(message, null);
		message.addChild(envelope);
		Body body = new Body(envelope, null);
		envelope.addChild(body);

		encodeElement(_input, inParams, body);
		return message;
	}

	/**
	 *
	 * @param element
	 *            the type for the parameter
	 * @param inParams
	 *            the parameters to be serialized
	 * @param parent
	 *            parent where the serialized parameter is added to
	 * @throws IOException
	 * @throws JAXRPCException
	 */
	protected void encodeElement(Element element, Object inParams, Elem parent)
			throws IOException, JAXRPCException {
		// A null element type means the operation has no input, and the body is left empty.
		if (element == null) {
			return;
		}

		// A null value for an optional, non-nillable element is omitted entirely. For a nillable
		// element, null is written as xsi:nil. For a required, non-nillable element, checkNillable
		// throws.
		if (inParams == null && element.isOptional && !element.isNillable) {
			return;
		} else {
			checkNillable(element, inParams);
		}
		if (inParams == null) {
			encodeNil(element.name, parent);
			return;
		}

		switch (element.contentType.value) {
		case 0: // boolean
			if (element.isArray) {
				// Nillable arrays must be Object[] of wrappers so that entries can be null.
				// Non-nillable arrays must be primitive arrays such as boolean[].
				if (element.isNillable) {
					checkType(inParams, ObjectArray);
					Object[] o = (Object[]) inParams;
					checkMinMaxOccurs(o.length, element);
					for (int i = 0; i < o.length; i++) {
						if (o[i] == null) {
							encodeNil(element.name, parent);
						} else {
							// Each non-null entry must be a Boolean; otherwise checkType throws a
							// JAXRPCException naming both classes.
							checkType(o[i], BooleanClass);
							encodeBoolean(element.name, ((Boolean) o[i])
									.booleanValue(), parent);
						}
					}
				} else {
					checkType(inParams, booleanArray);
					boolean[] b = (boolean[]) inParams;
					for (int i = 0; i < b.length; i++) {
						encodeBoolean(element.name, b[i], parent);
					}
				}
			} else {
				checkType(inParams, BooleanClass);
				encodeBoolean(element.name, ((Boolean) inParams)
						.booleanValue(), parent);
			}
			break;
		case 1: // byte
			if (element.isArray) {
				if (element.isNillable) {
					checkType(inParams, ObjectArray);
					Object[] o = (Object[]) inParams;
					checkMinMaxOccurs(o.length, element);
					for (int i = 0; i < o.length; i++) {
						if (o[i] == null) {
							encodeNil(element.name, parent);
						} else {
							checkType(o[i], ByteClass);
							encodeByte(element.name, ((Byte) o[i]).byteValue(),
									parent);
						}
					}
				} else {
					checkType(inParams, byteArray);
					byte[] b = (byte[]) inParams;
					for (int i = 0; i < b.length; i++) {
						encodeByte(element.name, b[i], parent);
					}
				}
			} else {
				checkType(inParams, ByteClass);
				encodeByte(element.name, ((Byte) inParams).byteValue(), parent);
			}
			break;
		case 2: // short
			if (element.isArray) {
				if (element.isNillable) {
					checkType(inParams, ObjectArray);
					Object[] o = (Object[]) inParams;
					checkMinMaxOccurs(o.length, element);
					for (int i = 0; i < o.length; i++) {
						if (o[i] == null) {
							encodeNil(element.name, parent);
						} else {
							checkType(o[i], ShortClass);
							encodeShort(element.name, ((Short) o[i])
									.shortValue(), parent);
						}
					}
				} else {
					checkType(inParams, shortArray);
					short[] s = (short[]) inParams;
					for (int i = 0; i < s.length; i++) {
						encodeShort(element.name, s[i], parent);
					}
				}
			} else {
				checkType(inParams, ShortClass);
				encodeShort(element.name, ((Short) inParams).shortValue(),
						parent);
			}
			break;
		case 3: // int
			if (element.isArray) {
				if (element.isNillable) {
					checkType(inParams, ObjectArray);
					Object[] o = (Object[]) inParams;
					checkMinMaxOccurs(o.length, element);
					for (int i = 0; i < o.length; i++) {
						if (o[i] == null) {
							encodeNil(element.name, parent);
						} else {
							checkType(o[i], IntegerClass);
							encodeInt(element.name, ((Integer) o[i])
									.intValue(), parent);
						}
					}
				} else {
					checkType(inParams, intArray);
					int[] ints = (int[]) inParams;
					for (int i = 0; i < ints.length; i++) {
						encodeInt(element.name, ints[i], parent);
					}
				}
			} else {
				checkType(inParams, IntegerClass);
				encodeInt(element.name, ((Integer) inParams).intValue(), parent);
			}
			break;
		case 4: // long
			if (element.isArray) {
				if (element.isNillable) {
					checkType(inParams, ObjectArray);
					Object[] o = (Object[]) inParams;
					checkMinMaxOccurs(o.length, element);
					for (int i = 0; i < o.length; i++) {
						if (o[i] == null) {
							encodeNil(element.name, parent);
						} else {
							checkType(o[i], LongClass);
							encodeLong(element.name, ((Long) o[i]).longValue(),
									parent);
						}
					}
				} else {
					checkType(inParams, longArray);
					long[] l = (long[]) inParams;
					for (int i = 0; i < l.length; i++) {
						encodeLong(element.name, l[i], parent);
					}
				}
			} else {
				checkType(inParams, LongClass);
				encodeLong(element.name, ((Long) inParams).longValue(), parent);
			}
			break;
		// Float, double and String values are all taken as Strings on input and written as escaped
		// text.
		case 5: // float
		case 6: // double
		case 7: // String
			if (element.isArray) {
				checkType(inParams, ObjectArray);
				Object[] o = (Object[]) inParams;
				checkMinMaxOccurs(o.length, element);
				for (int i = 0; i < o.length; i++) {
					if (o[i] == null) {
						checkNillable(element);
						encodeNil(element.name, parent);
					} else {
						checkType(o[i], StringClass);
						encodeString(element.name, (String) o[i], parent);
					}
				}
			} else {
				checkType(inParams, StringClass);
				encodeString(element.name, (String) inParams, parent);
			}
			break;

		// Recursive call to encode ComplexType(s)
		default:
			// A complex value is an Object[] whose entries follow complexType.elements in order.
			// An array of complex values is an Object[] of such Object[].
			checkType(inParams, ObjectArray);
			checkType(element.contentType, ComplexTypeClass);
			Object[] o = (Object[]) inParams;
			ComplexType complexType = (ComplexType) element.contentType;
			if (element.isArray) {
				checkMinMaxOccurs(o.length, element);
				for (int i = 0; i < o.length; i++) {
					if (o[i] == null) {
						checkNillable(element);
						encodeNil(element.name, parent);
					} else {
						// Each non-null entry of a complex array must itself be an Object[] of
						// member values.
						checkType(o[i], ObjectArray);
						encodeComplexType(element.name, complexType,
								(Object[]) o[i], parent);
					}
				}
			} else {
				encodeComplexType(element.name, complexType, o, parent);
			}
			break;
		} /* end switch (element.contentType.value) */
	} /* end encodeElement() */

	void checkNillable(Element element, Object inParams) {
		if (!element.isNillable && inParams == null) {
			throw new RuntimeException(Messages
					.getString("OperationImpl.Object_is_null"));
		}
	}

	void encodeBoolean(QName name, boolean b, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(b + "", elem);
		elem.addChild(text);
	}

	void encodeByte(QName name, byte b, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(b + "", elem);
		elem.addChild(text);
	}

	void encodeInt(QName name, int i, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(i + "", elem);
		elem.addChild(text);
	}

	void encodeLong(QName name, long l, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(l + "", elem);
		elem.addChild(text);
	}

	void encodeShort(QName name, short s, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(s + "", elem);
		elem.addChild(text);
	}

	/**
	 * Only <, > and & are escaped, which is enough for element text. A null string becomes empty
	 * text.
	 */
	public static String str2CharData(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;"); // < = &lt;
				break;
			case '>':
				sb.append("&gt;"); // > = &gt;
				break;
			case '&':
				sb.append("&amp;"); // & = &amp;
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	void encodeString(QName name, String s, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		Text text = new Text(str2CharData(s), elem);
		elem.addChild(text);
	}

	protected void encodeComplexType(QName name, ComplexType complexType,
			Object[] values, Elem parent) throws IOException {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		// The number of values must equal the number of members, so each value pairs with one
		// member by position.
		if (values.length != complexType.elements.length) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.invalid_Object_length"));
		}

		for (int i = 0; i < complexType.elements.length && values.length > i; i++) {
			encodeElement(complexType.elements[i], values[i], elem);
		}
	}

	protected Elem encodeNil(QName name, Elem parent) {
		Elem elem = new Elem(name, parent);
		parent.addChild(elem);
		// This marks the element as nil with xsi:nil="true", which is the same attribute the
		// decoder checks.
		elem.addAttribute(new Attribute(XSI_NIL, "true"));
		return elem;
	}

	/**
	 * @return the decoded output parameters of the reply body, or null if the
	 *         operation has no output.
	 */
	protected Object decodeOperation(Message message) throws IOException,
			JAXRPCException {

		Envelope envelope = message.getEnvelope();
		Body body = envelope.getBody();

		// getNbrChildren(true) is used, and a body with more than one such child is rejected
		// before any output is decoded.
		if (body.getNbrChildren(true) > 1) {
			throw new JAXRPCException(Messages.getString("OperationImpl.too_many_sub-elements"));
		}

		Object outParams;
		if (_output != null) {
			outParams = decodeElement(_output, body);
		} else {
			outParams = null;
		}

		return outParams;
	}

	/**
	 * @param element
	 *            the element to return as Object
	 * @param parent
	 *            the start of the parent's subscope which holds element names
	 *            followed by their values
	 */
	protected Object decodeElement(Element element, Elem parent)
			throws IOException, JAXRPCException {

		// elem is null when the reply has no child with this name. Array cases ignore it and scan
		// the parent instead.
		Elem elem = (Elem) parent.getChild(element.name);

		if (parent instanceof Text) {
			throw new JAXRPCException(
					Messages
							.getString("OperationImpl.unexpected_Text", element.name));
		}
		switch (element.contentType.value) {

		case 0: // boolean
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (Boolean) decodePrimitiveType(element, elem);
			}
		case 1: // byte
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (Byte) decodePrimitiveType(element, elem);
			}
		case 2: // short
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (Short) decodePrimitiveType(element, elem);
			}
		case 3: // int
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (Integer) decodePrimitiveType(element, elem);
			}
		case 4: // long
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (Long) decodePrimitiveType(element, elem);
			}
		case 5: // float
			throw new JAXRPCException(Messages.getString("OperationImpl.Profile_cannot_support_Floats"));
		case 6: // double
			throw new JAXRPCException(Messages.getString("OperationImpl.Profile_cannot_support_Doubles"));
		case 7: // String
			if (element.isArray) {
				return decodePrimitiveArray(element, parent);
			} else {
				return (String) decodePrimitiveType(element, elem);
			}

		default:
			// Complextype
			checkType(element.contentType, ComplexTypeClass);
			ComplexType complexType = (ComplexType) element.contentType;

			if (element.isArray) {
				// The array is sized from the number of children named element.name. The loop
				// below fills it in the same order and skips other children, so i never passes
				// that count.
				Object[][] a = new Object[getArraySize(parent, element.name)][];
				int i = 0;
				Enumeration e = parent.getChildren();

				while (e.hasMoreElements()) {

					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}

					if (child.getAttribute(XSI_NIL) != null) {
						checkNillable(element);
						a[i++] = null;
					} else {
						a[i++] = decodeComplexType(complexType, child);
					}
				}
				return a;

			} else {
				// An absent or xsi:nil complex element decodes to null, provided the element is
				// nillable.
				if (elem != null && elem.getAttribute(XSI_NIL) == null) {
					return decodeComplexType(complexType, elem);
				} else {
					checkNillable(element);
					return null;
				}
			}
		} /* end switch */
	} /* end decodeElement() */

	private Object decodePrimitiveArray(Element element, Elem parent)
			throws IOException, JAXRPCException {
		// Before getting the children, compute the size of the arrayElements
		// and
		// check min/maxoccurs for the array
		int arraySize = getArraySize(parent, element.name);
		checkMinMaxOccurs(arraySize, element);

		Enumeration e = parent.getChildren();

		switch (element.contentType.value) {
		case 0: { // boolean
			if (element.isNillable) {
				Boolean[] booleanarray = new Boolean[arraySize];
				// i advances only when a child matches element.name, so unrelated siblings are
				// skipped without using a slot. arraySize was counted over the same children by
				// getArraySize, so nextElement() finds exactly arraySize matches.
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					if (child.getAttribute(XSI_NIL) != null) {
						booleanarray[i++] = null;
						continue;
					}
					booleanarray[i++] = (Boolean) decodePrimitiveType(element,
							child);
				}
				return booleanarray;
			} else {
				boolean[] booleanarray = new boolean[arraySize];
				for (int i = 0; i < arraySize;) {

					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					booleanarray[i++] = PrimitiveSerializer
							.deserializeBoolean(child);
				}
				return booleanarray;
			}
		}
		case 1: { // byte
			if (element.isNillable) {
				Byte[] bytearray = new Byte[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					if (child.getAttribute(XSI_NIL) != null) {
						bytearray[i++] = null;
						continue;
					}
					bytearray[i++] = (Byte) decodePrimitiveType(element, child);
				}
				return bytearray;
			} else {
				byte[] bytearray = new byte[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					bytearray[i++] = PrimitiveSerializer
							.deserializeByte(child);
				}
				return bytearray;
			}
		}
		case 2: { // short
			if (element.isNillable) {
				Short[] shortarray = new Short[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					if (child.getAttribute(XSI_NIL) != null) {
						shortarray[i++] = null;
						continue;
					}
					shortarray[i++] = (Short) decodePrimitiveType(element,
							child);
				}
				return shortarray;
			} else {
				short[] shortarray = new short[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					shortarray[i++] = PrimitiveSerializer
							.deserializeShort(child);
				}
				return shortarray;
			}
		}
		case 3: { // int
			if (element.isNillable) {
				Integer[] intarray = new Integer[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					if (child.getAttribute(XSI_NIL) != null) {
						intarray[i++] = null;
						continue;
					}
					intarray[i++] = (Integer) decodePrimitiveType(element,
							child);
				}
				return intarray;
			} else {
				int[] intarray = new int[arraySize];

				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					intarray[i++] = PrimitiveSerializer
							.deserializeInt(child);
				}
				return intarray;
			}
		}
		case 4: { // long
			if (element.isNillable) {
				Long[] longarray = new Long[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					if (child.getAttribute(XSI_NIL) != null) {
						longarray[i++] = null;
						continue;
					}
					longarray[i++] = (Long) decodePrimitiveType(element, child);
				}
				return longarray;
			} else {
				long[] longarray = new long[arraySize];
				for (int i = 0; i < arraySize;) {
					Elem child = (Elem) (e.nextElement());
					if (!isArrayElement(child, element.name)) {
						continue;
					}
					longarray[i++] = PrimitiveSerializer
							.deserializeLong(child);
				}
				return longarray;
			}
		}
		case 5: // float
			throw new JAXRPCException(Messages.getString("OperationImpl.Runtime_cannot_support_Floats"));
		case 6: // double
			throw new JAXRPCException(Messages.getString("OperationImpl.Runtime_cannot_support_Doubles"));
		// String arrays always accept xsi:nil entries as null, whatever the element's isNillable
		// setting.
		case 7: { // String
			String[] stringarray = new String[arraySize];
			for (int i = 0; i < arraySize;) {
				Elem child = (Elem) (e.nextElement());
				if (!isArrayElement(child, element.name)) {
					continue;
				}
				if (child.getAttribute(XSI_NIL) != null) {
					stringarray[i++] = null;
					continue;
				}
				stringarray[i++] = (String) decodePrimitiveType(element, child);
			}
			return stringarray;
		}
		} /* end switch */
		// This is reached only for content types outside 0 to 7, which are handled as complex
		// types before this method is called.
		return null;
	} /* end decodePrimitiveArray() */

	/**
	 * Decodes a single primitive or String value. A missing or xsi:nil
	 * element decodes to null; for other content types null is returned.
	 *
	 * @param element the element w/ attributes
	 * @param inParam Text element value to create return value for
	 */
	private Object decodePrimitiveType(Element element, Elem inParam)
			throws IOException {

		// A missing or xsi:nil element decodes to null when the element is optional. Otherwise
		// checkNillable(element, inParam) throws if the element is not nillable, and returns null
		// if it is.
		if (inParam == null || inParam.getAttribute(XSI_NIL) != null) {
			if (element.isOptional) {
				return null;
			} else {
				checkNillable(element, inParam);
				return null;
			}
		}

		// After the check above, inParam is non-null and not nil here, so the conversion by
		// content type always runs.
		if (inParam == null) {
			if (element.isOptional) {
				return null;
			} else {
				throw new JAXRPCException(Messages.getString("OperationImpl.null_but_not_optional", element.name));
			}
		} else {
			switch (element.contentType.value) {
			case 0: // boolean
				return new Boolean(PrimitiveSerializer
						.deserializeBoolean(inParam));
			case 1: // byte
				return new Byte(PrimitiveSerializer.deserializeByte(inParam));
			case 2: // short
				return new Short(PrimitiveSerializer.deserializeShort(inParam));
			case 3: // int
				return new Integer(PrimitiveSerializer.deserializeInt(inParam));
			case 4: // long
				return new Long(PrimitiveSerializer.deserializeLong(inParam));
			case 5: // float
				throw new JAXRPCException(Messages.getString("OperationImpl.Runtime_cannot_support_Floats"));
			case 6: // double
				throw new JAXRPCException(Messages.getString("OperationImpl.Runtime_cannot_support_Doubles"));
			case 7: // String
				return new String(PrimitiveSerializer.deserializeString(
						inParam));
			default:
				// A content type outside 0 to 7 decodes to null at this level.
				return null;
			}
		}
	} /* end decodePrimitiveType() */

	/**
	 * Member values come back in the order of complexType.elements, which matches the order
	 * encodeComplexType expects.
	 */
	Object[] decodeComplexType(ComplexType complexType, Elem elem)
			throws IOException, JAXRPCException {

		Object[] values = new Object[complexType.elements.length];

		for (int i = 0; i < complexType.elements.length; i++) {

			Element subElement = complexType.elements[i];
			// Avoid cyclic reference within complexType
			if (subElement.name.equals(elem.getParent().getQName())) {
				throw new IllegalArgumentException("cycle detected!");
			}
			values[i] = decodeElement(subElement, elem);
		}
		return values;
	}

	/**
	 * @return the output type of this operation, or null
	 */
	public Element getOutputElement() {
		return _output;
	}

	/**
	 *
	 * @return the value of the named property of this <tt>OperationImpl</tt>
	 */
	public String getProperty(String name) {
		return (String) _properties.get(name);
	}

	/**
	 * Builds the HTTP Basic authentication credentials.
	 *
	 * @param username
	 * @param password
	 * @return base64 encoded concatenation of username:password
	 * @throws IOException
	 */
	private String getCredentials(String username, String password)
			throws IOException {
		StringBuffer s = new StringBuffer(username);
		s.append(":");
		s.append(password);
		// The credentials are the base64 form of "username:password" in the platform default
		// charset. For example, "a:b" becomes "YTpi".
		byte[] credentials = PrimitiveSerializer.encode_base64(s.toString()
				.getBytes());
		return new String(credentials);
	}

	/**
	 * Opens the socket to the endpoint address property ahead of invoke, through the given
	 * factory (null: a plain socket for http, the default SSL factory for https).
	 */
	public void openConnection(SSLSocketFactory ssf) throws IOException {
		openConnection(new URL(getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY)), ssf);
	}

	private void openConnection(URL url) throws IOException {
		openConnection(url, null);
	}

	/**
	 * Opens a socket to the endpoint only if it is not already open.
	 *
	 * @param url
	 * @throws IOException
	 */
	private void openConnection(URL url, SSLSocketFactory ssf) throws IOException {
		// An already open connection and its streams are reused. invoke clears all three after
		// each reply, so a new socket is opened per call.
		if (_connection != null && _inStream != null && _outStream != null) {
			return;
		}
		// The socket is opened to the URL's host and port only; the path goes into the
		// POST line instead.
		if (ssf == null && url.isSecure()) {
			ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		_connection = (ssf != null) ? ssf.createSocket(url.getHost(), url.getPort())
				: new Socket(url.getHost(), url.getPort());
		if (_connection instanceof SSLSocket) {
			SSLParameters params = ((SSLSocket) _connection).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) _connection).setSSLParameters(params);
		}
		String timeout = getProperty(RESPONSE_TIMEOUT_PROPERTY);
		if (timeout != null) {
			_connection.setSoTimeout(Integer.parseInt(timeout.trim()));
		}
		_outStream = _connection.getOutputStream();
		_inStream = _connection.getInputStream();
	}

	/**
	 * Any 2xx status counts as success; 100 Continue replies were consumed before this check.
	 */
	private boolean statusOK(int s) {
		return (200 <= s && s < 300);
	}

	/**
	 * Extracts the charset parameter of a "Content-Type" header value.
	 * Default: "utf-8". Example:
	 * Content-Type: text/xml; charset=iso-8859-4
	 */
	private String getEncoding(String h) {
		// When there is no Content-Type or no "charset" parameter, the default "utf-8" is returned
		// rather than null.
		int idx = (h == null) ? -1 : h.indexOf("charset");
		if (idx < 0) {
			return "utf-8";// Default
		}
		// This skips the seven letters of "charset" and then scans to the '='. For "text/xml;
		// charset=\"iso-8859-4\"" the opening quote is stripped, the value ends at the closing
		// quote, and the result is iso-8859-4.
		idx += 7; // "charset".len
		int l = h.length();
		StringBuffer sb = new StringBuffer();
		while ((idx < l) && (h.charAt(idx) != '=')) {
			idx++;
		}
		idx++;
		char c = 0;
		while (idx < l) {
			c = h.charAt(idx);
			if (!CharUtils.isSpace(c)) {
				break;
			}
			idx++;
		}
		// closingChar stays 0 for an unquoted value, so the scan ends at the first space or at the
		// end of the header.
		char closingChar = 0;
		if (c == '\'' || c == '"') {
			closingChar = c;
			idx++;
		}

		while (idx < l) {
			c = h.charAt(idx);
			if (c == closingChar || CharUtils.isSpace(c)) {
				break;
			}
			sb.append(c);
			idx++;
		}
		return sb.toString();
	}

	/**
	 * Throws the exception that corresponds to the SOAP fault contained in
	 * <tt>message</tt>.
	 */
	private void raiseSOAPFault(Message message) throws JAXRPCException,
			FaultDetailException {

		String faultCode = null;
		String faultString = null;
		// Fault codes are compared in lower case, so only the "soap-env" prefix matches. Any other
		// prefix falls through to the detail handling below.
		String FAULT_CODE_RECEIVER = new String("soap-env:receiver");
		String FAULT_CODE_SERVER = new String("soap-env:server");
		String FAULT_CODE_DATAENCODINGUNKNOWN = new String(
				"soap-env:dataencodingunknown");
		String FAULT_CODE_VERSIONMISMATCH = new String(
				"soap-env:versionmismatch");
		String FAULT_CODE_MUSTUNDERSTAND = new String("soap-env:mustunderstand");
		String FAULT_CODE_SENDER = new String("soap-env:sender");

		Elem faultElem;
		Elem faultStringElem;

		try {
			Envelope envelope = message.getEnvelope();
			Body body = envelope.getBody();
			// A message with no envelope or body is reported as a JAXRPCException rather than a
			// NullPointerException.
			faultElem = (Elem) body.getChild(Message.faultName);
			faultStringElem = null;
		} catch (NullPointerException npe) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.fault_inside_soap_message", message.getQName()));
		}

		try {
			faultStringElem = (Elem) faultElem.getChild(FAULT_STRING_NAME);
			// The faultstring and faultcode texts are read from the first child of their elements.
			// If either element is absent or empty, a JAXRPCException is thrown.
			faultString = ((Text) faultStringElem.getChild(0)).getValue();
		} catch (Exception e) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.faultString_inside_soap_fault",
					faultElem.getQName()));
		}

		try {
			Elem faultCodeElem = (Elem) faultElem.getChild(FAULT_CODE_NAME);
			faultCode = ((Text) faultCodeElem.getChild(0)).getValue();
		} catch (Exception e) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.faultCode_inside_soap_fault",
					faultElem.getQName()));
		}

		String faultCodeLOWER = faultCode.toLowerCase();

		if (faultCodeLOWER.equals(FAULT_CODE_RECEIVER)
				|| faultCodeLOWER.equals(FAULT_CODE_SERVER)) {
			throw new JAXRPCException(faultString, new ServerException(
					faultCode));
		} else if (faultCodeLOWER.equals(FAULT_CODE_DATAENCODINGUNKNOWN)) {
			throw new JAXRPCException(faultString, new MarshalException(
					faultCode));
		} else if (faultCodeLOWER.equals(FAULT_CODE_VERSIONMISMATCH)
				|| faultCodeLOWER.equals(FAULT_CODE_MUSTUNDERSTAND)
				|| faultCodeLOWER.equals(FAULT_CODE_SENDER)) {
			throw new JAXRPCException(faultString,
					new RemoteException(faultCode));
		}
		// Any other fault code is handed to the registered FaultDetailHandler
		// when the fault has a non-empty detail element.

		FaultDetailException fde = null;

		Elem detailElem;
		detailElem = (Elem) faultElem.getChild(DETAIL_NAME);

		// Without a detail handler, or without detail content, the fault surfaces as a
		// RemoteException carrying the fault code.
		if (_faultDetailHandler == null) {
			throw new JAXRPCException(faultString, new RemoteException(
					faultCode));
		} else if (detailElem == null || firstElementChild(detailElem) == null) {
			throw new JAXRPCException(faultString, new RemoteException(
					faultCode));
		} else {
			// The handleFault( ) method receives the Qname of the
			// fault detail element and returns the type used to decode it.
			Element detailElement = this._faultDetailHandler
					.handleFault(firstElementChild(detailElem).getQName());
			// A handler that does not recognise the detail QName leads to a JAXRPCException built
			// from the fault element's string form.
			if (detailElement == null) {
				throw new JAXRPCException(faultElem.toString());
			} else {
				Object detailObj = null;
				try {
					detailObj = decodeElement(detailElement, detailElem);
				} catch (IOException ioe) {
					throw new JAXRPCException(ioe);
				}

				Elem detailTextElem = firstElementChild(detailElem);
				fde = new FaultDetailException(detailTextElem.getQName(),
						detailObj);
			}
		}

		// fde is always set when this point is reached, because every other path above has already
		// thrown.
		if (fde != null)
			throw fde;
		else {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.problem_in_raiseSOAPFault"));
		}
	} /* end raiseSOAPFault()) */

	/**
	 * @return the first child of elem that is not Text, or null
	 */
	private static Elem firstElementChild(Elem elem) {
		for (int i = 0; i < elem.getNbrChildren(); i++) {
			if (!(elem.getChild(i) instanceof Text)) {
				return elem.getChild(i);
			}
		}
		return null;
	}

	/**
	 * Checks the typees of the input to OperationImpl when it is getting the
	 * elements from the Object array
	 *
	 * @param obj
	 *            the element's value which needs to be validated
	 * @param cl
	 *            the required value's type for the <tt>obj</tt>
	 * @throws JAXRPCException
	 *             if <tt>obj<tt> does not match <tt>cl</tt>
	 */
	private void checkType(Object obj, Class cl) throws JAXRPCException {

		// A null value passes here, so callers must handle null before casting.
		if (obj == null) {
			return;
		} else if (!cl.isInstance(obj)) {
			throw new JAXRPCException(
					Messages.getString(
							"OperationImpl.expected",
							new String[] { cl.getName(),
									obj.getClass().getName() }));
		}
	}

	/**
	 * Validates isNillable/null parameter
	 *
	 * @param element
	 *            the element to be validated
	 * @throws JAXRPCException
	 *             if <tt>isNillable</tt> attribute of <tt>element<tt> is false
	 */
	public void checkNillable(Element element) throws JAXRPCException {

		// Used wherever a null or xsi:nil value is met. It throws unless the element is nillable.
		if (!element.isNillable) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.null_or_xsi_nil"));
		}
	}

	/**
	 * find the number of children of parent to determine the size of the array
	 * of the element. Note: Caller usually checks the min/max occurs for the
	 * array that it returns.
	 *
	 * @param name
	 *            the element's qname for which the array's size has to be
	 *            determined.
	 * @throws JAXRPCException
	 */
	protected int getArraySize(Elem parent, QName name) throws JAXRPCException {
		// Only children named name are counted. A parent with no child enumeration gives 0.
		int n = 0;
		Enumeration e = parent.getChildren();
		if (e == null)
			return 0;
		while (e.hasMoreElements()) {
			Elem child = (Elem) (e.nextElement());
			if (!isArrayElement(child, name))
				continue;
			++n;
		}
		return n;
	}

	/**
	 * @return true if child that's being considered is not a Text and has
	 *         a qualified name equal to name
	 */
	protected boolean isArrayElement(Elem child, QName name) {
		// Text nodes are never array entries, even when they sit among the matching elements.
		if (child instanceof Text) {
			return false;
		}
		if (!name.equals(child.getQName())) {
			return false;
		}
		return true;
	}

	/**
	 * checks if the size of the array is within the min/max occurs of the
	 * element
	 *
	 * @throws JAXRPCException
	 */
	void checkMinMaxOccurs(int length, Element element) throws JAXRPCException {
		// maxOccurs of -1 means unbounded. With minOccurs 1 and maxOccurs 3, lengths 1 to 3 pass
		// and 0 or 4 throw.
		if (length < element.minOccurs
				|| (element.maxOccurs != -1 && length > element.maxOccurs)) {
			throw new JAXRPCException(Messages.getString(
					"OperationImpl.minOccurs_maxOccurs_violation"));
		}
	}
}
