package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Text;

import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

public class DOMElementHelper {
	
	/**
	 * Escapes every '<' in text nodes as "&lt;" and recurses through element children, rebuilding
	 * each child in place.
	 */
	public  Elem processNode(Elem e) throws SAXException
	{
		if(e instanceof Text)
		{
			String processedString = e.toXMLString(false);
			StringTokenizer tokenizer  = new StringTokenizer(processedString, "<", true);
			boolean isFirstNodePlainText = true;
			String resultantString = "";
			Text resultantTextNode;
			
			// The '<' delimiters are returned as tokens, so each one is escaped in place.
			while(tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				if(token.equals("<"))
				{
					resultantString = resultantString + "&lt;";
				}
				else
				{
					resultantString = resultantString + token;
				}
				isFirstNodePlainText = false;
			}
						
			resultantTextNode = new Text(resultantString,null);
 
			return resultantTextNode;

		}
		
		else if(e instanceof Elem)
		{			
			Enumeration children = e.getChildren();
			
			if (children != null){
				Elem child = null;
				Elem returnedChild = null;
				
				while ( children.hasMoreElements() )
				{
					child = (Elem)children.nextElement();
					// Each child is removed and the processed result is added back, which changes
					// the child list while the enumeration is still walking it.
					e.delChild(child);
					returnedChild = processNode(child);
					e.addChild(returnedChild,true);
				}
				return e;
			}
			
			else
				return e;
		}
		
		else
			return e;
	}


	
}
