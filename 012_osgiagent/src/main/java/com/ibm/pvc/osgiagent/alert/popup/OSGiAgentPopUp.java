/*
 * Shows a small popup window in the bottom-right corner of the display, with a header label, a
 * drawn close button and a MiddleComposite holding the message, Yes/No buttons and a "do not show"
 * check box. The constructor creates its own shell and builds all contents at once, so the window
 * is ready before open() or displayPopup() is called. displayPopup() starts a PopUpTimerThread
 * that shows the shell and later hides it, first interrupting any timer started earlier. The check
 * box writes a static flag shared by every instance, which stops displayPopup() unless the call
 * comes from the manager.
 */
package com.ibm.pvc.osgiagent.alert.popup;

import com.ibm.pvc.osgiagent.alert.impl.SystemTrayImageUtils;
import com.ibm.pvc.osgiagent.ui.Messages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * This class is responsible for displaying a popup-style window for the OSGi
 * agent.
 */
public class OSGiAgentPopUp extends Window implements ControlListener {

    /**
     * One listener instance shared by the No button and the close toolbar; it hides and then
     * closes the shell.
     */
    private PopUpCloseListener popupCloseListener = new PopUpCloseListener();

    // widgets
    protected int width;

    protected String message;

    protected Image img;

    private static Window thisWindow;

    private ToolBar closeToolBar;

    /**
     * Holds the shell passed to the constructor; the popup's own shell is a separate one created
     * from a new parentless Shell.
     */
    private Widget statusBar;

    private MiddleComposite childComposite;

    /**
     * Static, so checking "do not show" in one popup suppresses later non-manager displays of
     * every instance, and each new popup starts with its check box in this state.
     */
    private static boolean hideDisplay = false;

    Shell shell;

    /**
     * The one listener currently on the Yes button, kept so addOkListener() can remove it before
     * adding a replacement.
     */
    private SelectionListener currentListener = null;
    
    /**
     * Timer for the latest display; once set, the next displayPopup() call interrupts it before
     * starting a new one.
     */
    PopUpTimerThread t = null;

    public OSGiAgentPopUp( Shell parent) {
        // this sets the new window to have no parents
        super( new Shell() );
        this.statusBar = parent;
        setShellStyle( SWT.BORDER );
        // The shell is created here rather than in open(), and getShell() is overridden to return
        // this field, so createContents() and getLocation() can use it at once.
        shell = createShell();
        // Keeps open() from blocking the caller.
        setBlockOnOpen( false );
        // Must follow the assignment of shell, because createCloseBar() registers a dispose
        // listener on it.
        createContents( shell );
    }
    

    /**
     * Creates the toolbar holding the drawn close ("x") button.
     *
     * @param parent
     * @return ToolBar
     */
    protected ToolBar createCloseBar( Composite parent ) {
        Color closeColor1 = parent.getForeground();
        Color closeColor2 = parent.getForeground();
        Color b = parent.getBackground();

        final int imageSize = 20;
        // Three-entry palette of foreground, background, foreground for a 20 by 20, 4-bit image.
        PaletteData pallete = new PaletteData( new RGB[] { closeColor1.getRGB(), b.getRGB(),
                closeColor2.getRGB() } );
        ImageData data = new ImageData( imageSize, imageSize, 4, pallete );
        final Image closeImage = new Image( Display.getCurrent(), data );

        GC imageGC = new GC( closeImage );
        imageGC.setBackground( b );
        imageGC.setForeground( b );
        imageGC.fillRectangle( 0, 0, imageSize, imageSize );
        imageGC.setForeground( closeColor2 );

        // With imageSize 20, factor is 20 and cInset is (20 - 8) / 2 = 6, so one stroke runs from
        // (6,6) to (13,13) and a copy shifted one pixel right thickens it; the other pair draws
        // the opposite diagonal from (6,13) to (13,6).
        int factor = imageSize / 2;
        factor *= 2;
        int cBorder = 8;
        int cInset = ( factor - cBorder ) / 2;

        imageGC.drawLine( cInset, cInset, factor - cInset - 1, factor - cInset - 1 );
        imageGC.drawLine( cInset + 1, cInset, factor - cInset, factor - cInset - 1 );
        imageGC.drawLine( cInset, factor - cInset - 1, factor - cInset - 1, cInset );
        imageGC.drawLine( cInset + 1, factor - cInset - 1, factor - cInset, cInset );

        // The GC is released once drawing ends; the image itself lives until the shell's dispose
        // listener below frees it.
        imageGC.dispose();

        // Assigns the field that setListeners() uses later, not the local of the same name in
        // createContents().
        closeToolBar = new ToolBar( parent, SWT.FLAT | SWT.NO_FOCUS );
        closeToolBar.setBackground( b );

        ToolItem item = new ToolItem( closeToolBar, SWT.PUSH );
        item.setImage( closeImage );

        shell.addDisposeListener( new DisposeListener() {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
             */
            public void widgetDisposed( DisposeEvent arg0 ) {
                closeImage.dispose();
            }
        } );

        return closeToolBar;
    }

    /**
     * Counts the occurrences of a character in a string.
     *
     * @param s
     * @param c
     * @return int
     */
    protected int containCount( String s, char c ) {
        // Scans every character; returns 0 for an empty string, and a null string throws
        // NullPointerException.
        int rc = 0;

        for( int loop = 0; loop < s.length(); loop++ ) {
            if( s.charAt( loop ) == c )
                rc++;
        }

        return rc;
    }

