package com.ibm.pvcws.wss.internal.auth.token;

import javax.xml.namespace.QName;

/**
 * &lt;p&gt;A WSS token holding an LTPA token binary.&lt;p&gt;&lt;/p&gt;
 */

public class LTPAToken extends WSSToken {

	
	private String _binary = null;

   /** 
    * Constructor.  
    *
    * @param String id
    * @param String ltpt
    * @param QName vtype
    */
   public LTPAToken(String id, String ltpt, QName vtype) {
	  // A null id is stored as an empty string, so a freshly built token never reports a null id;
	  // setId can still store null.
	  if (id == null) _id = "";
	  else _id = id;
      _binary = ltpt;
	  _vtype = vtype;
   }
   
   /**
    * Sets the LTPA token.
    * 
    * @param String ltpt LTPA token
    */
   public void setBinary(String ltpt){
      _binary = ltpt;
   }
   
   /**
    * Gets the LTPA token.
    * 
    * @return String LTPA token
    */
   public String getBinary(){
      return _binary;
   }

   /**
    * Gets a description of the LTPA token as a String, without the token binary.
    * 
    * @return String LTPA token
    */
   public String toString(){
	  StringBuffer buf = new StringBuffer();
      buf.append("LTPAToken[tokenId=<").append(_id).append(">, ");
      QName tokenQName = (_elem == null) ? null : _elem.qName;
      buf.append("tokenElem=<").append(tokenQName).append(">, ");
      // Only whether the binary is present is printed, never its content, so the token stays out
      // of trace output.
      buf.append("binary=<").append(_binary == null ? "null" : "***").append(">]");
      return buf.toString();
   }

}
