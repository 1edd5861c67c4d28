package com.ibm.pvcws.wss.auth;

import java.util.Hashtable;
import java.util.List;

/**
 * Holds the user and roles of an authenticated identity and provides static
 * methods to store such a context in the current thread.
 * 
 */
public final class WSSUserAuthContext {

	// property names
	private static final String PROPERTY_USERID = "userid";
	/**
	 * These keys are private, so the user and roles can only be read and written through the
	 * accessors below.
	 */
	private static final String PROPERTY_ROLES = "roles";

	/*
	 * Properties stored in this context.
	 */
	private Hashtable props = new Hashtable();

	/*
	 * The thread-local user context data.
	 */
	private static ThreadLocal userContext = new ThreadLocal();

	/**
	 * Private constructor; use {@link #getInstance()} to create instances.
	 */
	private WSSUserAuthContext() {
		super();
		// This reassigns the table already made by the field initializer, so every instance starts
		// empty.
		props = new Hashtable();
	}

	/**
	 * Allows callers to set the current security context.
	 * 
	 * @param context
	 *            the security context.
	 * 
	 * @see #getCurrentContext()
	 */
	public static void setCurrentContext(final WSSUserAuthContext context) {
		// A null argument clears this thread's context, after which getCurrentContext() returns
		// null.
		userContext.set(context);
	}

	/**
	 * Returns the context in use by this thread (thread-local storage).
	 * 
	 * @return Returns the current context.
	 */
	public static WSSUserAuthContext getCurrentContext() {
		return (WSSUserAuthContext) userContext.get();
	}

	/**
	 * Helper factory method for instantiating new user auth contexts.
	 * 
	 * @return a new, empty user auth context.
	 */
	public static WSSUserAuthContext getInstance() {
		// The new context is not made current; setCurrentContext must be called to bind it to the
		// thread.
		return new WSSUserAuthContext();
	}

	/**
	 * Return the user (if any) representing the identity associated with this
	 * context.
	 * 
	 * @return the user.
	 */
	public String getUser() {
		return (String) props.get(PROPERTY_USERID);
	}

	/**
	 * Set the user (if any) representing the identity associated with this
	 * context.
	 * 
	 * @param user
	 *            the user.
	 */
	public void setUser(final String user) {
		// A Hashtable cannot hold null values, so a null user removes the entry instead, and
		// getUser() then returns null.
		if (user == null) {
			props.remove(PROPERTY_USERID);
		} else {
			props.put(PROPERTY_USERID, user);
		}
	}

	/**
	 * Return the roles (if any) representing the role memberships associated
	 * with the identity stored in this context.
	 * 
	 * @return the role list.
	 */
	public List getRoles() {
		// The stored list is returned as is, so changes made by the caller affect this context.
		return (List) props.get(PROPERTY_ROLES);
	}

	/**
	 * Set the roles (if any) representing the role memberships associated with
	 * the identity stored in this context.
	 * 
	 * @param roles
	 *            the role list.
	 */
	public void setRoles(final List roles) {
		// As with setUser, null removes the entry because Hashtable rejects null values.
		if (roles == null) {
			props.remove(PROPERTY_ROLES);
		} else {
			props.put(PROPERTY_ROLES, roles);
		}
	}

	/**
	 * Clears all user auth context contents.
	 */
	public void clear() {
		// This clears the data but leaves the instance bound to the thread.
		// setCurrentContext(null) is needed to unbind it.
		props.remove(PROPERTY_USERID);
		props.remove(PROPERTY_ROLES);
	}

}
