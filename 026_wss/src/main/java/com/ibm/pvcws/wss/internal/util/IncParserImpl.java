/*
 * Parses a fragment of XML bytes that has no enclosing element, as if it sat inside an existing
 * element tree. The namespace declarations in scope at a given element are gathered by walking up
 * its ancestors. They are written onto a synthetic wrapper start tag, and the fragment is placed
 * between that tag and its end tag in the same encoding. One shared namespace-aware SAX parser
 * then feeds the bytes to this handler, and the tree built under the handler's root element is
 * returned.
 */
package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.trace.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IncParserImpl extends MessageContentHandler
                           implements IncrementalParser {

    
    /**
     * Created once for the class; if creation fails, the stack trace is printed, parser stays null
     * and every parse call throws.
     */
    private static SAXParserFactory parserFactory = null;
    private static SAXParser parser = null;
    static {
        try {
            parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newSAXParser();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
            

    /**
     * Parsed content is collected under this empty root, which parse returns through getElem.
     */
    public IncParserImpl() {        
        super();
        Elem root = new Elem(null, null);
        setElem(root);             //set an empty root element
    } 
    
    /**
     * Returns prefix/URL pairs declared on elem or any ancestor, or an empty array when there are
     * none; pair order follows the hashtable and is unspecified.
     */
    private static String[][] getNSDecls(Elem elem) {
        Hashtable nsTable = new Hashtable();

        while(elem!=null) {
            Enumeration nsDecls = elem.getNSDecls();

            if(nsDecls != null) {
                while(nsDecls.hasMoreElements()) {
                    NSDecl namespace = (NSDecl)nsDecls.nextElement();
                    // The walk goes from the element outward, so the first declaration of a prefix
                    // is the innermost one and it shadows outer ones.
                    if(!nsTable.containsKey(namespace.getPrefix()))
                        nsTable.put(namespace.getPrefix(), namespace);
                }
            }
            elem = elem.getParent();
        }

        if(nsTable.size()==0) {
            return new String[0][0];
        } else {
            String[][] ns = new String[nsTable.size()][2];
            int i=0;
            Enumeration e = nsTable.keys();                
            while(e.hasMoreElements()) {
                NSDecl namespace = (NSDecl)nsTable.get(e.nextElement());
                ns[i][0] = namespace.getPrefix();
                ns[i++][1] = namespace.getURL();
            }
            return ns;
        }

    }
    
    /*
      data: array of bytes (without the outer element) which has to be parsed
      encoding: the encoding of the bytes
      root: element whose in-scope namespace declarations are needed to parse data
      
      Algorithm:
      -----------
      get the NS declarations in scope of root (root itself is not modified)
      enclose the data with a wrapper element carrying these NS declarations
      and parse the result with this handler.*/
    
    public Elem parse(byte[] data, String encoding, Elem root)  
        throws SAXException {
        
        // A null or empty encoding is rejected because it is needed both to encode the wrapper
        // tags and to decode the input.
        if(data==null || encoding==null || encoding.length()==0 || root==null) 
            throw new SAXException(Messages.getString("IncParserImpl.illegal_argument"));
        
        //1. read in the NS declarations of the parameter root        
        String[][] ns =  getNSDecls(root);

        StringBuffer buf = new StringBuffer("<incParseNS:incParseDoc xmlns:incParseNS=\"http:\\\\www.incparse.example\\IncParse\"");

        if(ns!=null) {
            for(int i=0; i<ns.length; i++) {
                String prefix = ns[i][0];
                
                // The xml prefix is reserved and already bound by the parser, so it is not
                // redeclared on the wrapper.
                if(prefix.equals("xml"))
                    continue;
                
                if(prefix.equals("")) { //if default NS 'xmlns=""'
                    buf.append(" xmlns=\"" + ns[i][1] + "\"");
                }              
                else
                    buf.append(" xmlns:" + prefix + "=\"" + ns[i][1] + "\"");
                
            }
        }
        buf.append(">");

        byte[] incParseStartTag = (byte[])null;
        byte[] incParseEndTag   = (byte[])null;
        try {
            // The wrapper tags must be encoded with the fragment's own encoding so the joined
            // bytes decode consistently; an unsupported encoding yields null instead of an
            // exception.
            incParseStartTag = buf.toString().getBytes(encoding);
            incParseEndTag   = "</incParseNS:incParseDoc>".getBytes(encoding);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
      
        // Example: a 90-byte start tag, 40 bytes of data and a 26-byte end tag give 156 bytes,
        // with the data at offset 90 and the end tag at offset 130.
        byte[] enclosedData = new byte[(incParseStartTag.length + incParseEndTag.length + data.length)];
        System.arraycopy(incParseStartTag, 0, enclosedData, 0, incParseStartTag.length);
        System.arraycopy(data            , 0, enclosedData, incParseStartTag.length, data.length);
        System.arraycopy(incParseEndTag  , 0, enclosedData, incParseStartTag.length + data.length, incParseEndTag.length);
        
        ByteArrayInputStream bais = new ByteArrayInputStream(enclosedData);
        InputSource inSource = new InputSource(bais);
        inSource.setEncoding(encoding);

        if(parser==null)
            throw new SAXException(Messages.getString("IncParserImpl.no_parser"));
        
        try {
            // The parser is static and shared by all instances, so calls on it are serialized.
            synchronized(parser) {
                parser.parse(inSource, this);
            }
        } catch (IOException e) {
            throw new SAXException(Messages.getString("IncParserImpl.IO_exception", new String[] {e.getMessage()}));
        }

        return getElem();
        
    }
            
}
