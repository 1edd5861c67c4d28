/*
 * Writes a ZIP archive straight to the given stream, with every entry stored uncompressed and
 * without a date. Each store call writes a local header, the name and the raw bytes, and records
 * the entry's CRC, size and start offset. finish then writes one central directory record per
 * entry and the closing end record, so all store calls must come before a single finish.
 */
package com.ibm.pvcws.internal.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.CRC32;

public class StoringZipOutput {
	/**
	 * Bytes written so far by store calls; this is each new entry's offset, and in finish it marks
	 * where the central directory starts.
	 */
	private int offset = 0;
	private Vector entries = new Vector();
	private OutputStream os = null;
	
	static class Entry {
		byte[] name;
		int size;
		int offset;
		long crc;
	}
	
	public StoringZipOutput(OutputStream os) {
		this.os = os;
	}
	
	/**
	 * Multi-byte values are written least significant byte first, as the ZIP format requires.
	 */
	private void writeInt(int v) throws IOException {
		os.write(v & 0xff);
		v = v >> 8;
		os.write(v & 0xff);
		v = v >> 8;
		os.write(v & 0xff);
		v = v >> 8;
		os.write(v & 0xff);
	}
	
	private void writeShort(int v) throws IOException {
		os.write(v & 0xff);
		v = v >> 8;
		os.write(v & 0xff);
	}
	
	public void store(String name, byte[] data) throws IOException {
		store(name, data, 0, data.length);
	}
	
	public void store(String name, byte[] data, int off, int len) throws IOException {
		Entry en = new Entry();
		en.name = name.getBytes();
		en.size = len;
		en.offset = this.offset;

		CRC32 crc32 = new CRC32();
		crc32.update(data, off, len);
		en.crc = crc32.getValue();
		
		this.entries.add(en);
		
		writeInt(0x04034b50);		// Magic number
		writeShort(10);				// 1.0 version to extract
		writeShort(0);				// Flags
		writeShort(0);				// STORE, no compression
		writeShort(0);				// No date
		writeShort(0);
		
		writeInt((int)en.crc);
		writeInt(len);
		writeInt(len);
		writeShort(en.name.length);
		writeShort(0);	// No extra
		
		os.write(en.name);
		os.write(data, off, len);
		
		// The local header takes 30 bytes, so a 5-byte name with 10 bytes of data moves offset
		// forward by 45.
		offset += 30 + en.name.length + len;
	}
	
	public void finish() throws IOException {
		int size = this.entries.size();
		
		int start = 0;
		
		for (int i = 0; i < size; i++) {
			Entry en = (Entry)this.entries.elementAt(i);

			writeInt(0x02014B50);	// Magic
			writeShort(10);			// Version made by
			writeShort(10);			// Version to extract
			writeShort(0);			// Flags
			writeShort(0);			// STORE
			writeShort(0);			// No date
			writeShort(0);
		
			writeInt((int)en.crc);
			writeInt(en.size);
			writeInt(en.size);
			writeShort(en.name.length);
			
			writeShort(0);
			writeShort(0);
			writeShort(0);
			
			writeShort(0);
			writeInt(0);
			writeInt(en.offset);

			os.write(en.name);
			
			// Each central record takes 46 bytes plus its name; the sum is the directory size
			// written in the end record.
			start += 46 + en.name.length;
		}
		
		writeInt(0x06054B50);
		writeShort(0);			// Disk number
		writeShort(0);			// Same disk
		writeShort(size);		// Number of entries
		writeShort(size);		// "            "
		writeInt(start);		// Number of bytes
		writeInt(offset);		// Size of data block
		
		// This must match the 12 comment bytes written below.
		writeShort(12);			// Archive comment length
		
		os.write("Zed ".getBytes());
		os.write("was ".getBytes());
		os.write("here".getBytes());
		os.flush();
	}
}
