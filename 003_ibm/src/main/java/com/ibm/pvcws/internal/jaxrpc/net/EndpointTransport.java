/*
 * Sends HTTP(S) requests to one endpoint address and returns each reply body as bytes. The TLS
 * socket factory, basic-authentication credentials and read timeout are only stored by the setters
 * and applied in open when each request's connection is made, so a change affects later requests
 * only. makeGetRequest and makeRequest both go through open and then reply, which chooses the
 * normal or the SOAP fault stream by status code.
 */
package com.ibm.pvcws.internal.jaxrpc.net;

import com.ibm.pvcws.internal.jaxrpc.encoding.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP(S) client of one endpoint: fetches a document (GET) or posts a SOAP message (POST).
 */
public class EndpointTransport {

    private URL _url;
    private SSLSocketFactory _ssf=null;
    private String _user=null;
    private String _passwd=null;
    private Integer _readTimeout=null;

    /**
     * Package-private: instances come from URL.getEndpointTransport.
     */
    EndpointTransport(URL url) {
        _url=url;
    }

    public void setSSLSocketFactory(SSLSocketFactory ssf) {
        _ssf=ssf;
    }

    /** Basic authentication; used when both are set. */
    public void setUserPasswd(String user, String passwd) {
        _user=user;
        _passwd=passwd;
    }

    /** @param timeout read timeout in milliseconds, null for none */
    public void setReadTimeout(Integer timeout) {
        _readTimeout=timeout;
    }

    /** @return the body of the document at the endpoint */
    public byte[] makeGetRequest() throws IOException {
        HttpURLConnection c=open("GET");
        return reply(c, false);
    }

    /**
     * Posts a SOAP message (text/xml, UTF-8).
     *
     * @return the reply body; a 500 reply (a SOAP fault) is returned too
     */
    public byte[] makeRequest(byte[] body) throws IOException {
        HttpURLConnection c=open("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        // The body length is known up front, so the request is streamed with a Content-Length
        // header instead of being buffered; this must come before getOutputStream.
        c.setFixedLengthStreamingMode(body.length);
        OutputStream out=c.getOutputStream();
        out.write(body);
        out.close();
        return reply(c, true);
    }

    private HttpURLConnection open(String method) throws IOException {
        // A new java.net.URL is built from the parsed parts; the path carries the query too.
        HttpURLConnection c=(HttpURLConnection) new java.net.URL(_url.getProtocol(), _url.getHost(),
            _url.getPort(), _url.getPath()).openConnection();
        if (_ssf!=null && c instanceof HttpsURLConnection)
            ((HttpsURLConnection) c).setSSLSocketFactory(_ssf);
        if (_readTimeout!=null)
            c.setReadTimeout(_readTimeout.intValue());
        c.setRequestMethod(method);
        if (_user!=null && _passwd!=null)
            c.setRequestProperty("Authorization", "Basic "
                +new String(Base64.encode((_user+":"+_passwd).getBytes("UTF-8")), "US-ASCII"));
        return c;
    }

    private static byte[] reply(HttpURLConnection c, boolean faultIsReply) throws IOException {
        int status=c.getResponseCode();
        InputStream in;
        // A 2xx reply is read from the normal stream. A 500 to a POST is read from the error
        // stream, since a SOAP fault arrives with that status; any other status, or a 500 with no
        // body, throws IOException naming the status, message and URL.
        if (status>=200 && status<300)
            in=c.getInputStream();
        else if (status==500 && faultIsReply && c.getErrorStream()!=null)
            in=c.getErrorStream();
        else {
            c.disconnect();
            throw new IOException(status+" "+c.getResponseMessage()+": "+c.getURL());
        }
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        byte[] buf=new byte[4096];
        // Reads until read returns -1 at end of stream; buf is never empty, so read does not
        // return 0.
        for (int n; (n=in.read(buf))>0; )
            b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }
}
