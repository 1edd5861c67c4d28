package com.ibm.pvc.platform.manager.richapp.dialogs;

import com.ibm.pvc.platform.manager.core.msgs.Messages;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class implements the system properties dialog, which will display a
 * list of system properties that can be sorted by key
 */
public class PlatformManagerPropertiesDialog extends Dialog implements SelectionListener {
	

    private String NEWPROP_BUTTON_ID = "PlatformManagerPropertiesDialog.NewProp";
    private String EDITPROP_BUTTON_ID = "PlatformManagerPropertiesDialog.EditProp";
    private String DELPROP_BUTTON_ID = "PlatformManagerPropertiesDialog.DelProp";
    private boolean keySortFlag = true;  // true -> will sort ascending, false -> will sort descending
    
    private static final String KEY_COLUMN_DATA = "PlatformManagerTable.Key"; //$NON-NLS-1$
    
    /**
     * Static, so every open instance of this dialog shares one table and one selection; a second
     * open dialog replaces the table the first one refreshes.
     */
    protected static Table table;
	protected static TableItem selectedItem;
	private Button newProp;
	private Button editProp;
	private Button delProp;
	
	/**
	 * Create a new dialog used to show system properties
	 * @param parentShell -> the parent shell of this dialog
	 */
	public PlatformManagerPropertiesDialog(Shell parentShell) 
	{
		super(parentShell);
        // Application-modal, so the rest of the application is blocked while the properties are
        // shown.
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
        shell.setText(Messages.getString("PlatformManagerPropertiesDialog.Title")); //$NON-NLS-1$
    }
	
	protected Control createDialogArea(Composite parent)
	{
		
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		dialogArea.setLayout(new FormLayout());

		// Create the table
		table = new Table(dialogArea, SWT.SINGLE | SWT.FULL_SELECTION);
		// A white background so the table looks the same as the read-only services view.
		table.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		initTable(table);
		createColumns(table);
		createContents(table);
        
		// Create the buttons
		FormData data = new FormData();
		data.top = new FormAttachment(table, 10);
		data.left = new FormAttachment(5, 0);
		data.height = (convertVerticalDLUsToPixels(15));
		data.width = (convertHorizontalDLUsToPixels(60));
		newProp = new Button(dialogArea, SWT.PUSH);
		newProp.setLayoutData(data);
		newProp.setText(Messages.getString("PlatformManagerPropertiesDialog.NewButton")); //$NON-NLS-1$
		newProp.setData(NEWPROP_BUTTON_ID);
		newProp.addSelectionListener(this);

		data = new FormData();
		data.top = new FormAttachment(table, 10);
		data.left = new FormAttachment(newProp, 5);
		data.height = (convertVerticalDLUsToPixels(15));
		data.width = (convertHorizontalDLUsToPixels(60));
		editProp = new Button(dialogArea, SWT.PUSH);
		editProp.setLayoutData(data);
		editProp.setText(Messages.getString("PlatformManagerPropertiesDialog.EditButton")); //$NON-NLS-1$
		editProp.setData(EDITPROP_BUTTON_ID);
		editProp.addSelectionListener(this);
		editProp.setEnabled(false);
		
		
		data = new FormData();
		data.top = new FormAttachment(table, 10);
		data.left = new FormAttachment(editProp, 5);
		data.height = (convertVerticalDLUsToPixels(15));
		data.width = (convertHorizontalDLUsToPixels(60));
		delProp = new Button(dialogArea, SWT.PUSH);
		delProp.setLayoutData(data);
		delProp.setText(Messages.getString("PlatformManagerPropertiesDialog.DelButton")); //$NON-NLS-1$
		delProp.setData(DELPROP_BUTTON_ID);
		delProp.addSelectionListener(this);
		delProp.setEnabled(false);
		
		
		return dialogArea;
	}
	
