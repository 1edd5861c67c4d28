/*
 * Shows the text returned by PlatformManagerView.getPluginConstraints() in a modal, read-only
 * dialog with a single OK button. The constructor fixes the shell style and configureShell sets
 * the localized title. JFace calls createDialogArea while the dialog opens, and that is when the
 * text is fetched; it is not refreshed while the dialog stays open.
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
 * A dialog displaying the plugin constraints.
 */
public class PlatformManagerConstraintsDialog extends Dialog {
    
    /**
     * Explicit constructor. Only sets the correct look for the dialog.
     * 
     * @param parentShell Shell object that launches the dialog 
     */
    public PlatformManagerConstraintsDialog(Shell parentShell) {
        super(parentShell);
        // APPLICATION_MODAL blocks input to the application's other windows until the dialog
        // closes, and with no RESIZE flag the size comes from the hints in createDialogArea.
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }
    
    /**
     * Sets the title of the dialog.
     * 
     * @param shell Shell widget for the dialog
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerConstraintsDialog.Title"));//$NON-NLS-1$
    }
    
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and the default one, so Enter triggers it; the base class handles
        // it by closing with the OK return code.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        // The multi-line text takes no focus and can't be edited, and both scroll bars let long
        // constraint lists be read.
        Text constraintText = new Text(composite, SWT.NO_FOCUS | SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        constraintText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        GridData constraintTextGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        constraintTextGridData.grabExcessVerticalSpace = true;
        constraintTextGridData.grabExcessHorizontalSpace = true;
        // Hints are in dialog units, so the area scales with the dialog font: 150 units high by
        // 200 wide before any extra space is grabbed.
        constraintTextGridData.heightHint = convertVerticalDLUsToPixels(150);
        constraintTextGridData.widthHint = convertHorizontalDLUsToPixels(200);
        constraintText.setLayoutData(constraintTextGridData);
        constraintText.setText(PlatformManagerView.getPluginConstraints());
        return composite;
    }
}
