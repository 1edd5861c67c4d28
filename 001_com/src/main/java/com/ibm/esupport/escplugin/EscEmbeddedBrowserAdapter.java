package com.ibm.esupport.escplugin;

import org.eclipse.help.browser.IBrowser;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows ESC in a window of its own holding an embedded SWT browser.
 * The window is reused for later URLs until it is closed.
 */
public class EscEmbeddedBrowserAdapter implements IBrowser {

    private Shell shell;
    private Browser browser;

    public EscEmbeddedBrowserAdapter() {
    }

    /*
     * @see IBrowser#displayURL(String)
     */
    public void displayURL(final String url) throws Exception {
        // syncExec runs the block on the UI thread and blocks the caller until the URL is set, so
        // the SWT widgets are only touched from that thread.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // A shell closed by the user or by close() is disposed; a new window and browser
                // are built then, otherwise the open one is reused.
                if (shell == null || shell.isDisposed()) {
                    shell = new Shell(Display.getDefault());
                    shell.setLayout(new FillLayout());
                    shell.setText(Resources.getString("error_dialog_title")); //$NON-NLS-1$
                    browser = new Browser(shell, SWT.NONE);
                    shell.open();
                }
                browser.setUrl(url);
                shell.setActive();
            }
        });
    }

    /*
     * @see IBrowser#isCloseSupported()
     */
    public boolean isCloseSupported() {
        return true;
    }

    /*
     * @see IBrowser#close()
     */
    public void close() {
        // Disposing the shell disposes its browser as well, and the next displayURL builds a new
        // window.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                if (shell != null && !shell.isDisposed()) {
                    shell.dispose();
                }
            }
        });
    }
}
