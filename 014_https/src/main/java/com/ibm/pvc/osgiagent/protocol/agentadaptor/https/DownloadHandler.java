package com.ibm.pvc.osgiagent.protocol.agentadaptor.https;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads a URL to a local file and resumes a partial file with an HTTP Range request.
 * xferByteCount counts the bytes already on disk plus the bytes written in this call. It is reset
 * to 0 only after a full download.
 */
public class DownloadHandler extends com.ibm.pvc.osgiagent.protocol.agentadaptor.DownloadHandler {

	/**
	 * Downloads the content from a URL and saves it to a local file.
	 * 
	 * @param urlText a URL to the content to download
	 * @param filePath a fully qualified path where the file is located
	 * @param ipTimeout timeout in seconds
	 * 
	 * @exception Exception if an error occurred downloading or saving the 
	 *  content
	 * @exception InterruptedIOException if download was cancelled
	 */
	public void download(String urlText, String filePath, int ipTimeout) throws Exception, InterruptedIOException {
		URL url = null;

		byte[] buf = new byte[4096];
		int bytes_read = 0;
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection con = null;

		try {

			// HTTPS protocol is recommended to be used for the 'location' property.
			// If the user enters an 'http' protocol, attempt to use the 
			// HTTPR protocol.

			try {
				if (urlText.startsWith("http:")) {
					urlText = "httpr:" + urlText.substring(5);
					url = new URL(urlText);
				} else if (urlText.startsWith("https")) {
					log.log(log.DEBUG, "HTTPS protocol was used.");
					url = new URL(urlText);
				}
			} catch (MalformedURLException exVal) {
				// No HTTPR handler available: fall back to plain HTTP.
				log.log(log.DEBUG, "The HTTPR protocol was not used.");
				urlText = "http:" + urlText.substring(6);
				url = new URL(urlText);
			}

			log.log(log.DEBUG, "Open connection to: " + url);
			con = (HttpURLConnection) url.openConnection();
			// Call upon the SSLEnabler to configure the URLConnection
			if (con instanceof HttpsURLConnection)
				SSLEnablerActivator.configureHttpsUrlConnection((HttpsURLConnection) con);


			// The timeout is given in seconds but set in milliseconds. For example, 30 becomes
			// 30000.
			int timeout = ipTimeout * 1000;
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);

			// Reading the length opens the connection. -1 means the server gave no length; it is
			// retried once after 500 ms, then the download fails.
			int length = con.getContentLength();

			log.log(log.DEBUG, "Getting remote length: " + length);
			if (length == -1) {
				log.log(log.DEBUG, "File is not available: " + url + ", retrying...");
				Thread.sleep(500);
				length = con.getContentLength();
				if (length == -1) {
					log.log(log.DEBUG, "File is not available: " + url);
					throw new Exception("Length is not available");
				}
			}

			File file = new File(filePath);
			if (file.exists()) {
				long len = file.length();
				xferByteCount = len;
				// When the local file already has the remote size, nothing is fetched. This return
				// skips the reset at the end, so xferByteCount keeps the file length.
				if (len == length) {
					log.log(log.DEBUG, "file exists - nothing to do");
					return;
				}
				log.log(log.DEBUG, "Setting range: " + len);
				// Range must be set before connecting, and the first connection is already open,
				// so a fresh connection is made for the resume request.
				con.disconnect();
				con = (HttpURLConnection) url.openConnection();
				// Call upon the SSLEnabler to configure the URLConnection
				if (con instanceof HttpsURLConnection)
					SSLEnablerActivator.configureHttpsUrlConnection((HttpsURLConnection) con);
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				// Caches are turned off so the ranged request reaches the server.
				con.setDefaultUseCaches(false);
				con.setUseCaches(false);
				con.setRequestProperty("Range", "bytes=" + len + "-");
			} // end-if

			try {
			in = con.getInputStream();
			} catch (IOException ex) {
				log.log(log.DEBUG, "IOException: " + ex + " retrying getInputStream()...");
				Thread.sleep(500);
				in = con.getInputStream();
			}


			// Appending happens only on a 206 answer. Any other answer carries the whole body, so
			// the file is rewritten from the start and the counter restarts at 0.
			boolean append = file.exists() && con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
			if (file.exists() && !append)
				xferByteCount = 0;
			try {
				out = new FileOutputStream(file.getAbsolutePath(), append);
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}

			int bytes_total = 0;
			int retry = 0;
			int responseCode = 0;

			log.log(log.DEBUG, "Downloading...");

			while (bytes_read != -1) {
				log.log(log.DEBUG,"Reading...");
				try {
					bytes_read = in.read(buf);
				} catch (InterruptedIOException ex) {
					// Timeout during read.
					log.log(log.DEBUG, "Timeout during read - retrying");
					// A read timeout is retried once. A second timeout propagates unchanged
					// through the catch for InterruptedIOException.
					bytes_read = in.read(buf);
				}
				bytes_total += bytes_read;

				responseCode = con.getResponseCode();
				// A response code outside the 2xx range is only logged.
				if ( (responseCode < 200) || (responseCode >= 300)) {
					log.log(log.DEBUG, "Response code error");
				}
				log.log(log.DEBUG, "Read: " + bytes_read + " Response: " + responseCode);

				// A single zero-length read ends the download with an IOException, reported as
				// ERROR_IP_ERROR.
				if (bytes_read == 0) {// Nothing was read.
					retry++;
					if (retry > 0) {
						throw new IOException("Retries: " + retry);
					} // end-if
				} // end-if

				if (bytes_read > 0)
				try {
					out.write(buf,0,bytes_read);
					xferByteCount += bytes_read;
				} catch (Exception e) {
					throw new Exception(e.getMessage());
				} // end-try
			}
			log.log(log.DEBUG, "Downloading done");

		} catch (InterruptedIOException ex) {
			// This catch must stay before the IOException catch so cancellation reaches the caller
			// unwrapped. SocketException and FileNotFoundException are also IOExceptions and
			// likewise need their own catches first.
			throw ex;

		} catch (SocketException sex) {
			throw new Exception("ERROR_IP_ERROR: " + urlText + ": " + sex);
		} catch (FileNotFoundException e) {
			throw new Exception("ERROR_DOWNLOAD_FAILED: " + urlText + ":" + e);
		} catch (IOException e) {
			throw new Exception("ERROR_IP_ERROR: " + urlText + ": " + e);
		} catch (Exception e) {
			throw new Exception("ERROR_DOWNLOAD_FAILED: " + urlText + ":" + e);
		} finally {
			log.log(log.DEBUG, "Finally clause...");
			// Cleanup runs on success, on the early return and on every failure. Close errors are
			// ignored so the original exception is kept.
			if (con != null)
				con.disconnect();
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					// no action necessary
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					// no action necessary
				}
			}
		}
		xferByteCount = 0;
	} // end-method
	
}
