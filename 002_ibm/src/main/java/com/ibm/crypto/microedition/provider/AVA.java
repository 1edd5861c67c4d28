/*
 * Parses one DER-encoded type/value pair (a SEQUENCE of an OID and a tagged value) and keeps the
 * OID bytes plus a resettable stream of the raw value. equals and sameAs compare two pairs by tag,
 * OID and value text. getName maps the OID to a keyword through the X500Name OID constants.
 * getValue and toRFC1779String render the value as quoted, escaped text, or as '#' and two chars
 * per byte when DerUtil cannot read it as a string. Each reader resets valueStream first, so these
 * methods can be called repeatedly and in any order.
 */
package com.ibm.crypto.microedition.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AVA {

	byte[] oid;
	/**
	 * Starts with the value's tag byte followed by its encoding; readers read the tag first and
	 * then pass the stream to DerUtil.getAsStr.
	 */
	ByteArrayInputStream valueStream;
	/**
	 * Caches the result of typeKeyword; getName fills it on first use.
	 */
	String name;
	String typeName;
	private static final String defaultValue = "";
	private static final String defaultString = "";

	/**
	 * Select which OID table isKnownOid uses and which codes isSpecialChar treats as special.
	 */
	static final int KIND_DIRECT = 1;
	static final int KIND_RFC1779 = 2;
	static final int KIND_FULL = 3;

	/**
	 * Codes -1, 43 and 44 are special for every kind; 59 and 62 are special for every kind except
	 * KIND_FULL.
	 */
	private static boolean isSpecialChar(int c, int i) {
		switch (c) {
		case -1:
		case 43:
		case 44:
			return true;
		case 59:
		case 62:
			if (i != KIND_FULL)
				return true;
			return false;
		default:
			return false;
		}
	}

	public AVA(ByteArrayInputStream in) throws IOException {

		// 48 is the DER SEQUENCE tag; any other first byte is rejected.
		if (in.read() != 48) {
			throw new IOException(decode(""));
		}

		int len = DerUtil.getLength(in.read(), in);
		oid = DerUtil.readStuff(6, new RecordingInputStream(in));

		RecordingInputStream rin = new RecordingInputStream(true, in);
		int tag = rin.read();
		len = DerUtil.getLength(rin.read(), rin);
		// Rejects a negative length or one larger than the bytes left before allocating, so a bad
		// length fails with IOException.
		if (len < 0 || len > in.available()) {
			throw new IOException();
		}
		// Reading into a scratch array only advances the stream, while rin records the tag, length
		// and content that become valueStream.
		rin.read(new byte[len]);

		valueStream = new ByteArrayInputStream(rin.getBytes());
		rin.done();
		rin = null;
	}

	boolean sameAs(AVA ava) {
		String vals[] = { "", "" };

		if (valueStream == null && ava.valueStream != null)
			return false;
		if (valueStream != null && ava.valueStream == null)
			return false;
		// Two pairs with no value are equal only when they hold the same oid array instance, not
		// equal contents.
		if (valueStream == null && ava.valueStream == null) {
			if (oid == ava.oid)
				return true;
			else
				return false;
		}

		valueStream.reset();
		ava.valueStream.reset();

		int vtag = valueStream.read();
		int oid_vtag = ava.valueStream.read();
		if (vtag != oid_vtag)
			return false;

		if (!ArrayUtil.compare(oid, 0, ava.oid, 0))
			return false;

		try {
			vals[0] = DerUtil.getAsStr(vtag, valueStream).trim();
			vals[1] = DerUtil.getAsStr(oid_vtag, ava.valueStream).trim();

			switch (vtag) {

			// 19 is the DER PrintableString tag: these values compare ignoring case, with runs of
			// spaces collapsed when this side's value contains a space.
			case 19:
				if (vals[0].indexOf(' ') < 0)
					return vals[0].toLowerCase().equals(
							vals[1].toLowerCase());
				else
					return collapseSpaces(vals[0]).toLowerCase().equals(
							collapseSpaces(vals[1]).toLowerCase());
			default:
				return vals[0].equals(vals[1]);
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps the first space of each run, e.g. "a   b " gives "a b". trim also removes the unused
	 * zero chars at the end of dst.
	 */
	private String collapseSpaces(String src) {
		boolean seenSpace = false;
		int index = 0;
		char[] dst = new char[src.length()];
		for (int i = 0; i < src.length(); i++) {
			if (src.charAt(i) == ' ') {
				if (!seenSpace) {
					seenSpace = true;
					dst[index++] = src.charAt(i);
				}
			} else {
				seenSpace = false;
				dst[index++] = src.charAt(i);
			}
		}
		return new String(dst).trim();
	}

	public boolean equals(Object obj) {
		AVA ava = null;
		if(obj instanceof AVA) {
			ava = (AVA) obj;
			return sameAs(ava);
		}
		else
			return false;
	}

	private static boolean isStringTag(byte[] tag, boolean rfc) {
		if (rfc) {
			switch (tag[0]) {
			case 12:
			case 19:
				return true;
			default:
				return false;
			}
		} else {
			switch (tag[0]) {
			case 12:
			case 19:
			case 20:
			case 22:
			case 27:
			case 30:
				return true;
			default:
				return false;
			}
		}
	}

	public String toString() {
		String name = getName();
		return name + "" + getValue();
	}

	/**
	 * Checks the X500Name OIDs in order and returns the keyword for the first match; an OID that
	 * matches none gets a prefix plus oid.toString().
	 */
	private static String typeKeyword(byte[] oid) {
		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_1, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_2, 2))
			return "";
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_3, 2))
			return "";
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_4, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_5, 2))
			return "";
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_6, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_7, 2))
			return "";
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_8, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_9, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_10, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_11, 2))
			return decode("");		
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_12, 2))
			return decode("");		
			
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_13, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_14, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_15, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_16, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_17, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_18, 2))
			return decode("");
		if (ArrayUtil.compare(oid, 0, X500Name.TYPE_OID_19, 2))
			return decode("");

		return decode("") + oid.toString();
	}
	public String getName() {
		if(name == null)
			name = typeKeyword(oid);
		return name;
	}

	/**
	 * The seven OIDs printed by keyword in KIND_RFC1779; fullOids adds two more for KIND_FULL.
	 */
	private static final byte[][] shortOids = { X500Name.TYPE_OID_1, X500Name.TYPE_OID_2, X500Name.TYPE_OID_3, X500Name.TYPE_OID_4, X500Name.TYPE_OID_5, X500Name.TYPE_OID_6, X500Name.TYPE_OID_9 };

	private static final byte[][] fullOids = { X500Name.TYPE_OID_1, X500Name.TYPE_OID_2, X500Name.TYPE_OID_3, X500Name.TYPE_OID_4, X500Name.TYPE_OID_5, X500Name.TYPE_OID_6, X500Name.TYPE_OID_9, X500Name.TYPE_OID_10, X500Name.TYPE_OID_17 };

	/**
	 * KIND_DIRECT, or any other kind, has no table and yields false; otherwise this is a linear
	 * scan that stops at the first match.
	 */
	private boolean isKnownOid(int kind) {
		byte[][] all;
		boolean isOid = false;

		if (kind == KIND_RFC1779)
			all = shortOids;
		else if (kind == KIND_FULL)
			all = fullOids;
		else
			return false;

		for (int i = 0; !isOid && i < all.length; i++) {
			if (ArrayUtil.compare(oid, 0, all[i], 0)) {
				isOid = true;
			}
		}

		return isOid;

	}

	public String toRFC1779String() {
		String valstr = null;

		if (isKnownOid(KIND_RFC1779)) {
			valstr = getName();
		} else {
			valstr = decode("") + oid.toString();
		}

		return appendFormatted(valstr);
	}

	/**
	 * Writes the type, a separator and the value. The value is quoted if it contains any char of
	 * the decoded set, starts or ends with a space or newline, or has two spaces or newlines in a
	 * row; '"' and '\' are escaped with a backslash.
	 */
	private String appendFormatted(String valstr) {
		StringBuffer buf = new StringBuffer(30);
		int tag = 0;

		buf.append(valstr);
		buf.append(""); 
		
		try {
			valueStream.reset();
			tag = valueStream.read();
			valstr = DerUtil.getAsStr(tag, valueStream);

			if (valstr != null) {
				int ix = 0;
				boolean mustQuote = false;

				int len = valstr.length();

				ix = 0;
				while (!mustQuote && ix < decode("").length()) {
					if (valstr.indexOf(decode("").charAt(ix)) != -1)
						mustQuote = true;

					ix++;
				}

				if (len > 0
						&&
						!mustQuote
						&&
						((valstr.charAt(0) == ' ')
								|| (valstr.charAt(0) == '\n')
								|| (valstr.charAt(len - 1) == ' ') || (valstr
								.charAt(len - 1) == '\n'))) {
					mustQuote = true;
				}

				if (len > 0 && !mustQuote) {
					boolean seenQuoteable = false;

					ix = 1;
					// Only indices 1 to len-3 are scanned, e.g. "ab  cd" is quoted because of
					// indices 2 and 3.
					while (ix < (len - 2) && !mustQuote) {
						if ((valstr.charAt(ix) == ' ')
								|| (valstr.charAt(ix) == '\n')) {
							if (seenQuoteable)
								mustQuote = true;
							else
								seenQuoteable = true;
						} else {
							seenQuoteable = false;
						}
						ix++;
					}
				}

				if (mustQuote)
					buf.append('\"');

				for (ix = 0; ix < len; ix++) {
					char ch = valstr.charAt(ix);
					if ((ch == '\"') || (ch == '\\')) {
						buf.append('\\');
					}
					buf.append(ch);
				}

				if (mustQuote)
					buf.append('\"');

			} else {
				// For a value that is not a string, all recorded bytes, tag included, are written
				// after '#'. Each byte indexes the decoded table by its high and then its low four
				// bits.
				byte[] content;

				valueStream.reset();
				content = new byte[valueStream.available()];
				valueStream.read(content); 
				valueStream.reset();

				buf.append('#');
				for (int ix = 0; ix < content.length; ix++) {
					buf.append(decode("").charAt((content[ix] >> 4) & 0xf));
					buf.append(decode("").charAt(content[ix] & 0xf));
				}
			}
		} catch (IOException e) {
			// A stream failure is reported as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(decode(""));
		}

		return buf.toString();

	}

	public String getValue() {
		StringBuffer buf = new StringBuffer(30);

		try {
			valueStream.reset();
			String valstr = DerUtil.getAsStr(valueStream.read(), valueStream);

			if (valstr != null) {
				// The same rules as appendFormatted, but applied after trimming, so leading or
				// trailing whitespace does not cause quoting here.
				valstr = valstr.trim();
				int ix = 0;
				boolean mustQuote = false;

				int len = valstr.length();

				ix = 0;
				while (!mustQuote && ix < decode("").length()) {
					if (valstr.indexOf(decode("").charAt(ix)) != -1)
						mustQuote = true;

					ix++;
				}

				if (len > 0
						&&
						!mustQuote
						&&
						((valstr.charAt(0) == ' ')
								|| (valstr.charAt(0) == '\n')
								|| (valstr.charAt(len - 1) == ' ') || (valstr
								.charAt(len - 1) == '\n'))) {
					mustQuote = true;
				}

				if (len > 0 && !mustQuote) {
					boolean seenQuoteable = false;

					ix = 1;
					while (ix < (len - 2) && !mustQuote) {
						if ((valstr.charAt(ix) == ' ')
								|| (valstr.charAt(ix) == '\n')) {
							if (seenQuoteable)
								mustQuote = true;
							else
								seenQuoteable = true;
						} else {
							seenQuoteable = false;
						}
						ix++;
					}
				}

				if (mustQuote)
					buf.append('\"');

				for (ix = 0; ix < len; ix++) {
					char ch = valstr.charAt(ix);
					if ((ch == '\"') || (ch == '\\')) {
						buf.append('\\');
					}
					buf.append(ch);
				}

				if (mustQuote)
					buf.append('\"');

			} else {
				byte[] content;

				valueStream.reset();
				content = new byte[valueStream.available()];
				valueStream.read(content); 
				valueStream.reset();

				buf.append('#');
				for (int ix = 0; ix < content.length; ix++) {
					buf.append(decode("").charAt((content[ix] >> 4) & 0xf));
					buf.append(decode("").charAt(content[ix] & 0xf));
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(decode(""));
		}

		return buf.toString();
	}

	public byte[] getOID() {
		// Returns the stored array itself, so changes made by a caller also change this pair.
		return oid;
	}

	// Reverses the XOR obfuscation applied to embedded strings.
	private static String decode(String s) {
		// Same XOR loop as in AESCipherB, using a different set of five keys chosen by position
		// mod 5.
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		boolean checkEnd = length > 1;
		while (true) {
			if (checkEnd) {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = false;
				continue;
			}
			char[] target = chars;
			int pos = index;
			while (true) {
				char ch = target[pos];
				int key;
				switch (index % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 33;
					break;
				}
				target[pos] = (char) (ch ^ key);
				index++;
				if (length != 0) {
					checkEnd = true;
					break;
				}
				target = chars;
				pos = length;
			}
		}
	}
}
