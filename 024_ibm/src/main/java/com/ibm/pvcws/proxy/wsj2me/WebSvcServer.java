/*
 * Serves registered service objects as SOAP endpoints over a small HTTP server. The constructor
 * registers itself with the WebSvcRegistry and opens a ServerSocket. Each ServerThread accepts one
 * connection and starts the next thread before handling it, so a new thread is waiting to accept
 * while the current request is served. A URL containing "?wsdl" is answered with the registry's
 * WSDL text, or with a 404 page. Any other request body is parsed as SOAP, a Body child picks an
 * InvocableOperation by method name, and the return value is encoded into a new SOAP reply.
 * getOperations builds those operations by mapping WSDL parts to Java parameter classes through
 * the static XSD type tables and reflection.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Body;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;
import com.ibm.pvcws.jaxrpc.util.HTTP;
import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.proxy.WsosgiMessages;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

public class WebSvcServer
{
  /**
   * Both tables are keyed by XSD type QName. objTypes gives wrapper classes for nillable parts, so
   * null can be passed; primTypes gives primitive classes for non-nillable parts. String is in
   * both because it has no primitive form.
   */
  static Hashtable objTypes = new Hashtable(10);
  static Hashtable primTypes = new Hashtable(10);

  static final byte[] header;
  static final byte[] defs;
  static final byte[] types;

  WebSvcRegistry webSvcReg;
  int port;
  Logger logger;
  ServerSocket ss;

  /**
   * These are filled lazily in the static block; the null checks mean each class name is resolved
   * at most once.
   */
  static Class booleanWrapperClass;
  static Class byteWrapperClass;
  static Class doubleWrapperClass;
  static Class floatWrapperClass;
  static Class integerWrapperClass;
  static Class longWrapperClass;
  static Class shortWrapperClass;
  static Class stringClass;

  static {
    objTypes.put(PrimitiveSerializer.xsdBoolean, (booleanWrapperClass==null ? booleanWrapperClass=classForName("java.lang.Boolean") : booleanWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdByte, (byteWrapperClass==null ? byteWrapperClass=classForName("java.lang.Byte") : byteWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdDouble, (doubleWrapperClass==null ? doubleWrapperClass=classForName("java.lang.Double") : doubleWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdFloat, (floatWrapperClass==null ? floatWrapperClass=classForName("java.lang.Float") : floatWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdInt, (integerWrapperClass==null ? integerWrapperClass=classForName("java.lang.Integer") : integerWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdLong, (longWrapperClass==null ? longWrapperClass=classForName("java.lang.Long") : longWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdShort, (shortWrapperClass==null ? shortWrapperClass=classForName("java.lang.Short") : shortWrapperClass));
    objTypes.put(PrimitiveSerializer.xsdString, (stringClass==null ? stringClass=classForName("java.lang.String") : stringClass));

    primTypes.put(PrimitiveSerializer.xsdBoolean, boolean.class);
    primTypes.put(PrimitiveSerializer.xsdByte, byte.class);
    primTypes.put(PrimitiveSerializer.xsdDouble, double.class);
    primTypes.put(PrimitiveSerializer.xsdFloat, float.class);
    primTypes.put(PrimitiveSerializer.xsdInt, int.class);
    primTypes.put(PrimitiveSerializer.xsdLong, long.class);
    primTypes.put(PrimitiveSerializer.xsdShort, short.class);
    primTypes.put(PrimitiveSerializer.xsdString, (stringClass==null ? stringClass=classForName("java.lang.String") : stringClass));

    // ops2WSDL writes these three byte arrays in this order: the XML declaration, the opening
    // definitions element with its namespace prefixes, and the types start tag.
    header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes();
    defs = "<wsdl:definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n".getBytes();
    types = "<wsdl:types>".getBytes();
  }

  /**
   * Returns null when qType is not one of the eight mapped XSD types; getOperations treats that
   * null as a user-defined class. For example, xsd:int gives Integer when nillable and int when
   * not.
   */
  static Class getPrimitiveClass(QPart qpart) {

    Class clazz = null;

    if(qpart.isNillable) {
      clazz = (Class) objTypes.get(qpart.qType);
    }
    else {
      clazz = (Class) primTypes.get(qpart.qType);
    }
    return clazz;
    }

  public static WSDLOperation[] class2ops(Class clazz)
  {
    Hashtable schemas = new Hashtable(10);

    return null;
  }

  public static void ops2WSDL(WSDLOperation[] ops, OutputStream os) throws IOException
  {
    os.write(header);
    os.write(defs);
    os.write(types);
  }

  public int getPort()
  {
    return port;
  }

  /**
   * The server registers itself with the registry before serve opens the port. An IOException from
   * binding the port propagates out of the constructor.
   */
  public WebSvcServer(int port, WebSvcRegistry webSvcReg, Logger logger) throws IOException
  {

    this.logger = logger;
    this.webSvcReg = webSvcReg;
    this.port = port;
    webSvcReg.setWebSvcServer(this);
    serve(port);
  }

  void serve(int port) throws IOException
  {
    ss = new ServerSocket(port);
    // ServerThread starts itself from its own constructor, so listening is active once serve
    // returns.
    new ServerThread(ss, logger);
  }

  /**
   * Closing the socket makes the waiting thread's accept throw an IOException. run logs it at
   * level 4 and returns without creating a successor, which ends the accept chain.
   */
  public void shutdown()
  {
    try {
      logger.log(3, WsosgiMessages.getString("WebSvcServer.Not_servicing_web_requests"));
      ss.close();
    }
    catch(IOException e) {
      logger.log(2, WsosgiMessages.getString("WebSvcServer.Problem_closing_socket"), e);
    }
  }

  /**
   * The returned array is parallel to ops. getMethod matches only public methods whose parameter
   * types are exactly the resolved classes, and throws NoSuchMethodException otherwise.
   */
  public static InvocableOperation[] getOperations(Object svc, WSDLOperation[] ops, MarshalFactory factory) throws ClassNotFoundException, SecurityException, NoSuchMethodException
  {
    StringBuffer rspName = new StringBuffer();
    Class clazz = svc.getClass();
    InvocableOperation[] iops = new InvocableOperation[ops.length];

    for(int i = 0; i < ops.length; i++) {
      Class[] ac = new Class[ops[i].in.length];
      for(int j = 0; j < ac.length; j++) {
        ac[j] = getPrimitiveClass(ops[i].in[j]);
        // if its not primitive, the class
        // is in this class loader
        if(ac[j] == null) {
          // A non-XSD type is loaded by the service object's own class loader, using the class
          // name that WSDLGleaner derives from the part's QName.
          ac[j] = clazz.getClassLoader().loadClass(WSDLGleaner.getFullClassName(ops[i].in[j].qType));
        }
        if(ops[i].in[j].isArray) {
          // A zero-length array is created only to obtain the array Class. For example,
          // non-nillable xsd:int with isArray becomes int[].
          Object tmparray = Array.newInstance(ac[j], 0);
          ac[j] = tmparray.getClass();
        }

      }
      Method meth = clazz.getMethod(ops[i].name, ac);
      SpecialElement inElement = new SpecialElement(ops[i].qname, ops[i].in);
      SpecialElement outElement = new SpecialElement(ops[i].qResponse, ops[i].out);
      iops[i] = new InvocableOperation(ops[i], meth, svc, factory, inElement, outElement);
    }
    return iops;
  }

  public String fixWSDL(InputStream wsdlIn, String url) throws IOException
  {

    WSDLGleaner wsdlGleaner = new WSDLGleaner();

    String wsdl = getStringFromInputStream(wsdlIn);

    String location = "location=\"";
    int start = wsdl.indexOf(location);
    if(start == -1) {
      throw new RuntimeException(WsosgiMessages.getString("WebSvcServer.No_location_in",
                                                          new String[]{ wsdl }));
    }
    start += location.length();
    int end = wsdl.indexOf('"', start);
    if(end == -1) {
      throw new RuntimeException(WsosgiMessages.getString("WebSvcServer.No_end_quote_for_location"));
    }
    return wsdl.substring(0, start)+url+wsdl.substring(end);
  }

  /**
   * Reads the whole stream as UTF-8, falling back to the platform default charset. The loop ends
   * when read returns -1. The stream is not closed here.
   */
  private static String getStringFromInputStream(InputStream wsdlIn)
    throws IOException
  {
    InputStreamReader isr;
    try {
      isr = new InputStreamReader(wsdlIn, "UTF-8");
    }
    catch(UnsupportedEncodingException e) {
      e.printStackTrace();
      isr = new InputStreamReader(wsdlIn);
    }
    StringBuffer sb = new StringBuffer();

    int read;
    char[] buffer = new char[4096];
    while((read = isr.read(buffer)) > 0) {
      sb.append(buffer, 0, read);
    }
    return sb.toString();
  }

  /**
   * Each instance handles exactly one connection; s holds that connection's socket.
   */
  public class ServerThread extends Thread
  {
    ServerSocket ss;
    Socket s;
    Logger logger;

    public ServerThread(ServerSocket ss, Logger logger)
    {
      this.ss = ss;
      this.logger = logger;
      start();
    }

    public void run()
    {
      try {
        s = ss.accept();
        // The successor is created right after accept succeeds and before processing, so slow
        // requests do not block new clients.
        new ServerThread(ss, logger);
        process();
      }
      catch(IOException e) {
        logger.log(4, WsosgiMessages.getString("WebSvcServer.Ignorable_exception"), e);
      }
      catch(ParserConfigurationException e) {
        logger.log(4, WsosgiMessages.getString("WebSvcServer.Ignorable_exception"), e);
      }
      catch(SAXException e) {
        logger.log(4, WsosgiMessages.getString("WebSvcServer.Ignorable_exception"), e);
      }
    }

    public void process() throws IOException, ParserConfigurationException, SAXException
    {

      try {
        String enc = "UTF-8";
        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();

        Vector httpRequestHeader = null;
        byte[] httpRequestBody = null;

        // The returned Vector holds header lines; its first element is the HTTP request line.
        httpRequestHeader = HTTP.getHdr(is);
        if(httpRequestHeader == null) {
          throw new JAXRPCException(WsosgiMessages.getString("WebSvcServer.no_HTTP_reply_hdr"));
        }

        // For "POST /svc HTTP/1.0", start becomes 5 and end becomes 9, so url is "/svc".
        String req = (String) httpRequestHeader.firstElement();
        int start = req.indexOf(' ');
        start++;
        int end = req.indexOf(' ', start);
        String url = req.substring(start, end);

        httpRequestBody = HTTP.getBody(is, httpRequestHeader);
        if(httpRequestBody == null) {
          throw new JAXRPCException(WsosgiMessages.getString("WebSvcServer.no_HTTP_reply_body"));
        }

        String httpReplyHeader;

        // The registry is looked up by the path before "?wsdl": "/svc?wsdl" looks up "/svc". This
        // reply has no Content-Length, so the client sees its end when the finally block closes
        // the socket.
        int wsdlRequest = url.indexOf("?wsdl");
        if(wsdlRequest != -1) {
          httpReplyHeader = "HTTP/1.0 200 OK\r\nServer: WSTK/0.0 BT\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Language: en-US\r\n\r\n";
          System.out.println(WsosgiMessages.getString("WebSvcServer.Looking_up",
                                                      new String[]{ url.substring(0, wsdlRequest)}));
          String httpResponse = webSvcReg.getWSDL(url.substring(0, wsdlRequest));
          // A null result means nothing is registered at that path.
          if(httpResponse == null) {
            // then service not found
            httpReplyHeader = "HTTP/1.0 404 OK\r\nServer: WSTK/0.0 BT\r\nContent-Type: text/html; charset=utf-8\r\nContent-Language: en-US\r\n\r\n";
            httpResponse = WsosgiMessages.getString("WebSvcServer.html_There_is_no_such_service");
          }

          HTTP.send(os, httpReplyHeader.getBytes(), httpResponse.getBytes("utf-8"));
          return;
        }

        // The body is always parsed as UTF-8, whatever charset the request header declares.
        Message requestSOAPMessage = com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler.parse(httpRequestBody, enc);
        InvocableOperation[] iops = webSvcReg.getOperations(url);

        Envelope envelope = requestSOAPMessage.getEnvelope();
        Body body = envelope.getBody();
        // first look for non-Text elems
        Elem opWrapper = null;
        // Empty text children, such as whitespace between tags, are skipped, so the loop stops at
        // the first element that is the operation wrapper.
        for(int i = 0; i < body.getNbrChildren(); i++) {
          opWrapper = body.getChild(i);
          if(!opWrapper.isEmptyTextElem()) {
            break;
          }
        }
        InvocableOperation iop = null;
        // The method's simple name is compared with the wrapper element's local name, and the
        // first match in iops is used.
        for(int i = 0; i < iops.length; i++) {
          if(iops[i].meth.getName().equals(opWrapper.getQName().getLocalPart())) {
            iop = iops[i];
            break;
          }
        }

        Message replySOAPMessage = invokeOperation(iop, body);

        String replyHttpBody = replySOAPMessage.getEnvelope().toXMLString(false);
        byte[] replyBytes = replyHttpBody.getBytes("utf-8");
        // Content-Length is the UTF-8 byte count, not the character count.
        httpReplyHeader = new StringBuffer("HTTP/1.0 200 OK\r\nServer: WSTK/0.0 BT\r\nContent-Type: text/xml; charset=utf-8\r\n" + "Content-Language: en-US\r\nContent-Length: ").append(replyBytes.length).append("\r\n\r\n").toString();

        System.out.println(replyHttpBody);

        HTTP.send(os, httpReplyHeader.getBytes(), replyBytes);
      }
      catch(JAXRPCException ex) {
        logger.log(2, WsosgiMessages.getString("WebSvcServer.Error_processing_request"), ex);
      }
      catch(IllegalArgumentException ex) {
        logger.log(2, WsosgiMessages.getString("WebSvcServer.Error_processing_request"), ex);
      }
      catch(IOException ex) {
        logger.log(2, WsosgiMessages.getString("WebSvcServer.Error_processing_request"), ex);
      }
      catch(IllegalAccessException ex) {
        logger.log(2, WsosgiMessages.getString("WebSvcServer.Error_processing_request"), ex);
      }
      catch(InvocationTargetException ex) {
        logger.log(2, WsosgiMessages.getString("WebSvcServer.Error_processing_request"), ex);
      }
      finally {
        s.close();
      }
    }

    /**
     * MarshalOperation decodes the Body's contents into the argument array, and the method is
     * invoked reflectively on the service object. The result goes into a new Message, Envelope and
     * Body tree. A void method yields null from invoke, which is still wrapped as a one-element
     * array.
     */
    private Message invokeOperation(InvocableOperation op, Elem elemArgs) throws JAXRPCException, IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
      QName opQName = op.wop.qname;
      SpecialElement inElement = op.input;
      SpecialElement outElement = op.output;
      MarshalOperation mop = new MarshalOperation(opQName, inElement, outElement, op.factory);
      Object[] args = (Object[]) mop.decodeElement(inElement, elemArgs);
      Object result = op.meth.invoke(op.svc, args);

      Message message = new Message();
      // The Envelope is linked under the Message and the Body under the Envelope before
      // encodeElement writes into the Body.
      Envelope envelope = new Envelope(message, null);
      message.addChild(envelope);
      Body body = new Body(envelope, null);
      envelope.addChild(body);
      mop.encodeElement(outElement, new Object[]{ result }, body);
      return message;
    }
  }

  /**
   * The checked ClassNotFoundException becomes a NoClassDefFoundError, so the static initializer
   * can call this without a try block.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException notFound) {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }
}
