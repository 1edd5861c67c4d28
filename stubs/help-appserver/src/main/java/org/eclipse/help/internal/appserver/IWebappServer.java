/*
 * Stand-in for the Eclipse help application server plug-in (org.eclipse.help.appserver), which no
 * registry serves: the interface a server contributed to org.eclipse.help.appserver.server implements.
 */
package org.eclipse.help.internal.appserver;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IWebappServer {

	void start(int port, String host) throws CoreException;

	void stop() throws CoreException;

	boolean isRunning();

	void start(String webappName, IPath path, ClassLoader loader) throws CoreException;

	void stop(String webappName) throws CoreException;

	int getPort();

	String getHost();
}
