/*
 * Builds an HTML form for configuring a secured web services client and, when that form is
 * submitted, turns its fields into WSS_ entries in a shared property table. content() checks the
 * "button" request parameter. Without a submission it renders sections for the keystore, signing,
 * authentication, encryption and three decryption key pairs, and returns null. On submission it
 * calls pressedButton(), which deletes every WSS_ key, writes new ones only if the top dropdown is
 * Yes, and then redirects. The table given to the constructor is changed in place and also
 * returned.
 */
package com.ibm.wsosgi.ui;

import com.ibm.wsosgi.ui.util.HtmlGen;

import java.util.Enumeration;
import java.util.Hashtable;

public class WSSConfig extends Frame {

	/**
	 * Table owned by the caller and edited in place by pressedButton(); after a submission
	 * content() returns this same instance so the caller sees the new WSS_ entries.
	 */
	Hashtable properties;

	// wsswizard
	private static final String WSSCONFIG = "wssconfig";
	private static final String KEY_STORE = "keystore";
	private static final String KEY_PASS = "keystore password";

	// signature
	private static final String IS_SIG = "isSig";
	private static final String IS_AUTH = "isAuth";
	private static final String IS_ENC = "isEnc";
	private static final String RSA_SHA1 = "RSA-SHA1";
	private static final String DSA_SHA1 = "DSA-SHA1";
	private static final String SIG_ALG = "sigAlg";
	private static final String SIG_ALIAS = "sigAlias";
	private static final String SIG_PASS = "sigPass";

	// authentication
	private static final String AUTH_OPTION = "authop";
	/**
	 * The localized label is both the submitted option value and its display text, so
	 * setWssconfig's comparison only matches if render and submit resolve the same message.
	 */
	private static final String AUTH_BASIC = WSOSGiMessages.getString("WSSConfig.digital_signature");
	private static final String AUTH_SIGNATURE = WSOSGiMessages.getString("WSSConfig.signature");
	private static final String AUTH_UNAME = "authUser";
	private static final String AUTH_PASS = "authPass";

	// encryption
	private static final String ENC_ALIAS = "encAlias";
	/**
	 * YES_VALUE and NO_VALUE are the submitted option values and YES_TRANS and NO_TRANS only their
	 * display labels, so every check compares against the untranslated value.
	 */
	private static final String YES_VALUE = "Yes";
	private static final String NO_VALUE = "No";
	private static final String YES_TRANS = WSOSGiMessages.getString("WSSConfig.Yes");
	private static final String NO_TRANS = WSOSGiMessages.getString("WSSConfig.No");

	// decryption
	private static final String DEC_KEY_ALIAS = "decAlias";
	private static final String DEC_KEY_PASS = "decPass";
	/**
	 * Number of numbered decryption alias and password field pairs read on submit; content()
	 * writes exactly three pairs by hand, so the two must agree.
	 */
	private static final int DECKEYMAX = 3;
	private String KEYSTORE_CONTENT = "";

	/**
	 * WSSConfig WSS Client Configuration Wizard
	 */
	public WSSConfig(Hashtable properties) {

		this.properties = properties;
	}

