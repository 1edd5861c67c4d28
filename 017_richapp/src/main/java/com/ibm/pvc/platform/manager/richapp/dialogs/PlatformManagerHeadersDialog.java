/*
 * Shows the text from PlatformManagerView.getPluginHeaders() in a modal, read-only dialog whose
 * only button is OK. The text is fetched once, when JFace builds the dialog area on opening, and
 * it is not refreshed while the dialog is open.
 */
package com.ibm.pvc.platform.manager.richapp.dialogs;

import com.ibm.pvc.platform.manager.core.msgs.Messages;
import com.ibm.pvc.platform.manager.richapp.PlatformManagerView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog displaying the plugin headers.
 */
public class PlatformManagerHeadersDialog extends Dialog {
    
    /**
     * Explicit constructor. Only sets the correct look for the dialog.
     * 
     * @param parentShell Shell object that launches the dialog 
     */
    public PlatformManagerHeadersDialog(Shell parentShell) {
        super(parentShell);
        // Modal to the whole application and without RESIZE, so the size is set by the hints in
        // createDialogArea.
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }
    
    /**
     * Sets the title of the dialog.
     * 
     * @param shell Shell widget for the dialog
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerHeadersDialog.Title"));//$NON-NLS-1$
    }
    
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the sole and default button; the base class closes the dialog with the OK code.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        // The multi-line text takes no focus and can't be edited, and it has both scroll bars so
        // long header lists can be scrolled.
        Text headerText = new Text(composite, SWT.NO_FOCUS | SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        headerText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        GridData headerTextGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        headerTextGridData.grabExcessVerticalSpace = true;
        headerTextGridData.grabExcessHorizontalSpace = true;
        // At 300 by 400 dialog units this area is twice the constraints dialog's size in both
        // directions, and it scales with the dialog font.
        headerTextGridData.heightHint = convertVerticalDLUsToPixels(300);
        headerTextGridData.widthHint = convertHorizontalDLUsToPixels(400);
        headerText.setLayoutData(headerTextGridData);
        
        headerText.setText(PlatformManagerView.getPluginHeaders());
        return composite;
    }
}
