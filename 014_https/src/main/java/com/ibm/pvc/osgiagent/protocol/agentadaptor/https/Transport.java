/*
 * Carries SyncML messages over HTTPS: each sendMessage opens a new HttpsURLConnection to the
 * RespURI attribute, directly or through an HTTP proxy, and POSTs the message with MIME, Basic
 * auth, HMAC and cookie headers. The following readMessage reads that same connection's reply,
 * keeping its x-syncml-hmac header and Set-Cookie values and filling a buffer with the body. Calls
 * must run in order: attributes set, then sendMessage, then readMessage, then readMessageSize. The
 * connection, length, hmac and cookie fields carry state from one call to the next, and open and
 * close reset only the cookie.
 */
package com.ibm.pvc.osgiagent.protocol.agentadaptor.https;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.TransportFactory;
import com.ibm.syncml4j.util.BASE64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as its own factory, and createTransport ignores the node context and returns a new
 * instance with every attribute unset.
 */
public class Transport implements com.ibm.syncml4j.Transport, TransportFactory
{
	/* (non-Javadoc)
	 * @see com.ibm.syncml4j.dm.TransportFactory#createTransport(com.ibm.syncml4j.dm.AbstractInterior)
	 */
	public com.ibm.syncml4j.Transport createTransport(AbstractInterior nodeContext) {return new Transport();}
	
	/**
	 * Replaced by every sendMessage and read by the next readMessage, so reading before any send
	 * finds it null.
	 */
	private HttpsURLConnection connection;
	/**
	 * Holds the byte count of the last body read, which is the declared Content-Length or, when
	 * none was sent, the number of bytes streamed.
	 */
	private int length;
	private String mimeType;
	private String userName;
	private String password;
	/**
	 * Holds the outgoing HMAC until one send uses it, then holds the server's x-syncml-hmac header
	 * after a read, which is null when the header is absent.
	 */
	private String hmac;
	private String respURI;
	private String proxy;
	private static LogTracker log = OSGiAgentBundleActivator.log;
	/**
	 * Collects Set-Cookie values across reads, joined with "; ", and sends them on every request
	 * until open or close clears it.
	 */
	private String cookie;
	
	public final static String PROXY="Proxy";
	public final static String COOKIE="Cookie";
	/** @see com.ibm.syncml4j.Transport#getAttribute(java.lang.String) */
	public String getAttribute(String name)
	{
		
		// Password can be set but not read back here, and any unrecognised name returns null.
		if (name.equals("MIMEType"))
		{
			return mimeType;
		}
		if (name.equals("HMAC"))
		{
			return hmac;
		}
		if (name.equals("RespURI"))
		{
			return respURI;
		}
		if (name.equals(PROXY))
		{
			return proxy;
		}
		if (name.equals("UserName"))
		{
			return userName;
		}
		if (name.equals(COOKIE))
		{
			// Drops the last ';' segment of a value ending in a path attribute, so "ID=7; Path=/"
			// becomes "ID=7".
			if (cookie!=null && cookie.endsWith("ath=/")) {
				cookie=cookie.substring(0,cookie.lastIndexOf(';'));
			}
			return cookie;
		}
		return null;
	}

	/** @see com.ibm.syncml4j.Transport#setAttribute(java.lang.String, java.lang.String) */
	public void setAttribute(String name, String attribute)
	{
		log.log(log.DEBUG, "ENTRY");
		// Names this method does not recognise are ignored.
		if (name.equals("MIMEType"))
		{
			mimeType = attribute;
		}
		else if (name.equals("HMAC"))
		{
			hmac = attribute;
		}
		else if (name.equals("RespURI"))
		{
			respURI = attribute;
		} 
		else if (name.equals(PROXY)) {
			proxy=attribute;
		}
		else if (name.equals("UserName"))
		{
			userName = attribute;
		}
		else if (name.equals("Password"))
		{
			password = attribute;
		}
		else if (name.equals(COOKIE))
		{
			cookie=attribute;
			if (cookie!=null && cookie.endsWith("ath=/")) {
				cookie=cookie.substring(0,cookie.lastIndexOf(';'));
			}
		}
		log.log(log.DEBUG, "EXIT");
	}
	
	/** @see com.ibm.syncml4j.Transport#open() */
	public void open() throws IOException
	{
		log.log(log.DEBUG, "ENTRY");
		cookie=null;
		log.log(log.DEBUG, "EXIT");
	}
	
	/** @see com.ibm.syncml4j.Transport#close() */
	public void close() throws IOException
	{
		log.log(log.DEBUG, "ENTRY");
		cookie=null;
		log.log(log.DEBUG, "EXIT");
	}
	
