/*
 * Tests WSSHandler on both sides of a SOAP exchange, using configuration files under /wss on the
 * class path. startBundle makes a new keystore with keytool, writes variant configurations and
 * starts WSSActivator with a proxied BundleContext whose UserAdmin knows one user. secured runs
 * the client's request handling over REQUEST and returns the resulting XML, and consume parses XML
 * and runs the server's handling, so a test can change the text between the two steps. Other tests
 * cover signed responses, the faults for failed requirements, DSA signing, and timestamp parsing.
 */
package com.ibm.pvcws.wss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.wss.auth.WSSUserAuthContext;
import com.ibm.pvcws.wss.internal.dsig.SHA1withDSAHandler;
import com.ibm.pvcws.wss.internal.proxy.WSSActivator;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * A request secured by the client side of WSSHandler is accepted by the server side, and
 * refused when it fails what the server configuration demands.
 */
public class WSSHandlerTest {

	private static final String REQUEST = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><e:echo xmlns:e=\"urn:echo\"><e:text>hello</e:text></e:echo></soapenv:Body></soapenv:Envelope>";

	/**
	 * Keys of the client and the server, made with the JDK's keytool; the platform's user
	 * directory: alice, password secret. Variants of the configurations: AES-128 for the body
	 * content; the username token as the caller.
	 */
	@BeforeClass
	public static void startBundle() throws Exception {
		// The keystore goes next to client-ext.xml, in the directory the configurations are read
		// from.
		File dir = new File(WSSHandlerTest.class.getResource("/wss/client-ext.xml").toURI()).getParentFile();
		File jks = new File(dir, "keys.jks");
		// keytool -genkeypair fails on an alias that already exists, so the old store is deleted
		// and both aliases are made anew.
		jks.delete();
		for (String who : new String[] { "client", "server" }) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", who, "-dname", "CN=" + who, "-keyalg", "RSA", "-keysize", "2048", "-sigalg",
					"SHA256withRSA", "-validity", "30", "-storetype", "JKS", "-keystore", jks.getPath(),
					"-storepass", "storepass", "-keypass", "keypass").inheritIO().start();
			// A nonzero exit from keytool fails the setup.
			assertEquals(0, p.waitFor());
		}
		// Each variant differs from its base by one text replacement; the AES variants put AES-128
		// in place of triple DES.
		variant(dir, "client", "client-aes", "tripledes-cbc", "aes128-cbc");
		variant(dir, "server", "server-aes", "tripledes-cbc", "aes128-cbc");
		// server-caller inserts a caller element for the username token before addTimestamp.
		variant(dir, "server", "server-caller", "<addTimestamp/>", "<caller uri=\"\" localName=\"http://docs.oasis-open.org/"
				+ "wss/2004/01/oasis-200401-wss-username-token-profile-1.0#UsernameToken\"/><addTimestamp/>");
		// hasCredential is true only when its value is the password the client configuration
		// sends; every other call returns false.
		final User alice = (User) proxy(User.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return Boolean.valueOf(m.getName().equals("hasCredential") && "secret".equals(a[1]));
			}
		});
		// getUser returns the user only for the test user's name and returns null for anything
		// else.
		final UserAdmin ua = (UserAdmin) proxy(UserAdmin.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("getUser") && "alice".equals(a[1]) ? alice : null;
			}
		});
		final ServiceReference ref = (ServiceReference) proxy(ServiceReference.class, null);
		// The context returns ref for UserAdmin and the user admin for ref; every other call
		// returns null.
		BundleContext bc = (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getServiceReference"))
					return UserAdmin.class.getName().equals(a[0]) ? ref : null;
				return m.getName().equals("getService") && a[0] == ref ? ua : null;
			}
		});
		new WSSActivator().start(bc);
	}

	/** Writes the configuration files of side as those of name, with text replaced by by. */
	private static void variant(File dir, String side, String name, String text, String by) throws Exception {
		// Both the ext and bnd files of the side are copied, so a variant is a complete
		// configuration.
		for (String f : new String[] { "-ext.xml", "-bnd.xml" }) {
			String xml = new String(Files.readAllBytes(new File(dir, side + f).toPath()), "UTF-8");
			Files.write(new File(dir, name + f).toPath(), xml.replace(text, by).getBytes("UTF-8"));
		}
	}

	/**
	 * With no handler given, every method of the proxy returns null.
	 */
	private static Object proxy(Class c, InvocationHandler h) {
		if (h == null)
			h = new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					return null;
				}
			};
		return Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, h);
	}

	private static MessageContext context(Message m, boolean server, boolean request, String side) {
		// Sets the message, the side and the direction, and names the configuration files for
		// side; for example, server gives /wss/server-ext.xml and /wss/server-bnd.xml.
		MessageContext mc = MessageContext.getInstance();
		mc.setMessage(m);
		mc.setServer(server);
		mc.setRequest(request);
		mc.setProperty("com.ibm.pvcws.wss.config.ext", "/wss/" + side + "-ext.xml");
		mc.setProperty("com.ibm.pvcws.wss.config.bnd", "/wss/" + side + "-bnd.xml");
		mc.setProperty("com.ibm.pvcws.wss.config.sdesc", "Echo");
		mc.setProperty("com.ibm.pvcws.wss.config.sport", "EchoPort");
		return mc;
	}

	private static Message parse(String xml) throws Exception {
		return MessageContentHandler.parse(xml.getBytes("UTF-8"), "UTF-8");
	}

	/** The request as the client sends it. */
	private static String secured() throws Exception {
		return secured("client");
	}

	private static String secured(String side) throws Exception {
		Message m = parse(REQUEST);
		// Client side, request direction: the handler changes m itself, so its envelope is read
		// back afterwards.
		new WSSHandler().request(context(m, false, true, side));
		return m.getEnvelope().toXMLString(false, false);
	}

	/** The server side consumes the request; returns the message as the service sees it. */
	private static Message consume(String xml) throws Exception {
		return consume(xml, "server");
	}

	private static Message consume(String xml, String side) throws Exception {
		Message m = parse(xml);
		// Server side, request direction: a request that fails the configuration throws
		// WSSException; otherwise m holds what the service sees.
		new WSSHandler().request(context(m, true, true, side));
		return m;
	}

	/** Replaces the text of the first element named name. */
	private static String setText(String xml, String name, String text) {
		// Finds name followed by >, so indexOf('>') lands on the end of that opening tag, and the
		// old text runs up to the next <; in <wsu:Expires>X</wsu:Expires>, X is replaced.
		int start = xml.indexOf('>', xml.indexOf(name + ">") - 1) + 1;
		return xml.substring(0, start) + text + xml.substring(xml.indexOf('<', start));
	}

	/** The server refuses the request with the fault code named. */
	private static void refused(String xml, String faultCode) throws Exception {
		try {
			consume(xml);
			fail("accepted, expected " + faultCode);
		} catch (WSSException e) {
			// Only the local part of the fault code is compared, and the exception message is
			// shown if it differs.
			assertEquals(e.getMessage(), faultCode, e.getFaultCode().getLocalPart());
		}
	}

	@Test
	public void securedRequestAndResponseRoundTrip() throws Exception {
		String xml = secured();
		// A secured request carries a username token, a timestamp, a signature, an encrypted key
		// and an X.509 v3 token reference.
		assertTrue(xml, xml.indexOf("UsernameToken") > 0 && xml.indexOf("Timestamp") > 0
				&& xml.indexOf("SignatureValue") > 0 && xml.indexOf("EncryptedKey") > 0 && xml.indexOf("#X509v3\"") > 0);
		// The body text is encrypted, while the user name stays readable in the username token.
		assertTrue(xml, xml.indexOf("hello") < 0 && xml.indexOf("alice") > 0);
		Message m = consume(xml);
		String seen = m.getEnvelope().toXMLString(false, false);
		assertTrue(seen, seen.indexOf("<e:text>hello</e:text>") > 0);
		// The server removes the Security header before the service sees the message.
		assertTrue(seen, seen.indexOf("Security") < 0);
		// the same with the body content encrypted with AES-128
		xml = secured("client-aes");
		assertTrue(xml, xml.indexOf("aes128-cbc") > 0 && xml.indexOf("hello") < 0);
		seen = consume(xml, "server-aes").getEnvelope().toXMLString(false, false);
		assertTrue(seen, seen.indexOf("<e:text>hello</e:text>") > 0);

		// the server signs its response, the client verifies it
		Message reply = parse(REQUEST.replace("hello", "hello back"));
		new WSSHandler().response(context(reply, true, false, "server"));
		String signed = reply.getEnvelope().toXMLString(false, false);
		assertTrue(signed, signed.indexOf("SignatureValue") > 0);
		Message got = parse(signed);
		new WSSHandler().response(context(got, false, false, "client"));
		try {
			got = parse(signed.replace("hello back", "forged"));
			new WSSHandler().response(context(got, false, false, "client"));
			fail("accepted a forged response");
		} catch (WSSException e) {
			assertNotNull(e.getFaultCode());
		}
	}

	@Test
	public void usernameTokenAsCallerGivesTheUserName() throws Exception {
		consume(secured(), "server-caller");
		assertEquals("alice", WSSUserAuthContext.getCurrentContext().getUser());
	}

	@Test
	public void requestLackingOrFailingWhatIsDemandedIsRefused() throws Exception {
		// Each case fails one demand: no security at all, a wrong password, a changed cipher byte,
		// an expiry in the past, and a second use of one request.
		refused(REQUEST, "FailedCheck");
		refused(secured().replace(">secret<", ">wrong<"), "FailedAuthentication");
		String xml = secured();
		// at is the first character of the first CipherValue content after Body; 12 is the length
		// of CipherValue>.
		int at = xml.indexOf("CipherValue>", xml.indexOf("Body")) + 12;
		// Changes that character to A or B, both base64 letters, so the text still decodes but the
		// ciphertext differs.
		refused(xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1), "FailedCheck");
		refused(setText(secured(), "Expires", "2001-01-01T00:00:00Z"), "MessageExpired");
		xml = secured();
		// Once accepted, the same request is refused with InvalidSecurity when sent again.
		consume(xml);
		refused(xml, "InvalidSecurity");
	}

	@Test
	public void aConfigurationInABundleThatIsNotInstalledIsReadFromThisOne() throws Exception {
		MessageContext mc = context(parse(REQUEST), true, true, "server");
		// The bundle::version::path form names a bundle that is not installed, so the path is read
		// from this bundle, and the server configuration refuses the unsecured request.
		mc.setProperty("com.ibm.pvcws.wss.config.ext", "no.such.bundle::1.0::/wss/server-ext.xml");
		try {
			new WSSHandler().request(mc);
			fail("an unsecured request was accepted");
		} catch (WSSException e) {
			assertNotNull(e.getMessage(), e.getFaultCode());
			assertEquals(e.getMessage(), "FailedCheck", e.getFaultCode().getLocalPart());
		}
	}

	@Test
	public void everyDsaSignatureVerifies() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		SHA1withDSAHandler h = new SHA1withDSAHandler();
		WSSKey priv = new WSSKey(kp.getPrivate(), WSSKey.DSA_PRIVATE);
		WSSKey pub = new WSSKey(kp.getPublic(), WSSKey.DSA_PUBLIC);
		// about one signature in 256 has an r or s whose first byte is 0
		for (int i = 0; i < 2000; i++) {
			byte[] d = ("m" + i).getBytes("UTF-8");
			// Across 2000 signatures, some r or s is likely to have a leading zero byte, which
			// sign and verify must both handle.
			byte[] rs = h.sign(priv, null, d, 0, d.length);
			assertTrue("signature " + i, h.verify(pub, null, d, 0, d.length, rs, 0, rs.length));
		}
	}

	@Test
	public void timestampFractionsAreFractionsOfASecond() {
		// A fraction of .5 of a second is 500 ms.
		assertEquals(500, WSSUtils.str2cal("2005-03-07T14:05:09.5Z").get(Calendar.MILLISECOND));
		Calendar c = WSSUtils.str2cal("2005-03-07T14:05:09.1234567Z");
		assertEquals(9, c.get(Calendar.SECOND));
		// A fraction of .1234567 s gives 123 ms, and the seconds field stays 9.
		assertEquals(123, c.get(Calendar.MILLISECOND));
	}
}
