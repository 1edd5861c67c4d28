/*
 * Stand-in for com.ibm.mqe.MQeFields (MQe messaging, which no registry serves): an ordered map of
 * typed fields, which can be dumped to text and restored from INI-style text, and written to and
 * read from a byte stream (how messages are stored on disk and sent over the network).
 * Type codes: a ascii, u unicode, i int, l long, b byte, s short, y byte array, f fields,
 * \u00ca ascii array.
 */
package com.ibm.mqe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQeFields {

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final Map<String, Character> types = Collections.synchronizedMap(new LinkedHashMap<String, Character>());

    public MQeFields() {
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public Enumeration fields() {
        synchronized (values) {
            return Collections.enumeration(new java.util.ArrayList<String>(values.keySet()));
        }
    }

    public char dataType(String name) throws MQeException {
        get(name);
        return types.get(name).charValue();
    }

    void put(String name, char type, Object value) {
        synchronized (values) {
            values.put(name, value);
            types.put(name, Character.valueOf(type));
        }
    }

    Object get(String name) throws MQeException {
        if (!values.containsKey(name)) {
            throw new MQeException(123, "Field not found: " + name);
        }
        return values.get(name);
    }

    void delete(String name) {
        synchronized (values) {
            values.remove(name);
            types.remove(name);
        }
    }

    public void putFields(String name, MQeFields value) {
        put(name, 'f', value);
    }

    public MQeFields getFields(String name) throws MQeException {
        return (MQeFields) get(name);
    }

    public void putAscii(String name, String value) {
        put(name, 'a', value);
    }

    public String getAscii(String name) throws MQeException {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String[] getAsciiArray(String name) throws MQeException {
        Object value = get(name);
        return value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)};
    }

    void putAsciiArray(String name, String[] value) {
        put(name, '\u00ca', value);
    }

    public void putUnicode(String name, String value) {
        put(name, 'u', value);
    }

    public void putInt(String name, int value) {
        put(name, 'i', Integer.valueOf(value));
    }

    /**
     * In this stub getInt is package-private, as are getLong, putAsciiArray, get, put and delete,
     * unlike MQe, where MQeFields offers its typed getters to all callers; code outside this
     * package can read int and long fields only through getAscii or dumpToString.
     */
    int getInt(String name) throws MQeException {
        return ((Number) get(name)).intValue();
    }

    public void putLong(String name, long value) {
        put(name, 'l', Long.valueOf(value));
    }

    long getLong(String name) throws MQeException {
        return ((Number) get(name)).longValue();
    }

    public void putByte(String name, byte value) {
        put(name, 'b', Byte.valueOf(value));
    }

    public void putShort(String name, short value) {
        put(name, 's', Short.valueOf(value));
    }

    public short getShort(String name) throws MQeException {
        return ((Number) get(name)).shortValue();
    }

    public void putArrayOfByte(String name, byte[] value) {
        put(name, 'y', value);
    }

    public byte[] getArrayOfByte(String name) throws MQeException {
        return (byte[]) get(name);
    }

    /** True when every field of the filter is in these fields with an equal value. */
    boolean matches(MQeFields filter) {
        if (filter == null) {
            return true;
        }
        synchronized (filter.values) {
            for (Map.Entry<String, Object> e : filter.values.entrySet()) {
                if (!contains(e.getKey())) {
                    return false;
                }
                Object mine = values.get(e.getKey());
                Object theirs = e.getValue();
                boolean equal = mine instanceof byte[] && theirs instanceof byte[]
                    ? Arrays.equals((byte[]) mine, (byte[]) theirs)
                    : mine == null ? theirs == null : mine.equals(theirs);
                if (!equal) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One template per field: #0 the type code, #1 the name, #2 the value (nested fields dumped the same way). */
    public String dumpToString(String template) {
        StringBuffer sb = new StringBuffer();
        synchronized (values) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                char type = types.get(e.getKey()).charValue();
                Object v = e.getValue();
                String value = type == 'f' ? ((MQeFields) v).dumpToString(template)
                    : type == 'y' ? hex((byte[]) v)
                    : type == '\u00ca' ? join((String[]) v)
                    : String.valueOf(v);
                sb.append(template.replace("#0", String.valueOf(type)).replace("#1", e.getKey()).replace("#2", value));
            }
        }
        return sb.toString();
    }

    /**
     * Reads text written with dumpToString: lines split by lineSep, "[section]" lines (per the
     * section template) open a nested fields, entries (per the entry template, several may share
     * a line) go into the open section; lines starting with '*' are comments.
     */
    public static MQeFields restoreFromString(String lineSep, String sectionTemplate, String entryTemplate, String text)
        throws MQeException {
        int s0 = sectionTemplate.indexOf("#0");
        String sectionStart = sectionTemplate.substring(0, s0);
        String sectionEnd = sectionTemplate.substring(s0 + 2);
        int t = entryTemplate.indexOf("#0");
        int n = entryTemplate.indexOf("#1");
        int v = entryTemplate.indexOf("#2");
        Pattern entry = Pattern.compile(Pattern.quote(entryTemplate.substring(0, t)) + "(.)"
            + Pattern.quote(entryTemplate.substring(t + 2, n)) + "(.+?)" + Pattern.quote(entryTemplate.substring(n + 2, v)));
        MQeFields result = new MQeFields();
        MQeFields section = result;
        String[] lines = text.split(Pattern.quote(lineSep));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("*")) {
                continue;
            }
            if (line.startsWith(sectionStart) && line.endsWith(sectionEnd) && !entry.matcher(line).lookingAt()) {
                section = new MQeFields();
                result.putFields(line.substring(sectionStart.length(), line.length() - sectionEnd.length()), section);
                continue;
            }
            Matcher m = entry.matcher(line);
            if (!m.find() || m.start() != 0) {
                throw new MQeException("Cannot restore fields from line: " + line);
            }
            while (true) {
                char type = m.group(1).charAt(0);
                String name = m.group(2);
                int valueStart = m.end();
                boolean more = m.find();
                String value = line.substring(valueStart, more ? m.start() : line.length());
                section.put(name, type, parse(type, value));
                if (!more) {
                    break;
                }
            }
        }
        return result;
    }

    private static Object parse(char type, String value) throws MQeException {
        switch (type) {
            case 'i': return Integer.valueOf(value);
            case 'l': return Long.valueOf(value);
            case 'b': return Byte.valueOf(value);
            case 's': return Short.valueOf(value);
            case 'y': return unhex(value);
            case '\u00ca': return value.length() == 0 ? new String[0] : value.split(",", -1);
            case 'a': case 'u': return value;
            default: throw new MQeException("Cannot restore a field of type " + type);
        }
    }

    private static String hex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String join(String[] a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            sb.append(i == 0 ? "" : ",").append(a[i]);
        }
        return sb.toString();
    }

    /** Writes the fields (and the class to recreate them with) to a stream. */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(getClass().getName());
        synchronized (values) {
            out.writeInt(values.size());
            for (Iterator<Map.Entry<String, Object>> i = values.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, Object> e = i.next();
                char type = types.get(e.getKey()).charValue();
                Object v = e.getValue();
                out.writeUTF(e.getKey());
                out.writeChar(type);
                out.writeBoolean(v != null);
                if (v == null) {
                    continue;
                }
                switch (type) {
                    case 'f': ((MQeFields) v).write(out); break;
                    case 'y': out.writeInt(((byte[]) v).length); out.write((byte[]) v); break;
                    case '\u00ca':
                        String[] a = (String[]) v;
                        out.writeInt(a.length);
                        for (int k = 0; k < a.length; k++) {
                            out.writeUTF(a[k]);
                        }
                        break;
                    default: out.writeUTF(String.valueOf(v));
                }
            }
        }
    }

    /** Reads fields written by write(), as an instance of the class they were written from. */
    static MQeFields read(DataInputStream in) throws IOException {
        String className = in.readUTF();
        MQeFields f;
        try {
            f = (MQeFields) Class.forName(className, true, MQeFields.class.getClassLoader()).newInstance();
        } catch (Exception e) {
            throw new IOException("Cannot recreate " + className + ": " + e);
        }
        for (int i = in.readInt(); i > 0; i--) {
            String name = in.readUTF();
            char type = in.readChar();
            Object v = null;
            if (in.readBoolean()) {
                switch (type) {
                    case 'f': v = read(in); break;
                    case 'y': v = new byte[in.readInt()]; in.readFully((byte[]) v); break;
                    case '\u00ca':
                        String[] a = new String[in.readInt()];
                        for (int k = 0; k < a.length; k++) {
                            a[k] = in.readUTF();
                        }
                        v = a;
                        break;
                    default:
                        try {
                            v = parse(type, in.readUTF());
                        } catch (MQeException e) {
                            throw new IOException(e.getMessage());
                        }
                }
            }
            f.put(name, type, v);
        }
        return f;
    }
}