	public Hashtable content()  {

		setTitle(WSOSGiMessages.getString("WSSConfig.Configure_Secured_Client"));
		String button = getParam("button");

		// The submit button's value is its localized label, so a submission is detected by
		// comparing against that same label text.
		if (button.equals(WSOSGiMessages.getString("WSSConfig.set_configuration"))) {
			addContent(pressedButton());
			// The non-null return after a submission signals that the properties changed.
			return this.properties;
		} else {
			String html = "";
			String formHtml = null;

			// wsswizard section
			formHtml = "<li> <b>" + WSOSGiMessages.getString("WSSConfig.Configure_secured_client") + " </b>"
					+ HtmlGen.form_dropdown(WSSCONFIG, new String[][] {
						{NO_VALUE, NO_TRANS},
						{YES_VALUE, YES_TRANS}}, YES_VALUE)
					+ "<br>";


			// keystore section
			String wsswizard = "<p><b>" + WSOSGiMessages.getString("WSSConfig.Specify_Keystore") + "</b></p>";
			wsswizard += WSOSGiMessages.getString("WSSConfig.Keystore_Contents") + HtmlGen.form_text(KEY_STORE, KEYSTORE_CONTENT, 48, 500000) + "<br>";
			wsswizard += WSOSGiMessages.getString("WSSConfig.Keystore_Password") + HtmlGen.form_text(KEY_PASS, "client", 48, 256) + "<br>";
			wsswizard += "<br><br>";

			// signature for sending messages
			String signature = "<p><b>" + WSOSGiMessages.getString("WSSConfig.XML_Digital_Signature_for_Sending_Messages") + "</b></p>";
			signature += WSOSGiMessages.getString("WSSConfig.Signature_required") + HtmlGen.form_dropdown(IS_SIG, new String[][] {
				{NO_VALUE, NO_TRANS},
				{YES_VALUE, YES_TRANS}}, YES_VALUE) + "<br>";
			signature += WSOSGiMessages.getString("WSSConfig.Signature_Algorithm") + HtmlGen.form_dropdown(
					SIG_ALG, new String[][] {{RSA_SHA1, RSA_SHA1},
						{DSA_SHA1, DSA_SHA1}}, RSA_SHA1) + "<br>";
			signature += WSOSGiMessages.getString("WSSConfig.Alias")
					+ HtmlGen.form_text(SIG_ALIAS, "client_rsa", 48, 256) + "<br>";
			signature += WSOSGiMessages.getString("WSSConfig.Password")
					+ HtmlGen.form_text(SIG_PASS, "client_rsa", 48, 256) + "<br>";

			// authentication
			String auth = "<p><b>" + WSOSGiMessages.getString("WSSConfig.Authentication_Data_for_Sending_Messages") + "</b></p>";
			auth += WSOSGiMessages.getString("WSSConfig.Authentication_required") + HtmlGen.form_dropdown(IS_AUTH, new String[][] {
				{NO_VALUE, NO_TRANS},
				{YES_VALUE, YES_TRANS}}, YES_VALUE) + "<br>";
			auth += WSOSGiMessages.getString("WSSConfig.Authentication_Type") + HtmlGen.form_dropdown(
					AUTH_OPTION, new String[][] {{AUTH_BASIC, AUTH_BASIC},
						{AUTH_SIGNATURE, AUTH_SIGNATURE}}, AUTH_BASIC) + "<br>";
			auth += WSOSGiMessages.getString("WSSConfig.Username")
					+ HtmlGen.form_text(AUTH_UNAME, WSOSGiMessages.getString("WSSConfig.Admin"), 48, 256) + "<br>";
			auth += WSOSGiMessages.getString("WSSConfig.Password")
					+ HtmlGen.form_text(AUTH_PASS, "tester", 48, 256) + "<br>";

			// encryption
			String encryption = "<p><b>" + WSOSGiMessages.getString("WSSConfig.XML_Encryption_for_Sending_Messages") + "</b></p>";
			encryption += WSOSGiMessages.getString("WSSConfig.Encryption_required") + HtmlGen.form_dropdown(IS_ENC, new String[][] {
				{NO_VALUE, NO_TRANS},
				{YES_VALUE, YES_TRANS}}, YES_VALUE) + "<br>";
			encryption += WSOSGiMessages.getString("WSSConfig.Key_Encryption_Method___RSA-1.5._72") + "<br>";
			encryption += WSOSGiMessages.getString("WSSConfig.Alias")
					+ HtmlGen.form_text(ENC_ALIAS, "server_rsa", 48, 256) + "<br>";
			encryption += WSOSGiMessages.getString("WSSConfig.Data_Encryption_Method___Triple-DES") + "<br>";

			// decryption
			String decryption = "<p><b>" + WSOSGiMessages.getString("WSSConfig.XML_Decryption_for_Receiving_Messages") + "</b></p>";
			decryption += WSOSGiMessages.getString("WSSConfig.Key_Encryption_Method___RSA-1.5.")+ "<br>";
			decryption += WSOSGiMessages.getString("WSSConfig.Data_Encryption_Method___Triple-DES") + "<br>";
			// Numeric suffix that ties each alias field to its password field, as decAlias1 and
			// decPass1; only the first pair gets defaults, and the empty ones are skipped on
			// submit unless the user fills them.
			int keyCounter = 1;
			decryption += WSOSGiMessages.getString("WSSConfig.Alias_for_Key_Encryption")
					+ HtmlGen.form_text(DEC_KEY_ALIAS + keyCounter, "client_rsa", 48, 256) + "<br>";
			decryption += WSOSGiMessages.getString("WSSConfig.Password_for_Key_Encryption") + HtmlGen.form_text(DEC_KEY_PASS
					+ keyCounter, "client_rsa", 48, 256) + "<br>";
			keyCounter++;
			decryption += WSOSGiMessages.getString("WSSConfig.Alias_for_Key_Encryption") + HtmlGen.form_text(DEC_KEY_ALIAS
					+ keyCounter, "", 48, 256) + "<br>";
			decryption += WSOSGiMessages.getString("WSSConfig.Password_for_Key_Encryption") + HtmlGen.form_text(DEC_KEY_PASS
					+ keyCounter, "", 48, 256) + "<br>";
			keyCounter++;
			decryption += WSOSGiMessages.getString("WSSConfig.Alias_for_Key_Encryption") + HtmlGen.form_text(DEC_KEY_ALIAS
					+ keyCounter, "", 48, 256) + "<br>";
			decryption += WSOSGiMessages.getString("WSSConfig.Password_for_Key_Encryption") + HtmlGen.form_text(DEC_KEY_PASS
					+ keyCounter, "", 48, 256) + "<br>";

			String next = HtmlGen.form_submit("button", WSOSGiMessages.getString("WSSConfig.set_configuration")) + "<br><br>";


			// The order of concatenation is the order of sections on the page, after the leading
			// configure dropdown already in formHtml.
			formHtml += wsswizard + signature + auth + encryption + decryption + next;

			html += HtmlGen.form("/wsman/wssconfig", formHtml);

			addContent(html);
			// Null tells the caller that only a form was rendered and nothing was stored.
			return null;
		}

	}

