/*
 * Shows a modal dialog holding a read-only, scrollable, multi-line text box and one OK button. The
 * box shows the string from PlatformManagerView.getPluginServices(), read once when JFace builds
 * the dialog area.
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
 * This class displays the services of the plug-ins.
 */
public class PlatformManagerServicesDialog extends Dialog
{

  /**
   * This is the constructor
   * 
   * @param shell
   */
  public PlatformManagerServicesDialog(Shell shell)
  {
    super(shell);
    // APPLICATION_MODAL blocks input to the application's other windows until the dialog is
    // closed.
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setText(Messages.getString("PlatformManagerServicesDialog.Title"));
  }

  protected void createButtonsForButtonBar(Composite parent)
  {
    // OK is the default button, so Enter closes the dialog; no Cancel button is created.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }

  protected Control createDialogArea(Composite parent)
  {

    // The base class returns a composite laid out with a GridLayout, which is why the text box
    // takes GridData.
    Composite dialogArea = (Composite) super.createDialogArea(parent);
	    
    // Create textbox to display the plug-in services
	  Text text = new Text(dialogArea, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS);
	  text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	    
    // The fill and grab settings let the text box grow with the dialog, and the hints set its
    // starting size in dialog units.
    GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
    data.grabExcessVerticalSpace = true;
    data.grabExcessHorizontalSpace = true;
    data.heightHint = convertVerticalDLUsToPixels(150);
    data.widthHint = convertHorizontalDLUsToPixels(270);
    text.setLayoutData(data);
    text.setText(PlatformManagerView.getPluginServices());

    return dialogArea;
  }

}
