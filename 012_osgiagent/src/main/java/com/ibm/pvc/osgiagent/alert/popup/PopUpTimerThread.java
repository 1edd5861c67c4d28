package com.ibm.pvc.osgiagent.alert.popup;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used to hide the popup associated with the OSGi agent. It is
 * called whenever the popup is displayed. It hides the popup window if it not
 * hovered over by the user.
 */
public class PopUpTimerThread extends Thread {

    // Shell to hide
    Shell shell = null;

    /**
     * Static and shared by all timers; forcedHide sets it, but the run loop here never reads it.
     */
    private static boolean pressedOK = false;

    boolean containsMouse = false;

    /**
     * @param shell
     */
    public PopUpTimerThread( Shell shell ) {
        this.shell = shell;
        // Clearing the field lets the timer skip shell work once the popup is disposed.
        this.shell.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                // if the shell is disposed, set is to null
                PopUpTimerThread.this.shell = null;
            }
        } );
    }

    /**
     * This method will force the hiding of the popup.
     */
    public static synchronized void forcedHide() {
        modifyPressedOK( true );
    }

    /**
     * This method is used to change the pressedOK variable that hides the
     * popup.
     * 
     * @param value
     */
    private static synchronized void modifyPressedOK( boolean value ) {
        PopUpTimerThread.pressedOK = value;
    }

    /**
     * This method checks to see if the mouse is currently hovering over the
     * popup. If it is then it will not be hidden.
     * 
     * @return a boolean on whether the mouse is in the popup's bounds or not.
     */
    boolean containsMouse() {
        // syncExec blocks this thread until the UI thread has checked bounds, because shell access
        // must happen on the UI thread.
        Display.getDefault().syncExec( new Runnable() {
            public void run() {
                // get the location of the cursor
                Point cursorLocation = PlatformUI.getWorkbench().getDisplay().getCursorLocation();
                // check to see if the cursor is in the popup's bounds
                containsMouse = ( shell != null ) && shell.getBounds().contains( cursorLocation );
            }
        } );
        return containsMouse;
    }

    /**
     * Shows the popup, waits, and hides it once the mouse is no longer over it.
     */
    public void run() {
        // Shown asynchronously because this runs off the UI thread.
        Display.getDefault().asyncExec( new Runnable() {
            public void run() {
                if( shell != null ){
                    shell.setVisible( true );
                }
            }
        } );
        try {
            // Visible for at least 10 seconds; an interrupt ends the thread without hiding.
            sleep( 10000 );
        } catch( InterruptedException e ) {
            return;
        }
        // see if the mouse is still inside the window
        try {
            // The mouse is checked every 5 seconds, so the popup can stay up to 5 seconds after
            // the pointer leaves.
            while( containsMouse() ){
                sleep( 5000 );
            }
        } catch( InterruptedException e ) {
            return;
        }
        // The shell is checked again on the UI thread because it may be disposed between the check
        // and this run.
        Display.getDefault().asyncExec( new Runnable() {
            public void run() {
                if( shell != null ){
                    shell.setVisible( false );
                }
            }
        } );

    }
}