	private void createColumns(Table table)
	{	
		// Create the columns for the table
		TableColumn column;
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("PlatformManagerPropertiesDialog.KeyLabel")); //$NON-NLS-1$
		column.setWidth(200);
		column.setData( KEY_COLUMN_DATA ); // Used to distinguish the 2 columns
		column.addSelectionListener(this);
		
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("PlatformManagerPropertiesDialog.ValueLabel")); //$NON-NLS-1$
		column.setWidth(320);
		column.addSelectionListener(this);
		
		// Set layout of the header
		table.setHeaderVisible(true);
	}
	
	private void initTable( Table table )
	{	

		// Set layout of the table
		FormData data = new FormData();
		// Attached at 1% and 99% of the dialog area, so the table stretches with the dialog width;
		// the buttons sit 10 pixels below it.
		data.top = new FormAttachment(1, 0);
		data.left  = new FormAttachment(1, 0);
		data.right  = new FormAttachment(99,0);
		data.height = (convertVerticalDLUsToPixels(150));
		data.width = (convertHorizontalDLUsToPixels(350));
		table.setLayoutData(data);
		
		// Add listener to the table for selction changes
		table.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				// Any selection enables Edit and Delete; they are disabled again only when the
				// table is rebuilt after a new or delete action.
				selectedItem = (TableItem) e.item;
				editProp.setEnabled(true);
				delProp.setEnabled(true);
			}
		});
	}
	
	private void createContents(Table table)
	{  
		
		//The table contents will display the list of system properties when the dialog
		//pops up.
		
		Properties properties = System.getProperties();
        // Get each key and place it in a String Array along with the value
        //
        Enumeration enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) 
        {
        	TableItem item = new TableItem (table, SWT.NONE);
            String key = (String)enumeration.nextElement();
            item.setText(0, key);
            item.setText(1, stringCheck(properties.getProperty(key)));
        }
	} 
	
	
	/*************************************
	 * 
	 * Performs a check on the table value strings
	 * and replaces carriage returns or line feeds,
	 * which screw up the table formatting, with spaces
	 * 
	 * 
	 * @param str
	 * @return str
	 *************************************/
	public String stringCheck (String str) 
	{
	    // When no CR (13) or LF (10) is present, the original string is returned unchanged;
	    // otherwise each one becomes a single space, so "a\r\nb" becomes "a  b" with the same
	    // length.
	    String origStr = "";
	    String tmpStr = origStr = str; 
	    boolean found = true;
	    StringBuffer sb = new StringBuffer();
	    sb.append(str);
	    // str.getBytes() throws on a null value, so every property key passed in must have a
	    // value.
	    int byteArray[] = new int[str.getBytes().length];
	    
	    for (int i=0; i< str.length(); i++)
	    {
	        if (str.charAt(i) == 13 || str.charAt(i) == 10)
	        {
	            found = false;
	            // Replacing one character with one space keeps the buffer indexes aligned with
	            // str, so position i stays valid for the whole loop.
	            sb.replace(i, i + 1, " ");
	        }
	    }
	    if (found)
	        tmpStr = origStr;
	    else
	        tmpStr = sb.toString();
	    
	    return tmpStr;
	}
	

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Only an OK button is offered; changes take effect right away, so there is nothing to
		// cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	} 
	
	
	public void widgetDefaultSelected(SelectionEvent arg0) {
 		
	}
	
	public void widgetSelected(SelectionEvent evt )
	{
		// Buttons and the key column are told apart by the string stored with setData; the value
		// column has no data, so clicking it matches no branch and does nothing.
		if ( NEWPROP_BUTTON_ID.equals(evt.widget.getData()) ) 
		{
			newProp();
		}
		else if ( EDITPROP_BUTTON_ID.equals(evt.widget.getData()) ) 
		{
			// Edit and Delete do nothing unless a row is selected, even if the button is enabled.
			if (selectedItem != null)
				editProp();
		}
		else if ( DELPROP_BUTTON_ID.equals(evt.widget.getData()) ) 
		{
			if (selectedItem != null)
				delProp();
		}
		else if ( KEY_COLUMN_DATA.equals(evt.widget.getData()) ) 
		{
			sortRowsByKey();
		}
		
	} // method widgetSelected
	
	/*
	 * Creates a new table entry
	 */
	private void newProp()
	{
		(new PlatformManagerNewPropertyDialog(getShell())).open();
		//Reset the table
		selectedItem = null;
		// The table is rebuilt from System.getProperties() after the new-property dialog closes,
		// so entries added there show up; the rebuild uses enumeration order, not the last sort.
		table.removeAll();
		createContents(table); 
		editProp.setEnabled(false);
		delProp.setEnabled(false);
	}
	
	/*
	 * Edits a table entry
	 */
	 private void editProp( )
	 {
		(new PlatformManagerEditPropertyDialog(getShell())).open();
		
	 }
	 
	 /*
	  * Delete property from the system
	  */
	 private void delProp()
	 {
		 Properties properties = System.getProperties();
		 // This removes the key from the JVM-wide system properties, not just from the table, so
		 // every other user of System properties in this process loses it.
		 properties.remove(selectedItem.getText(0));
		 selectedItem = null;
		 table.removeAll();
		 createContents(table);
		 editProp.setEnabled(false);
		 delProp.setEnabled(false);
	 }
	 
	 
	 /**
	  * Sort the rows by Key
	  */
	 private void sortRowsByKey() 
	 {
		TableItem[] items = table.getItems();
	    
	    // Determine how many rows there are in the table, and building a String list from them
	    //
	    String[] keyItems = new String[items.length];
	    
	    for (int z = 0; z < items.length; z++) 
	    {
	        // Only keys are sorted; each row's value is looked up again from System properties
	        // afterwards instead of being carried along with the key.
	        keyItems[z] = items[z].getText(0);
	    } // for (int z = 0; z < items.length; z++)
	    
	    // Each click on the key header flips the direction, so the first click sorts ascending,
	    // the next descending, and so on.
	    if (keySortFlag) 
	    {
	        // sort ascending
	    	
	        Arrays
	            .sort(
	                keyItems,
	                new Comparator() 
	                {
	                    // Collator uses the default locale's ordering rather than plain String
	                    // order, so case and accents sort the way a user would expect.
	                    Collator collator = Collator.getInstance(Locale.getDefault());
	                    public int compare(Object o1, Object o2) 
	                    {
	                        return collator.compare((String)o1, (String)o2);
	                    } // method compare
	                }); 
	        
	        keySortFlag = false;
	    }
	    else 
	    {
	        // sort descending
	        //
	        Arrays
	            .sort(
	                keyItems,
	                new Comparator() 
	                {
	                    Collator collator = Collator.getInstance(Locale.getDefault());
	                    public int compare(Object o1, Object o2) 
	                    {
	                        // The operands are swapped to sort descending with the same collator.
	                        return collator.compare((String)o2, (String)o1);
	                    }
	                }); 
	        keySortFlag = true;
	    }
	    
	    // Now populate the rows in the table with sorted key and value
	    //
	    Properties properties = System.getProperties();
	    // The rebuilt rows come from the snapshot of keys, so a property removed elsewhere in the
	    // meantime gets a null value, and stringCheck then throws.
	    String selectedKey = (selectedItem == null) ? null : selectedItem.getText(0);
	    selectedItem = null;
	    table.removeAll();
	    for (int z = 0; z < items.length; z++) 
	    {
	       TableItem item = new TableItem (table, SWT.NONE);
	       String key = keyItems[z];
	       item.setText(0, keyItems[z]);
	       item.setText(1, stringCheck(properties.getProperty(key)));
	       if (key.equals(selectedKey))
	       {
	           selectedItem = item;
	           table.setSelection(item);
	       }
	    } // for (int z = 0; z < items.length; z++)
	    
	 }  
}
