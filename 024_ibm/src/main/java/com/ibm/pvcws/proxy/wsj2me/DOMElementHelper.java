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
			StringTokenizer tokenizer  = new StringTokenizer(processedString, "<");
			boolean isFirstNodePlainText = true;
			String resultantString = null;
			Text resultantTextNode;
			
			// StringTokenizer drops empty tokens, so leading or repeated '<' characters are lost
			// instead of escaped: "a<<b" gives "a&lt;b".
			while(tokenizer.hasMoreTokens())
			{
				if(!isFirstNodePlainText)
				{
					resultantString = resultantString + "&lt;";
					resultantString = resultantString + tokenizer.nextToken();
				}									
				
				if(isFirstNodePlainText)
				{
					resultantString = tokenizer.nextToken();
					isFirstNodePlainText = false;
				}								
			}
						
			// Text with no characters besides '<' yields no tokens, so the node is built with a
			// null string.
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