	/** @see com.ibm.syncml4j.Transport#readMessage(byte[], int) */
	public byte[] readMessage(byte[] buffer, int limit) throws IOException
	{
		log.log(log.DEBUG, "ENTRY");
		// Returns -1 when the length is unknown, which selects the streaming branch below.
		length = connection.getContentLength();
		hmac = connection.getHeaderField("x-syncml-hmac");
		int ii=0;
		String key,field;
		// Collect the Set-Cookie headers, stripping a trailing path attribute
		while (true) {
			key=connection.getHeaderFieldKey(ii);
			field=connection.getHeaderField(ii);
			// Index 0 is the status line, whose key is null but whose value is not, so the loop
			// continues past it and stops only at the first index where both are null.
			if (key==null && field==null) {break;}
			if (key!=null && key.startsWith("Set-Cookie")) {
				if (field!=null && field.endsWith("ath=/")) {
					if (cookie==null) {
						cookie=field.substring(0,field.lastIndexOf(';'));						
					} else
						cookie=cookie+"; "+field.substring(0,field.lastIndexOf(';'));
				} else {
					if (cookie==null) {
						cookie=field;						
					} else
						cookie=cookie+"; "+field;
				}
			}
			ii++;
		}
		
		InputStream is = connection.getInputStream();
		// Implement read all here - get the whole message
		if (-1 == length)
		{
			// With no limit (-1) the buffer grows in steps of 5000 bytes, and otherwise in tenths
			// of the limit, so a limit of 20000 gives steps of 2000.
			int increment = (-1 == limit) ? 5000 : limit/10;
			length = 0;
			if (null == buffer)
			{
				buffer = new byte[increment];
			}
			for (;;)
			{
				// Fills only the space left after the bytes already read.
				int more = is.read(buffer, length, buffer.length - length);
				if (-1 == more)
				{
					break;
				}
				length += more;
				// A full buffer is copied into one that is one increment larger, so 5000 full
				// bytes move into a 10000-byte array.
				if (buffer.length == length)
				{
					byte[] temp = new byte[length+increment];
					System.arraycopy(buffer, 0, temp, 0, length);
					buffer = temp;
				}
			}
		}
		else // Message size known
		{
			// Rejects an over-limit declared size before reading any of the body.
			if ((-1 != limit) && (length > limit)) {throw new IOException("Message size violation.");}
			// Reuses the caller's buffer when it is large enough, so the array returned may be
			// longer than the message and readMessageSize gives the real byte count.
			if ((null == buffer) || (buffer.length < length)) {buffer = new byte[length];}
			for (int offset = 0;;)
			{
				if (offset == length) {break;}
				int more = is.read(buffer, offset, length - offset);
				// A stream that ends before the declared length is reached is reported as an
				// error.
				if (-1 == more) {throw new IOException("Unexpected end of message.");}
				offset += more;
			}
		}
		is.close();
		log.log(log.DEBUG, "EXIT");
		return buffer;
	}
	
	/** @see com.ibm.syncml4j.Transport#readMessageSize() */
	public int readMessageSize()
	{
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "EXIT");
		return length;
	}
	
	/** @see com.ibm.syncml4j.Transport#sendMessage(byte[], int, int) */
	public void sendMessage(byte[] buffer, int offset, int length) throws IOException
	{
		log.log(log.DEBUG, "ENTRY");
		// Create a new connection

		URL url = new URL(respURI);
		try {
			// Wraps any failure here, including a non-HTTPS URL failing the cast, in an
			// IOException.
			connection = (HttpsURLConnection)((null==proxy) ? url.openConnection() : url.openConnection(proxyFor(proxy)));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		// A failure to open the connection is reported to the caller, so setup never continues on
		// an old object or null.
		SSLEnablerActivator.configureHttpsUrlConnection(connection);
		
		// Setup the connection
		connection.setRequestMethod("POST");
		
		connection.setDoOutput(true);
		
		// Add application-specific headers
		connection.setRequestProperty("Accept", mimeType);
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", "IBM Java SyncML Client");
		connection.setRequestProperty("Content-Type", mimeType);
                connection.setRequestProperty("Cache-Control", "private");
		// Setup the authorization
		if ((null != userName) && (null != password)) {
            // Basic credentials are sent only when both the user name and the password are set.
            connection.setRequestProperty("Authorization","Basic " + new String(BASE64Encoder.encode((userName+":"+password).getBytes("UTF-8"))));
		}
		if (hmac != null) {
			connection.setRequestProperty("x-syncml-hmac", hmac);
			// Clearing it stops one HMAC value from being sent with later messages.
			hmac = null; // Reset for the next go around
		}
		// Cookie!
		if (null!=cookie) {
			connection.setRequestProperty("Cookie",cookie);
		}

        	// Open the conection and write out the data
		try {
			OutputStream os = connection.getOutputStream();
			os.write(buffer, offset, length);
			os.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		log.log(log.DEBUG, "EXIT");
	}
	
	private static Proxy proxyFor(String address) throws IOException
	{
		// Parses "host" or "host:port" as an http URL, so "host:8080" gives port 8080 and a bare
		// "host" gets port 80.
		URL p = new URL("http://"+address);
		int port = (-1 == p.getPort()) ? p.getDefaultPort() : p.getPort();
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), port));
	}
	
	/** @see com.ibm.syncml4j.Transport#isSecure() */
	public boolean isSecure()
	{
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "EXIT");
		// Reports false for every connection, including HTTPS ones.
		return false;
	}
}
