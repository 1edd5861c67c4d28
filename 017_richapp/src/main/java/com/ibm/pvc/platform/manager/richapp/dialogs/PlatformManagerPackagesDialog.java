/*
 * Lists the text from PlatformManagerView.getPluginPackages() in a modal, read-only dialog that is
 * closed with its single OK button. The text is read once, when the dialog area is built as the
 * dialog opens.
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
 * A dialog for listing the plugin packages.
 */
public class PlatformManagerPackagesDialog extends Dialog {

    /**
     * Explicit constructor. Only sets the correct look for the dialog.
     * 
     * @param parentShell Shell object that launches the dialog
     */
    public PlatformManagerPackagesDialog(Shell parentShell) {
        super(parentShell);
        // Application-modal with a title, close box and border but no RESIZE, so the text area's
        // hints fix the size.
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }

    /**
     * Sets the title of the dialog.
     * 
     * @param shell Shell widget for the dialog
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerPackagesDialog.Title"));//$NON-NLS-1$
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and the default one; the base class handles it by closing the
        // dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // The multi-line text takes no focus and can't be edited, and it scrolls both ways for
        // long package lists.
        Text packageText = new Text(composite, SWT.NO_FOCUS | SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        packageText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        GridData fileTextGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        fileTextGridData.grabExcessVerticalSpace = true;
        fileTextGridData.grabExcessHorizontalSpace = true;
        // Hints of 150 by 270 dialog units make this area wider than the constraints dialog at the
        // same height, and they scale with the dialog font.
        fileTextGridData.heightHint = convertVerticalDLUsToPixels(150);
        fileTextGridData.widthHint = convertHorizontalDLUsToPixels(270);
        packageText.setLayoutData(fileTextGridData);
        packageText.setText(PlatformManagerView.getPluginPackages());
        return composite;
    }
}
