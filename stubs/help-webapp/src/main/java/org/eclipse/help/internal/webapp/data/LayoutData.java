/*
 * Stand-in for the Eclipse help web application plug-in (org.eclipse.help.webapp), which no
 * registry serves: the layout of the help window.
 */
package org.eclipse.help.internal.webapp.data;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

public class LayoutData extends RequestData {

	public LayoutData(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
	}

	/** "Help", followed by the running product's name when there is one. */
	public String getWindowTitle() {
		String title = ServletResources.getString("Help", request); //$NON-NLS-1$
		IProduct product = Platform.getProduct();
		return product == null || product.getName() == null ? title : title + " - " + product.getName(); //$NON-NLS-1$
	}
}
