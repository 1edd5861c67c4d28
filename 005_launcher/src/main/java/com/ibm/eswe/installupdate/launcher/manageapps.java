package com.ibm.eswe.installupdate.launcher;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.update.ui.UpdateManagerUI;

/**
 * Workbench action that opens the update manager's configuration manager in the window it was
 * initialised with.
 */
public class manageapps implements IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow workbenchWindow;

	/**
	 * The constructor.
	 */
	public manageapps() {
	}
	
	/**
	 * Dispose.
	 */
	public void dispose() {}

	/**
	 * Initialize with a workbench window.
	 */
	public void init(IWorkbenchWindow window) {
		this.workbenchWindow = window;
	}
	
	/**
	 * Runs the action.
	 */
	public void run(IAction action) {
		// init() may not have run or may have been given no window; without a window there is no
		// shell to parent the configuration manager, so the action does nothing.
		if (workbenchWindow == null) {
			return;
		}
		// Open configuration manager
		UpdateManagerUI.openConfigurationManager(workbenchWindow.getShell());
	}
	
	/**
	 * Handle action selection.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {}
	
}
