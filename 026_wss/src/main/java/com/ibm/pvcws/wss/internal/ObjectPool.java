package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;

import java.util.Vector;

/**
 * Object Pool that holds Tokens, Requests, and Results so that
 * they can be shared with other parties.
 */
public class ObjectPool {

	/**
	 * These zero-length arrays are shared by every call and every pool. Callers cannot tell an
	 * empty result apart by its identity.
	 */
	private static final Request[] emptyRequests = new Request[0];
	private static final Result[]  emptyResults  = new Result[0];
	private static final Token[]   emptyTokens   = new Token[0];
	
	/**
	 * One Vector holds Requests, Results and Tokens together in insertion order. Each typed getter
	 * filters by instanceof, so a single reset clears all three kinds.
	 */
	private final Vector _pool;
	
	private ObjectPool() {
		_pool = new Vector();
	}
	
	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}
	
	/**
	 * Creates a new ObjectPool.
	 * @return a new ObjectPool
	 */
	public static ObjectPool getInstance() {
		// Every call builds a new, empty pool. Nothing is shared between the instances returned.
		return new ObjectPool();
	}
	
	/**
	 * Resets this object.
	 */
	public void reset() {
		_pool.removeAllElements();
	}
	
	//-------------------------------
	// Request
	//-------------------------------
	
	/**
	 * Returns the Request entries in the object pool.
	 * @return the Request entries, or an empty array if there is none.
	 */
	public Request[] getRequests() {
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size == 0) return emptyRequests;
		
		// The first pass only counts matches, so the second pass can fill an array of exactly that
		// size.
		int count = 0;
		for (int i = 0; i < size; i++) {
			if (vec.elementAt(i) instanceof Request) count++;
		}
		if (count == 0) return emptyRequests;
		
		Request[] reqArray = new Request[count];
		int index = 0;
		for (int i = 0; i < size; i++) {
			Object obj = vec.elementAt(i);
			if (obj instanceof Request) reqArray[index++] = (Request)obj;
		}
		return reqArray;
		
	}
	
	
	/**
	 * Removes the Request from the object pool.
	 * @param request the Request
	 */
	public void removeRequest(Request request) {
		// removeElement drops only the first element equal to the argument. An object added twice
		// stays in the pool once.
		_pool.removeElement(request);
	}
	

	/**
	 * Removes Request array from the object pool.
	 * @param request the Request array
	 */
	public void removeRequest(Request[] request) {
		// A null array throws NullPointerException. Each element is removed separately, first
		// occurrence only.
		for (int i = 0; i < request.length; i++) {
			this.removeRequest(request[i]);
		}
	}
	
	
	/**
	 * Removes all Request 
	 */
	public void removeAllRequests() {
		Vector vec  = _pool;
		// Walking from the end keeps the indices not yet visited valid while elements are removed.
		// Every occurrence of a Request is removed this way.
		for (int i = vec.size() -1; i >=0; i--) {
			Object obj = vec.elementAt(i);
			if ( obj instanceof Request) _pool.removeElement(obj);
		}
	}
	
	
	/**
	 * Adds a Request for sharing with other parties.
	 * @param request the Request
	 */
	public void add(Request request) {
		_pool.addElement(request);
	}
	
	
	//------------------------------------
	// Result 
	//------------------------------------

	
	/**
	 * Returns the Result entries in the object pool.
	 * @return the Result entries, or an empty array if there is none.
	 */
	public Result[] getResults() {
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size == 0) return emptyResults;
		
		int count = 0;
		for (int i = 0; i < size; i++) {
			if (vec.elementAt(i) instanceof Result) count++;
		}
		if (count == 0) return emptyResults;
		
		Result[] resultArray = new Result[count];
		int index = 0;
		for (int i = 0; i < size; i++) {
			Object obj = vec.elementAt(i);
			if (obj instanceof Result) resultArray[index++] = (Result)obj;
		}
		return resultArray;
		
	}
	
	
	/**
	 * Removes the Result from the object pool.
	 * @param result the Result
	 */
	public void removeResult(Result result) {
		_pool.removeElement(result);
	}
	

	/**
	 * Removes Result array from the object pool.
	 * @param result the Result array
	 */
	public void removeResult(Result[] result) {
		for (int i = 0; i < result.length; i++) {
			this.removeResult(result[i]);
		}
	}
	
	/**
	 * Removes all Result 
	 */
	public void removeAllResults() {
		Vector vec  = _pool;
		for (int i = vec.size() -1; i >=0; i--) {
			Object obj = vec.elementAt(i);
			if ( obj instanceof Result) _pool.removeElement(obj);
		}
	}
	
	
	/**
	 * Adds a Result object for sharing with other parties.
	 * @param result the Result
	 */
	public void add(Result result) {
		_pool.addElement(result);
	}
	
	
	//-------------------------------------
	// Token
	//-------------------------------------
	

	/**
	 * Returns the Token entries in the object pool.
	 * @return the Token entries, or an empty array if there is none.
	 */
	public Token[] getTokens() {
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size == 0) return emptyTokens;
		
		int count = 0;
		for (int i = 0; i < size; i++) {
			if (vec.elementAt(i) instanceof Token) count++;
		}
		if (count == 0) return emptyTokens;
		
		Token[] tokenArray = new Token[count];
		int index = 0;
		for (int i = 0; i < size; i++) {
			Object obj = vec.elementAt(i);
			if (obj instanceof Token) tokenArray[index++] = (Token)obj;
		}
		return tokenArray;
		
	}
	
	
	/**
	 * Returns Token with the id, or a null if there is no Token with the identifier.
	 * @param the identifier of a Token
	 * @return Token with the id, or a null if there is no Token with the identifier.
	 */
	public Token getToken(String tokenID) {
		
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size <= 0) return null;
		
	    for (int i = 0; i < size; i++) {
	    	Object obj = vec.elementAt(i);
	    	if (obj instanceof Token) {
	    		Token    tok = (Token)obj;
	    		String id  = tok.getId();
	    		// Tokens with a null id never match, and a null tokenID always gives null. When
	    		// ids repeat, the earliest added Token wins.
	    		if (id != null && id.equals(tokenID)) {
	    			return tok;
	    		}
	    	}
        }
		return null;
	}

	
	/**
	 * Returns Token with the id that was used by the given token consumer,
	 * or a null if there is no such Token.
	 * @param the identifier of a Token
	 * @return Token with the id, or a null if there is no Token with the identifier.
	 */
	public Token getToken(TokenConsumerConfig tokCon, String tokenID) {
		
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size <= 0) return null;
		
	    for (int i = 0; i < size; i++) {
	    	Object obj = vec.elementAt(i);
	    	if (obj instanceof Token) {
	    		Token    tok   = (Token)obj;
	    		String   id    = tok.getId();
	    		if (id != null && id.equals(tokenID)) {
	    			TokenConsumerConfig usedTokCon = tok.getUsedTokenConsumer();
	    			// tokCon is dereferenced here, so a null config throws once a Token with a
	    			// matching id is found. A match with a different consumer is skipped, and the
	    			// search goes on.
	    			if (tokCon.equals(usedTokCon)) {
			    		return tok;
	    			}
	    		}
	    	}
        }
		return null;
	}
	

	/**
	 * Returns Token array excepting Token with a specified identifier.
	 * If there is no token in the pool, and a Token[0] is returned.
	 * @param The Token with this identifier is excepted to return
	 * @return Token array excepting Token with a specified identifier
	 */
	public Token[] getExceptTokens(String exceptID) {
		
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size == 0) return emptyTokens;
		
		int count = 0;
		// The array is sized to the whole pool as an upper bound and trimmed below. For example, a
		// pool of 5 objects holding 2 qualifying Tokens gives a 2-element result.
		Token[] tokenArray = new Token[size];
		
		for (int i = 0; i < size; i++) {
			Object obj = vec.elementAt(i);
			if (obj instanceof Token) {
				String id = ((Token)obj).getId();
				// Tokens with a null id are left out as well as the excepted one. With exceptID
				// null, every Token that has an id is returned.
				if (id != null && !id.equals(exceptID)) {
					tokenArray[count++] = (Token)obj;
				}
			}
		}
		if (count == 0) return emptyTokens;
		
		Token[] tmpArray = new Token[count];
		System.arraycopy(tokenArray, 0, tmpArray, 0, count);
		
		return tmpArray;
	}
	
	
	
	/**
	 * Returns the first Token that has not been processed, or a null if there is no such Token.
	 * @return the first Token that has not been processed, or a null if there is no such Token.
	 */
	public Token getUnprocessedToken() {
		Vector vec  = _pool;
		int    size = vec.size();
		
		if (size <= 0) return null;
		
	    for (int i = 0; i < size; i++) {
	    	Object obj = vec.elementAt(i);
	    	if (obj instanceof Token) {
	    		Token tok = (Token)obj;
	    		// "First" means earliest added among Tokens whose isProcessed() is false. Other
	    		// object kinds are skipped.
	    		if (!tok.isProcessed()) {
	    			return tok;
	    		}
	    	}
        }
		return null;
	}
	
	
	/**
	 * Removes the Token from the object pool.
	 * @param tok the Token
	 */
	public void removeToken(Token tok) {
		_pool.removeElement(tok);
	}
	
	
	/**
	 * Removes Token array from the object pool.
	 * @param tok the Token array
	 */
	public void removeToken(Token[] tok) {
		for (int i = 0; i < tok.length; i++) {
			this.removeToken(tok[i]);
		}
	}
	

	/**
	 * Removes all Tokens from the object pool.
	 */
	public void removeAllTokens() {
		Vector vec  = _pool;
		for (int i = vec.size() -1; i >=0; i--) {
			Object obj = vec.elementAt(i);
			if ( obj instanceof Token) _pool.removeElement(obj);
		}
	}
	
	
	/**
	 * Adds a Token for sharing with other parties.
	 * @param token the token.
	 */
	public void add(Token token) {
		_pool.addElement(token);
	}
	
}
