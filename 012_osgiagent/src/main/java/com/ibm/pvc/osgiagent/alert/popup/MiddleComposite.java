/*
 * Builds the pale-yellow body of the agent's alert popup: a warning icon, a read-only wrapping
 * message box, Yes and No push buttons and a "do not show" check box, all placed with a
 * FormLayout. The constructor creates the shared background color and then calls initialize(),
 * which creates every widget before setColors() paints them. The owning popup uses the getters to
 * attach its own listeners to the buttons and check box, and setMessage() replaces the built-in
 * text.
 */
package com.ibm.pvc.osgiagent.alert.popup;

import com.ibm.pvc.osgiagent.ui.Messages;
import com.ibm.pvc.osgiagent.ui.WctOsgiAgentUiActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 *         This class consolodates all the widgets in the composite area below
 *         the OSGi agent icon.
 */
public class MiddleComposite extends Composite {

    // widgets
    private CLabel iconLabel;

    private Composite messageLabelComposite;

    private Text messageTextBox;

    private Button yesButton;

    private Button noButton;

    private Button doNotShowCheckBox;

    /**
     * Background shared by the composite and every child widget, created once in the constructor
     * as RGB 255,255,225.
     */
    private Color standardColor;

    public MiddleComposite( Composite alertComposite, int style ) {
        super( alertComposite, style );
        // The color must exist before initialize() runs, because initialize() ends by calling
        // setColors(), which applies it.
        standardColor = new Color( Display.getDefault(), 255, 255, 225 );
        initialize();
    }

    /**
     * This method sets all of the widgets to the standard background color.
     */
    private void setColors() {
        // Relies on all five child widgets already existing; before initialize() creates them,
        // these fields are null and this method would throw NullPointerException.
        this.setBackground( standardColor );
        iconLabel.setBackground( standardColor );
        messageTextBox.setBackground( standardColor );
        yesButton.setBackground( standardColor );
        noButton.setBackground( standardColor );
        doNotShowCheckBox.setBackground( standardColor );
    }

    /** This method creates and lays out the widgets of this composite */
    private void initialize() {

        FormLayout remediationPopupLayout = new FormLayout();
        remediationPopupLayout.spacing = 4;
        remediationPopupLayout.marginHeight = 2;
        remediationPopupLayout.marginWidth = 2;
        setLayout( remediationPopupLayout );

        // type of remedation icon
        iconLabel = new CLabel( this, SWT.NULL );
        // The icon is read from the UI bundle's own entries through the activator's bundle
        // context, and a new Image is created each time this composite is built.
        ImageDescriptor iconImg = ImageDescriptor.createFromURL( WctOsgiAgentUiActivator
                .getBundleContext().getBundle().getEntry( "images/alertTriangle.gif" ) ); //$NON-NLS-1$
        Image icon = iconImg.createImage();
        iconLabel.setImage( icon );
        FormData labelLayout = new FormData();
        labelLayout.top = new FormAttachment( 0, 0 );
        labelLayout.left = new FormAttachment( 0, 0 );
        iconLabel.setLayoutData( labelLayout );

        // message to display user when the alert is triggered
        messageTextBox = new Text( this, SWT.WRAP | SWT.LEFT | SWT.READ_ONLY );
        // Default text shown until setMessage() replaces it.
        messageTextBox.setText( "OSGi agent cannot connect to the server. Either the network connection is down or server Address is invalid. Please click here to modify your server address.     " );
        FormData messageLabelLayout = new FormData();
        // The text box starts 10 pixels below the top of the composite and begins at the icon's
        // right edge plus the layout spacing of 4.
        messageLabelLayout.top = new FormAttachment( 0, 10 );
        messageLabelLayout.left = new FormAttachment( iconLabel, 0 );
        // A fixed 400 by 60 size makes the text wrap at 400 pixels whatever the message length.
        messageLabelLayout.width = 400;
        messageLabelLayout.height = 60;
        messageTextBox.setLayoutData( messageLabelLayout );

        final int buttonSeperation = 35;
        final int buttonWidth = 65;

        // yes button
        yesButton = new Button( this, SWT.PUSH );
        yesButton.setText( Messages.getString( "Yes" ) ); //$NON-NLS-1$
        FormData yesButtonLayout = new FormData();
        // Both buttons sit right under the message box; Yes starts at 40% of the composite's
        // width.
        yesButtonLayout.top = new FormAttachment( messageTextBox, 0 );
        yesButtonLayout.width = buttonWidth;
        yesButtonLayout.left = new FormAttachment( 40, 0 );
        yesButton.setLayoutData( yesButtonLayout );

        // no button
        noButton = new Button( this, SWT.PUSH );
        noButton.setText( Messages.getString( "No" ) ); //$NON-NLS-1$
        FormData noButtonLayout = new FormData();
        noButtonLayout.top = new FormAttachment( messageTextBox, 0 );
        noButtonLayout.width = buttonWidth;
        // 35 / 2 is integer division, so No starts 17 pixels plus the layout spacing of 4 to the
        // right of Yes.
        noButtonLayout.left = new FormAttachment( yesButton, buttonSeperation / 2 );
        noButton.setLayoutData( noButtonLayout );
        noButton.setSize( yesButton.getSize() );

        // checkbox
        doNotShowCheckBox = new Button( this, SWT.CHECK );
        doNotShowCheckBox.setText( Messages.getString( "WctOsgi.Suspendpopups" ) ); //$NON-NLS-1$
        FormData checkBoxLayout = new FormData();

        // The check box goes 2 pixels below the Yes button, at the left margin.
        checkBoxLayout.top = new FormAttachment( yesButton, 2 );
        checkBoxLayout.left = new FormAttachment( 0, 0 );
        doNotShowCheckBox.setLayoutData( checkBoxLayout );

        // Runs last, once every widget it colors exists.
        setColors();
    }

    /**
     * The popup reads and listens to this check box to keep its suppression flag in step.
     */
    public Button getDoNotShowCheckBox() {
        return this.doNotShowCheckBox;
    }

    /**
     * Replaces the message text, including the built-in default.
     */
    public void setMessage( String message ) {
        messageTextBox.setText( message );
    }

    public Button getYesButton() {
        return yesButton;
    }

    public Button getNoButton() {
        return noButton;
    }

}
