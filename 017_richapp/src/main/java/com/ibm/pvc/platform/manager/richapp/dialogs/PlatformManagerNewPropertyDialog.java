/*
 * Lets the user enter a new system property as a key and a value. On OK it stores them in the
 * JVM's system properties and then appends a row to the static table of
 * PlatformManagerPropertiesDialog. If the key already exists, saveSysProperty asks for
 * confirmation in a yes/no message box and writes only on yes. okPressed adds the table row after
 * that call returns and then closes the dialog.
 */
package com.ibm.pvc.platform.manager.richapp.dialogs;

import com.ibm.pvc.platform.manager.core.msgs.Messages;

import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PlatformManagerNewPropertyDialog extends Dialog {

    /**
     * Created in createDialogArea and read only in okPressed, so both are set before OK can be
     * pressed.
     */
    private Text keyText;
    private Text valText;
    
    /**
     * Explicit constructor. Only sets the correct look for the dialog.
     * 
     * @param parentShell Shell object that launches the dialog 
     */
    public PlatformManagerNewPropertyDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }
    
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerNewPropertiesDialog.Title")); //$NON-NLS-1$
    }
    
    protected void okPressed() {
        String key = keyText.getText();
        String value = valText.getText();
        
        if (key != null) {
            saveSysProperty(key, value);
        }
        
        // The table is the static one of PlatformManagerPropertiesDialog, so that dialog must
        // already have built it. The new row goes at the end, with the key in column 0 and the
        // value in column 1.
        TableItem item = new TableItem(PlatformManagerPropertiesDialog.table, SWT.NONE);
        item.setText(0, key);
        item.setText(1, value);
        super.okPressed();
    }    

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData keyLabelGridData = new GridData();
        keyLabelGridData.widthHint = convertVerticalDLUsToPixels(50);
        Label keyLabel = new Label(composite, SWT.CENTER);
        keyLabel.setLayoutData(keyLabelGridData);
        keyLabel.setText(Messages.getString("PlatformManagerNewPropertiesDialog.KeyLabel")); //$NON-NLS-1$

        GridData keyTextGridData = new GridData();
        keyTextGridData.widthHint = convertVerticalDLUsToPixels(100);
        // Both fields start empty, and here the key is an editable Text rather than a Label as in
        // the edit dialog.
        keyText = new Text(composite, SWT.SINGLE);
        keyText.setLayoutData(keyTextGridData);

        GridData valueLabelGridData = new GridData();
        valueLabelGridData.widthHint = convertVerticalDLUsToPixels(50);
        Label valueLabel = new Label(composite, SWT.CENTER);
        valueLabel.setLayoutData(valueLabelGridData);
        valueLabel.setText(Messages.getString("PlatformManagerNewPropertiesDialog.ValueLabel")); //$NON-NLS-1$

        GridData valueGridData = new GridData();
        valueGridData.widthHint = convertVerticalDLUsToPixels(100);
        valText = new Text(composite, SWT.SINGLE);
        valText.setLayoutData(valueGridData);
        
        return composite;
    }
    
    protected void saveSysProperty(String key, String value) {
        Properties currentProps = System.getProperties();
        // Starts at SWT.YES, so a key not yet present is written without asking; for an existing
        // key it takes the message box result, SWT.YES or SWT.NO.
        int Continue = SWT.YES;

        // An existing property is only overwritten after the user confirms
        if (currentProps.containsKey(key)) {
            MessageBox sysPropexistsWarning = new MessageBox(getShell(), SWT.YES | SWT.NO);
            sysPropexistsWarning.setMessage(Messages.getString("PlatformManagerNewPropertiesDialog.PropertyExists")); //$NON-NLS-1$
            Continue = sysPropexistsWarning.open();
        }

        // On NO the existing value stays untouched; on YES the old entry is removed and the new
        // value is put in the live JVM-wide properties.
        if (Continue == SWT.YES) {
            currentProps.remove(key);
            currentProps.put(key, value);
        }
    }
}
