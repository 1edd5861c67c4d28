package com.ibm.pvc.platform.manager.richapp.dialogs;

import com.ibm.pvc.platform.manager.core.msgs.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A Warning dialog to be shown when no item is selected in a displayed table.
 */
public class PlatformManagerNoSelectionWarningDialog extends MessageDialog {
    
    /**
     * Instantiate a MessageDialog.
     * 
     * @param parentShell Shell object to launch the dialog from
     * @param dialogTitle String to set as title of dialog
     * @param dialogTitleImage Image to set as the icon for the dialog
     * @param dialogMessage String to set as dialog text
     * @param dialogImageType int to set as the type of image to display
     * @param dialogButtonLabels Array of Strings to set as the buttons for the dialog
     * @param defaultIndex int to set as the default button
     */
    public PlatformManagerNoSelectionWarningDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
    }
    
    /**
     * Default constructor. Instantiates a Message Dialog warning for the user to make
     * a selection.
     * 
     * @param parentShell Shell object to launch the dialog from
     */
    public PlatformManagerNoSelectionWarningDialog(Shell parentShell) {
        // The title, message and button label come from message resources; the null image makes
        // the dialog use the default window icon.
        this(parentShell, Messages.getString("PlatformManagerNoSelectionWarningDialog.Title"), //$NON-NLS-1$
                             null, // accept the default window icon
                             Messages.getString("PlatformManagerNoSelectionWarningDialog.Message"), //$NON-NLS-1$
                             MessageDialog.WARNING, // icon type
                             new String[] { Messages.getString("PlatformManagerNoSelectionWarningDialog.ButtonLabel") }, //$NON-NLS-1$
                             0); 
              // sole button is the default
    }
}
