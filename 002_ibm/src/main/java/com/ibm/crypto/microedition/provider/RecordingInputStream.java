package com.ibm.crypto.microedition.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RecordingInputStream wraps an inputstream and keeps a copy of all the data read from the stream
 * 
 */
class RecordingInputStream extends InputStream
{
  private InputStream s;

  private int read = 0;

  private ByteArrayOutputStream baos;

  public RecordingInputStream(boolean recordingOn, InputStream s)
  {
    if (recordingOn)
      baos = new ByteArrayOutputStream();
    this.s = s;
    this.read = 0;
  }

  public RecordingInputStream(InputStream s)
  {
    this(false, s);
  }

  public int read() throws IOException
  {
    int result = s.read();
    if (result < 0)
      return result;
    read++;
    if (baos != null)
      baos.write(result);
    return result;
  }

  public int read(byte b[]) throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    int result = s.read(b, off, len);
    if (result < 0)
      return result;
    read += result;
    if (baos != null)
      baos.write(b, off, result);
    return result;
  }

  public int write(byte b) throws IOException
  {
    if (baos != null)
      baos.write(b);
    return b;
  }

  /**
   * Reset the number of bytes read to zero
   * 
   */
  public void resetRead()
  {
    read = 0;
    if (baos != null)
      baos = new ByteArrayOutputStream();
  }

  public int getRead()
  {
    return read;
  }

  public int available() throws IOException
  {
    return s.available();
  }

  public void close() throws IOException
  {
    s.close();
  }

  public void mark(int readLimit)
  {
    s.mark(readLimit);
  }

  public boolean markSupported()
  {
    return s.markSupported();
  }

  public void reset() throws IOException
  {
    s.reset();
  }

  public long skip(long n) throws IOException
  {
    return s.skip(n);
  }

  /**
   * Retrieves the recorded bytes.
   * 
   * @return the recorded bytes or NULL if recording is disabled
   */
  public byte[] getBytes()
  {
    if (baos == null)
      return null;
    return baos.toByteArray();
  }

  /**
   * Tell the RecordingInputStream that you are done with it so that the reference can be removed
   * 
   */
  public void done()
  {
    s = null;
    baos = null;
  }

}
