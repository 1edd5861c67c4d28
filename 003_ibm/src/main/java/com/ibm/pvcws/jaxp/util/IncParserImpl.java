package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Context-sensitive XML parser, parses "partial" incomplete XML documents.
 * It uses namespace definitions known in the environment (e.g. outer SOAP envelope)
 * to parse the fragment correctly.
 * <p>
 * This implementation simple uses the standard SAX parser and provides artificial
 * enclosing XML content in order to get the parser to try parsing this content.
 */

public class IncParserImpl extends MessageContentHandler implements IncrementalParser {

    /**
     * One parser is shared by every instance and thread. SAXParser is not thread-safe, so parse
     * calls must not run at the same time. If creating it failed, parser stays null and parse
     * throws.
     */
    private static SAXParserFactory parserFactory=null;
    private static SAXParser parser=null;

    static {
        // allocate parser and parser factory
        try {
            parserFactory=SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser=parserFactory.newSAXParser();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor.
     */
    public IncParserImpl() {

        super();
        // Creates an empty root element for the handler, and the parsed fragment's content builds
        // up under it.
        setElem(new Elem(null,null));
    }
    
    /** Collect all namespace mapping in from this element on to the root element. */
    private static String[][] getNSDecls(Elem node) {
        Vector nsList=new Vector();

        for ( ; node != null; node = node.getParent() ) {
            Enumeration ns=node.getNSDecls();
            if (ns!=null) {
                while (ns.hasMoreElements()) {
                    NSDecl nsd=(NSDecl)ns.nextElement();
                    nsList.addElement(nsd);
                }
            }
        }

        if (nsList.size()==0)
            return null;
        String[][] pairs=new String[nsList.size()][2];

        for (int i=0; i<nsList.size(); ++i) {

            NSDecl decl=(NSDecl)nsList.elementAt(i);
            pairs[i][0]=decl.getPrefix();
            pairs[i][1]=decl.getURL();
        }
        return pairs;
            
    }

    /**
     * Parse a content of a XML fragment in the context (namespace environment) of containingNode.
     * If there are any well-formedness issues a <code>SAXException</code> is generated. If the content
     * is well-formed the <code>Elem</code> of this handler is returned.
     */
    public Elem parse(byte[] content, String encoding, Elem containingContext) throws SAXException {

        // An empty encoding is rejected because getBytes and the InputSource both need a real
        // charset name.
        if (content==null || encoding==null || encoding.length()==0 || containingContext==null) {
            throw new SAXException(WSMsg.getString("IncParserImpl.illegal_argument"));
        }

        // find bounding namespace definitions from enclosing element context
        String[][] nsDecls=getNSDecls(containingContext);

        // Make up an arbitrary XML name for the root element
        String rootElemName="incParseNS:incParseDoc";
        StringBuffer startTag=new StringBuffer("<"+rootElemName);
    
        // add namespace definition -- needed always to generate valid XML!
        startTag.append(" xmlns:incParseNS=\"http:\\\\ns.example\\IncParse\"");

        if (nsDecls!=null) {

            // generate all namespace definition of this element
            for (int i=0; i<nsDecls.length; ++i) {
            
            // Redeclaring a prefix on one element is a well-formedness error. Because getNSDecls
            // can list the same prefix once per ancestor level, only the first (innermost)
            // mapping of a prefix is added.
            String pfx=nsDecls[i][0];
            boolean seen=false;
            for (int j=0; j<i && !seen; ++j)
                seen=pfx.equals(nsDecls[j][0]);

            // Add namespace definition to element tag -- except for
            // xml namespace, because it does not allow mapping changes.
            // In addition it always applies, so we can safely drop it here. 
            if (seen || pfx.equals("xml"))
                continue;
            else if (pfx.equals(""))
                // default namespace 
                startTag.append(" xmlns=\""+nsDecls[i][1]+"\"");
            else
                // add prefix for all other definitions
                startTag.append(" xmlns:"+pfx+"=\""+nsDecls[i][1]+"\"");
            }
        }

        // close start tag
        startTag.append(">");

        // Build XML fragment, consisting of a start tag, containing all
        // required namespace declarations, the fragment and an end tag (which is
        // identical to the start tag without namespaces.
        // Transform the XML fragment into a byte stream by using the
        // character set encoding provided by the caller.
        byte[] startBytes=null, endBytes=null;
        try {
            // Both tags must use the caller's encoding, because they are joined to content byte
            // for byte.
            startBytes=(startTag.toString()).getBytes(encoding);
            endBytes=(new String("</"+rootElemName+">")).getBytes(encoding);
        }
        catch(UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }

        // build the byte array from prefix, content and suffix
        byte[] buf=new byte[startBytes.length+endBytes.length+content.length];
        System.arraycopy(startBytes, 0, buf, 0, startBytes.length);
        System.arraycopy(content, 0, buf, startBytes.length, content.length);
        System.arraycopy(endBytes, 0, buf, startBytes.length+content.length, endBytes.length);

        // Create input source for parser
        ByteArrayInputStream baStream=new ByteArrayInputStream(buf);
        InputSource inputSrc=new InputSource(baStream);
        // The encoding is set explicitly because the wrapper has no XML declaration that the
        // parser could read it from.
        inputSrc.setEncoding(encoding);

        if (parser==null) {
            throw new SAXException(WSMsg.getString("IncParserImpl.no_parser"));
        }
        try {
            synchronized(parser) {
                parser.parse(inputSrc, this);
            }
        }
        catch(IOException ioe) {
            throw new SAXException(WSMsg.getString("IncParserImpl.IO_exception",
                new String[] {ioe.getMessage()}));
        }
        // successfully parsed the buffer
        return getElem();
    }

    
}
