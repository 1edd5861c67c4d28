package com.ibm.pvcws.wss.internal.auth.token;

import javax.xml.namespace.QName;

/**
 * &lt;p&gt;A WSS username token is a username with an optional password.&lt;p&gt;&lt;/p&gt;
 */

public class UsernameToken extends WSSToken {

	
	private String _username = null;
	private char[] _password = null;

   /** 
    * Constructor.  
    *
    * @param String id 
    * @param String username
    * @param char[] password
    * @param QName vtype
    */
   public UsernameToken(String id, String name, char[] pwd, QName vtype) {
	  // A null id becomes an empty string here; setId does not apply this substitution.
	  if (id == null) _id = "";
	  else _id = id;
	  _username = name;
	  // The array is stored as given, not copied, and getPassword returns the same array, so
	  // changes made through either reference are shared.
	  _password = pwd;
	  _vtype = vtype;
   }
   
   /**
    * Sets the username.
    * 
    * @param String name username
    */
   public void setUsername(String name){
      _username = name;
   }
   
   /**
    * Gets the username.
    * 
    * @return String username
    */
   public String getUsername(){
      return _username;
   }
   
   /**
    * Sets the password.
    * 
    * @param char[] pwd password
    */
   public void setPassword(char[] pwd){
      _password = pwd;
   }
   
   /**
    * Gets the password.
    * 
    * @return char[] password
    */
   public char[] getPassword(){
      return _password;
   }
   
   /**
    * Gets the UsernameToken as a String.  Does not write the password avoiding
    * the leakage of password into trace files or logs.
    * 
    * @return String of the name/password attributes
    */
   public String toString(){
      StringBuffer buf = new StringBuffer();
      buf.append("UsernameToken[tokenId=<").append(_id).append(">, ");
      QName tokenQName = (_elem == null) ? null : _elem.qName;
      buf.append("tokenElem=<").append(tokenQName).append(">, ");
      buf.append("username=<").append(_username).append(">, ");
      // A fixed mask is printed whether or not a password is set, so the output shows neither its
      // presence nor its length.
      buf.append("password=<****>]");   // Don't print the password in the trace file 
      return buf.toString();
   }

}