	/*
	 * This method is called on the button
	 * click intention
	 */
	public String pressedButton() {

    	// Clearing first means choosing No leaves no WSS_ entries at all, and entries from an
    	// earlier submission, such as a second decryption key, do not survive a new one.
    	clearWSSconfig(properties);
        if (getParam("wssconfig").equals("Yes")) {
        	setWssconfig(properties);
        }

		redirect("/wsman/consume");

		return "";
	}

	private void setWssconfig(Hashtable properties) {
		properties.put("WSS_REQUESTER_KEYSTORE_CONTENTS", getParam(KEY_STORE));
		properties.put("WSS_REQUESTER_KEYSTORE_PASSWORD", getParam(KEY_PASS));
		String isSig = getParam(IS_SIG);
		if (isSig.equals(YES_VALUE)) {
			// The DSA identifier is used only when DSA_SHA1 is chosen; any other value yields the
			// RSA identifier.
			properties.put("WSS_REQUESTER_SIGNATURE_ALGORITHM",
					getParam(SIG_ALG).equals(DSA_SHA1) ? "http://www.w3.org/2000/09/xmldsig#dsa-sha1" : "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
			properties.put("WSS_REQUESTER_DIGEST_ALGORITHM",
					"http://www.w3.org/2000/09/xmldsig#sha1");
			properties.put("WSS_REQUESTER_SIGNATURE_ALIAS", getParam(SIG_ALIAS));
			properties.put("WSS_REQUESTER_SIGNATURE_PASSWORD", getParam(SIG_PASS));
		}
		String isAuth = getParam(IS_AUTH);
		String authOp = getParam(AUTH_OPTION);
		// Credentials are stored only when authentication is on and the type equals AUTH_BASIC;
		// choosing the signature type stores nothing here.
		if (isAuth.equals(YES_VALUE) && authOp.equals(AUTH_BASIC)) {
			properties.put("WSS_REQUESTER_LOGIN_USERNAME", getParam(AUTH_UNAME));
			properties.put("WSS_REQUESTER_LOGIN_PASSWORD", getParam(AUTH_PASS));
		}
		String isEnc = getParam(IS_ENC);
		if (isEnc.equals(YES_VALUE)) {
			properties.put("WSS_REQUESTER_ENCRYPTION_KEY_ALGORITHM",
				"http://www.w3.org/2001/04/xmlenc#rsa-1_5");
			properties.put("WSS_REQUESTER_ENCRYPTION_ALIAS", getParam(ENC_ALIAS));
			properties.put("WSS_REQUESTER_ENCRYPTION_DATA_ALGORITHM",
					"http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
		}
		// j counts aliases actually stored, so stored keys are numbered without gaps. Example:
		// fields 1="a", 2="", 3="a" store only DECRYPTION_ALIAS1="a", because field 2 is empty and
		// field 3 repeats alias 1, and NUMKEYS becomes "1"; fields 1="" and 2="b" store "b" as
		// alias 1.
		int j = 0;
		for (int i = 1; i <= DECKEYMAX; i++) {
			String decAlias = getParam(DEC_KEY_ALIAS + i);
			String decPass = getParam(DEC_KEY_PASS + i);
			if (decAlias.equals("")) {
				continue;
			}
			// if the same alias has been set
			if (isAliasSet(decAlias, properties, j)) {
				continue;
			}
			j++;
			properties.put("WSS_REQUESTER_DECRYPTION_ALIAS"
					+ j, decAlias);
			properties.put("WSS_REQUESTER_DECRYPTION_PASSWORD"
					+ j, decPass);
			// Each stored key also gets an empty DNAME entry under the same number as its alias
			// and password.
			properties.put("WSS_REQUESTER_DECRYPTION_DNAME"
					+ j, "");
		}
		// With no usable alias the key count is left out rather than written as zero; the earlier
		// clear has already removed any old count.
		if (j > 0) {
			properties.put("WSS_REQUESTER_DECRYPTION_NUMKEYS",
				Integer.toString(j));
		}
	}

	/**
	 * Replaces a value by removing any existing entry for the key before putting the new one.
	 */
	private void setProperty(Hashtable properties, Object key,
			Object value) {
		// first remove old key value pair
		if (properties.containsKey(key)) {
			properties.remove(key);
		}
		// then set new value
		properties.put(key, value);
	}

	/**
	 * Scans DECRYPTION_ALIAS1 through DECRYPTION_ALIASj, all written earlier in the same loop in
	 * setWssconfig, so each lookup finds an entry; j below 1 means nothing is stored yet.
	 */
	private boolean isAliasSet(String value, Hashtable properties, int j) {
		if (j < 1) {
			return false;
		}
		for (int i = 1; i <= j; i++) {
			if (properties.get("WSS_REQUESTER_DECRYPTION_ALIAS" + i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private Hashtable clearWSSconfig(Hashtable properties)
	{
		String key;
  String prefix ="WSS_";
    // The clearWSSconfig method removes all
    // WSS_ property values from the properties.

    Enumeration e = properties.keys();
    while(e.hasMoreElements()){
        key = (String)e.nextElement();
        // The match is case-sensitive, and every key must be a String because of the cast above.
        if(key.startsWith(prefix)){
           properties.remove(key);
        }
    }
    return properties;
}

}