    /**
     * @param parent
     * @return Control
     */
    @Override
    protected Control createContents( Composite parent ) {
        // FillLayout lets the single content composite fill the whole shell.
        parent.setLayout( new FillLayout() );

        Composite contentComposite = new Composite( parent, SWT.NO_FOCUS );

        // form layout for outer popup
        FormLayout popupLayout = new FormLayout();
        popupLayout.spacing = 4;
        popupLayout.marginHeight = 2;
        popupLayout.marginWidth = 2;
        contentComposite.setLayout( popupLayout );

        // set the label
        CLabel label = new CLabel( contentComposite, SWT.NONE );
        label.setFont( JFaceResources.getBannerFont() );
        label.setBackground( contentComposite.getBackground() );
        label.setImage( SystemTrayImageUtils.getProductImage() );
        label.setText( Messages.getString( "WctOsgi.PopupHeader" ) ); //$NON-NLS-1$
        label.setAlignment( SWT.LEFT );

        FormData labelLayout = new FormData();
        labelLayout.top = new FormAttachment( 0, 0 );
        labelLayout.left = new FormAttachment( 0, 0 );
        label.setLayoutData( labelLayout );

        // create close toolbar
        ToolBar closeToolBar = createCloseBar( contentComposite );
        FormData warningIconLayout = new FormData();
        warningIconLayout.top = new FormAttachment( 0, 0 );
        // Attaching the right edge at 100% pins the close button to the composite's right side.
        warningIconLayout.right = new FormAttachment( 100, 0 );
        closeToolBar.setLayoutData( warningIconLayout );

        childComposite = new MiddleComposite( contentComposite, SWT.NULL );
        FormData childLayout = new FormData();
        childLayout.top = new FormAttachment( label, 0 );
        childComposite.setLayoutData( childLayout );
        // Restores the shared suppression state into the new check box.
        childComposite.getDoNotShowCheckBox().setSelection( hideDisplay );
        // Both callbacks copy the check box state into the static flag, so any change takes effect
        // on the next displayPopup() call.
        childComposite.getDoNotShowCheckBox().addSelectionListener( new SelectionListener() {
            public void widgetSelected( SelectionEvent e ) {
                hideDisplay = childComposite.getDoNotShowCheckBox().getSelection();
            }

            public void widgetDefaultSelected( SelectionEvent e ) {
                hideDisplay = childComposite.getDoNotShowCheckBox().getSelection();
            }
        } );
        // Order matters: lay out, pack the shell to its preferred size, then compute the location,
        // since getLocation() subtracts the packed shell size.
        contentComposite.layout( true );
        getShell().pack( true );
        setListeners();
        getShell().setLocation( getLocation() );
        return contentComposite;
    }

    private void setListeners() {
        // add all listeners
        childComposite.getNoButton().addListener( SWT.MouseUp, popupCloseListener );
        closeToolBar.addListener( SWT.MouseUp, popupCloseListener );
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#open()
     */
    @Override
    public int open() {
        // Only opens the already built shell; it never blocks and always returns CANCEL.
        getShell().open();

        return Window.CANCEL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#setShellStyle(int)
     */
    protected void setShellStyle() {
        super.setShellStyle( SWT.BORDER );
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
     */
    public void controlMoved( ControlEvent e ) {
        // Each move or resize event re-pins the shell to the bottom-right corner.
        getShell().setLocation( getLocation() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
     */
    public void controlResized( ControlEvent e ) {
        getShell().setLocation( getLocation() );
    }

    /**
     * @return the location placing the popup in the bottom right corner of the display
     */
    private Point getLocation() {
        Display display = PlatformUI.getWorkbench().getDisplay();
        Rectangle displayBounds = display.getBounds();
        Rectangle shellBounds = getShell().getBounds();
        // For a 1920 by 1080 display at 0,0 and a 480 by 160 shell, x = 1920 - 480 - 10 = 1430 and
        // y = 1080 - 160 - 35 = 885.
        int x = displayBounds.x + displayBounds.width - shellBounds.width - 10; // 10 for
        // padding
        int y = displayBounds.y + displayBounds.height - shellBounds.height - 35;// 35 for
        // padding
        return new Point( x, y );
    }

    /**
     * @param selection
     * @see org.eclipse.swt.widgets.Button#addSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
    public void addOkListener( SelectionListener selection ) {
        // Replaces rather than adds, so at most one listener set through this method sits on the
        // Yes button.
        removeOkListener();
        currentListener = selection;
        childComposite.getYesButton().addSelectionListener( currentListener );
    }

    public void removeOkListener() {
        // With no listener set, this only clears the field.
        if( currentListener != null ) {
            childComposite.getYesButton().removeSelectionListener( currentListener );
        }
        currentListener = null;
    }

    public void setMessage( String message ) {
        childComposite.setMessage( message );
    }

    /**
     * @param fromManager
     */
    public void displayPopup( boolean fromManager ) {
        // Shows unless the user has suppressed popups, but a manager request always shows.
        if( !hideDisplay || fromManager ) {
            if( t != null ) {
                // if there is already an old one, hide it and remove it
                getShell().setVisible( false );
                t.interrupt();
            }
            if(fromManager){
                getShell().setFocus();
            }
            // The new timer shows the shell asynchronously, waits 10 seconds, then hides it once
            // the cursor is no longer over it.
            t = new PopUpTimerThread( getShell() );
            t.start();
        }
    }

    /**
     * Hides without disposing, so displayPopup() can show the same shell again.
     */
    public void hideDisplay() {
        getShell().setVisible( false );
    }

    
    @Override
    public Shell getShell() {
        return shell;
    }

    public void dispose() {
        // Disposing the shell also frees the close image through the dispose listener added in
        // createCloseBar().
        shell.dispose();
    }


    private class PopUpCloseListener implements Listener {
        
        PopUpCloseListener() {
            // empty no argument constructor
        }

        public void handleEvent( Event e ) {
            // The shell is hidden before it is closed.
            getShell().setVisible( false );
            getShell().close();
        }
    }
}
