/*
 * Workbench action delegate that, when run, shows ESC through the EscWCTSystem singleton while a
 * busy cursor is displayed; its init, dispose and selection hooks do nothing.
 */
package com.ibm.esupport.escplugin.actions;

import com.ibm.esupport.escplugin.EscPlugin;
import com.ibm.esupport.escplugin.EscWCTSystem;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This is the action to show ESC in an Embedded Window.
 *
 */
public class ESCWCTBrowserAction implements IWorkbenchWindowActionDelegate {

    /**
     * The constructor.
     */
    public ESCWCTBrowserAction() {
    }

    /*
     * @see IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
    }

    /*
     * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
    }

    /*
     * @see IWorkbenchWindowActionDelegate#run(IAction)
     */
    public void run(IAction action) {
        // The display argument is null, so BusyIndicator uses the current thread's display and
        // runs the task synchronously.
        BusyIndicator.showWhile(null, new Runnable() {
            public void run() {
                try {
                    // EscWCTSystem.getInstance returns the EscWCTSystem singleton, so displayEsc
                    // goes through its ensureWebappRunning override, which starts the webapp
                    // bundle before the base URL opens.
                    EscWCTSystem.getInstance().displayEsc();
                } catch (Exception e) {
                    // The key string itself becomes the logged message; it is not looked up in
                    // Resources.
                    EscPlugin.logError("ESC004", e); //$NON-NLS-1$
                }
            }
        });

    }

    /*
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
