/*
 * Parses an http or https address into protocol, host, port and path, rejecting other forms with
 * MalformedURLException. The fields are set only by the constructor, and getEndpointTransport
 * hands this address to a new EndpointTransport that sends the requests.
 */
package com.ibm.pvcws.internal.jaxrpc.net;

import java.net.MalformedURLException;

/**
 * An http or https endpoint address: host, port (80 or 443 by default) and path.
 */
public class URL {

    private String _protocol;
    private String _host;
    private int _port;
    private String _path;

    /**
     * @throws MalformedURLException when the address is not http(s)://host[:port][/path]
     */
    public URL(String url) throws MalformedURLException {
        if (url==null)
            throw new MalformedURLException();
        int i=url.indexOf("://");
        if (i<0)
            throw new MalformedURLException(url);
        _protocol=url.substring(0, i).toLowerCase();
        if (!_protocol.equals("http") && !_protocol.equals("https"))
            throw new MalformedURLException(url);
        String rest=url.substring(i+3);
        int slash=rest.indexOf('/');
        String hostPort=(slash<0) ? rest : rest.substring(0, slash);
        _path=(slash<0) ? "/" : rest.substring(slash);
        int colon=hostPort.lastIndexOf(':');
        // The ']' test keeps an IPv6 literal's colons from being read as a port: "[::1]:8080"
        // gives port 8080, while "[::1]" gets the default port and the host keeps its brackets.
        if (colon>=0 && hostPort.indexOf(']')<colon) {
            try {
                _port=Integer.parseInt(hostPort.substring(colon+1));
            } catch (NumberFormatException e) {
                throw new MalformedURLException(url);
            }
            _host=hostPort.substring(0, colon);
        } else {
            // With no port given, https gets 443 and http gets 80.
            _port=isSecure() ? 443 : 80;
            _host=hostPort;
        }
        if (_host.length()==0)
            throw new MalformedURLException(url);
    }

    public String getProtocol() {
        return _protocol;
    }

    public boolean isSecure() {
        return _protocol.equals("https");
    }

    public String getHost() {
        return _host;
    }

    public int getPort() {
        return _port;
    }

    /** @return the path with its query, "/" at least */
    public String getPath() {
        return _path;
    }

    public EndpointTransport getEndpointTransport() {
        return new EndpointTransport(this);
    }

    public String toString() {
        return _protocol+"://"+_host+":"+_port+_path;
    }
}
