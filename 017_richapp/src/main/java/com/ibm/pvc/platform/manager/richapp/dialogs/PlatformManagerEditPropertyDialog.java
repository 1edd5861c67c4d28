/*
 * Edits the value of one system property picked from the table of PlatformManagerPropertiesDialog.
 * createDialogArea reads the key and value from columns 0 and 1 of that dialog's static
 * selectedItem. It shows the key as a fixed label and the value in an editable field. okPressed
 * writes the edited value into the JVM's system properties and back into column 1 of the same row,
 * then closes. The static selectedItem must refer to a row before the dialog opens, since it is
 * dereferenced directly.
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PlatformManagerEditPropertyDialog extends Dialog {

    /**
     * Captured from the selected row when the dialog area is built; okPressed reuses key, so the
     * property saved is the one that was shown.
     */
    private String key;
    private String value;
    private Text valText;
    
    /**
     * Explicit constructor. Only sets the correct look for the dialog.
     * 
     * @param parentShell Shell object that launches the dialog 
     */
    public PlatformManagerEditPropertyDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }
    
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerEditPropertiesDialog.Title")); //$NON-NLS-1$
    }
    
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        key = PlatformManagerPropertiesDialog.selectedItem.getText(0);
        value = PlatformManagerPropertiesDialog.selectedItem.getText(1);

        Composite composite = (Composite) super.createDialogArea(parent);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData keyLabelGridData = new GridData();
        keyLabelGridData.widthHint = convertVerticalDLUsToPixels(50);
        Label keyLabel = new Label(composite, SWT.CENTER);
        keyLabel.setLayoutData(keyLabelGridData);
        keyLabel.setText(Messages.getString("PlatformManagerEditPropertiesDialog.KeyLabel")); //$NON-NLS-1$

        GridData keyGridData = new GridData();
        keyGridData.widthHint = convertVerticalDLUsToPixels(100);
        // The key is shown in a Label, not a Text, so it cannot be changed here.
        Label keyText = new Label(composite, SWT.SINGLE);
        keyText.setLayoutData(keyGridData);
        keyText.setText(key);

        GridData valueLabelGridData = new GridData();
        valueLabelGridData.widthHint = convertVerticalDLUsToPixels(50);
        Label valueLabel = new Label(composite, SWT.CENTER);
        valueLabel.setLayoutData(valueLabelGridData);
        valueLabel.setText(Messages.getString("PlatformManagerEditPropertiesDialog.ValueLabel")); //$NON-NLS-1$

        GridData valueGridData = new GridData();
        valueGridData.widthHint = convertVerticalDLUsToPixels(100);
        valText = new Text(composite, SWT.SINGLE);
        valText.setLayoutData(valueGridData);
        valText.setText(value);
        
        return composite;
    }
    
    protected void okPressed() {
        // Reads the edited field text; this local shadows the value field captured at open, which
        // is left as it was.
        String value = valText.getText();
        saveSysProperty(key, value);
        PlatformManagerPropertiesDialog.selectedItem.setText(1, value);
        super.okPressed();
    }

    /**
     * System.getProperties() returns the live property set, so put replaces this key's value for
     * the whole JVM at once, with no confirmation step.
     */
    protected void saveSysProperty(String key, String value) {
        Properties currentProps = System.getProperties();
        currentProps.put(key, value);
    }

}
