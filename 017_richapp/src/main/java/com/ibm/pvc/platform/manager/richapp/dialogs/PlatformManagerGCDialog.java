/*
 * Shows the result of PlatformManagerView.doGC as three label pairs: the figure from getBefore(),
 * the figure from getAfter(), and after minus before. createDialogArea builds the pairs only when
 * that difference is above zero and otherwise leaves the area empty. The Run Again button calls
 * doGC again and rewrites the three value labels in place, which works only when they were
 * created. OK closes the dialog through the default JFace handling.
 */
package com.ibm.pvc.platform.manager.richapp.dialogs;

import com.ibm.pvc.platform.manager.core.msgs.Messages;
import com.ibm.pvc.platform.manager.richapp.PlatformManagerView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PlatformManagerGCDialog extends Dialog {

    /**
     * Value labels are kept as fields so buttonPressed can update them; they stay null when
     * createDialogArea skipped them.
     */
    private Label beforeLabel;
    private Label afterLabel;
    private Label freeLabel;
    /**
     * Button id for Run Again; buttonPressed checks for it before handing any other id, such as
     * OK, to the base class.
     */
    private int RUNAGAIN_ID = 22;
    
    public PlatformManagerGCDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }
    
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerGCDialog.Title")); //$NON-NLS-1$
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Run Again comes first and is not the default button, so Enter still triggers OK.
        createButton(parent, RUNAGAIN_ID, Messages.getString("PlatformManagerGCDialog.RunAgain"), false); //$NON-NLS-1$
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // Two columns pair each caption label with its value label, giving three rows.
        GridLayout pGridLayout = new GridLayout();
        pGridLayout.horizontalSpacing = 5;
        pGridLayout.verticalSpacing = 5;
        pGridLayout.numColumns = 2;
        pGridLayout.marginWidth = 20;
        composite.setLayout(pGridLayout);

        // This difference decides whether anything is shown. With getBefore() 1000 and getAfter()
        // 1500 it is 500, so all six labels appear; when the two figures are equal it is 0 and the
        // area stays empty.
        long freeTotal = PlatformManagerView.getAfter() - PlatformManagerView.getBefore();

        if (freeTotal > 0) {
            
            // Caption cells get a width hint of 80 horizontal dialog units and value cells 50;
            // every cell fills and grabs spare space.
            GridData beforeLabelGridData = new GridData(GridData.FILL_BOTH);
            beforeLabelGridData.grabExcessVerticalSpace = true;
            beforeLabelGridData.grabExcessHorizontalSpace = true;
            beforeLabelGridData.widthHint = convertHorizontalDLUsToPixels(80);
            Label beforeLabelFromLabel = new Label(composite, SWT.LEFT);
            beforeLabelFromLabel.setText(Messages.getString("PlatformManagerGCDialog.Before")); //$NON-NLS-1$
            beforeLabelFromLabel.setLayoutData(beforeLabelGridData);

            GridData beforeLabelFromGridData = new GridData(GridData.FILL_BOTH);
            beforeLabelFromGridData.grabExcessVerticalSpace = true;
            beforeLabelFromGridData.grabExcessHorizontalSpace = true;
            beforeLabelFromGridData.widthHint = convertHorizontalDLUsToPixels(50);
            beforeLabel = new Label(composite, SWT.LEFT);
            // Each value is prefixed with one space to set it off from its caption, for example "
            // 1000".
            beforeLabel.setText(" " + PlatformManagerView.getBefore()); //$NON-NLS-1$
            beforeLabel.setLayoutData(beforeLabelFromGridData);

            GridData afterLabelGridData = new GridData(GridData.FILL_BOTH);
            afterLabelGridData.grabExcessVerticalSpace = true;
            afterLabelGridData.grabExcessHorizontalSpace = true;
            afterLabelGridData.widthHint = convertHorizontalDLUsToPixels(80);
            Label afterLabelFromLabel = new Label(composite, SWT.LEFT);
            afterLabelFromLabel.setText(Messages.getString("PlatformManagerGCDialog.After")); //$NON-NLS-1$
            afterLabelFromLabel.setLayoutData(afterLabelGridData);

            GridData afterLabelFromGridData = new GridData(GridData.FILL_BOTH);
            afterLabelFromGridData.grabExcessVerticalSpace = true;
            afterLabelFromGridData.grabExcessHorizontalSpace = true;
            afterLabelFromGridData.widthHint = convertHorizontalDLUsToPixels(50);
            afterLabel = new Label(composite, SWT.LEFT);
            afterLabel.setText(" " + PlatformManagerView.getAfter()); //$NON-NLS-1$
            afterLabel.setLayoutData(afterLabelFromGridData);

            GridData freeToLabelGridData = new GridData(GridData.FILL_BOTH);
            freeToLabelGridData.grabExcessVerticalSpace = true;
            freeToLabelGridData.grabExcessHorizontalSpace = true;
            freeToLabelGridData.widthHint = convertHorizontalDLUsToPixels(80);
            Label freeLabelFromLabel = new Label(composite, SWT.LEFT);
            freeLabelFromLabel.setText(Messages.getString("PlatformManagerGCDialog.Memory")); //$NON-NLS-1$
            freeLabelFromLabel.setLayoutData(freeToLabelGridData);

            GridData freeToLabelFromGridData = new GridData(GridData.FILL_BOTH);
            freeToLabelFromGridData.grabExcessVerticalSpace = true;
            freeToLabelFromGridData.grabExcessHorizontalSpace = true;
            freeToLabelFromGridData.widthHint = convertHorizontalDLUsToPixels(50);
            freeLabel = new Label(composite, SWT.LEFT);
            // Shows the difference computed above rather than reading the two figures again.
            freeLabel.setText(" " + freeTotal); //$NON-NLS-1$
            freeLabel.setLayoutData(freeToLabelFromGridData);
        }
        return composite;
    }
    
    protected void buttonPressed(int buttonId) {
        if (buttonId == RUNAGAIN_ID) {
            // The figures are read again after doGC so the labels show the new run. The labels
            // are updated only when createDialogArea created them.
            PlatformManagerView.doGC();
            // beforeLabel stands for all three, since createDialogArea creates them together or
            // not at all. The new difference is shown even when it is zero or below: before 1000
            // and after 900 show " -100".
            if (beforeLabel != null) {
                beforeLabel.setText(" " + PlatformManagerView.getBefore()); //$NON-NLS-1$
                afterLabel.setText(" " + PlatformManagerView.getAfter()); //$NON-NLS-1$
                freeLabel.setText(" " + (PlatformManagerView.getAfter() - PlatformManagerView.getBefore())); //$NON-NLS-1$ 
            }
        } else {
            // Every other id, including OK, goes to the base class, which closes the dialog for
            // OK.
            super.buttonPressed(buttonId);
        }
    }
}
