/*
 * Side panel for entering a JNDI binding's name and string value and applying it to the naming
 * service. The list view starts each action by calling prepareToAdd, prepareToEdit or
 * prepareToRemove with itself, which records that view and the action type. OK then runs okAdd or
 * okEdit against the list view's current location, while a removal happens at once inside
 * prepareToRemove. After a successful add, and after any edit or removal, the panel refreshes the
 * list view's table and disables its own fields. createPartControl has to run before any of these,
 * since they all work on its widgets.
 */
package com.ibm.pvc.jndi.manager.views;

import com.ibm.pvc.jndi.manager.msgs.Messages;
import com.ibm.pvc.samples.orderentry.richapp.views.WidgetFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class BindingDetailView extends ViewPart implements SelectionListener, ControlListener, KeyListener, ModifyListener {

    public static final String ID_BINDINGDETAIL_VIEW = "com.ibm.pvc.jndi.manager.views.BindingDetailView";
    public static final float POS_BINDINGDETAIL_VIEW = 0.35f;

    public static final String LOCATION = "location=";
    public static final String CLASS = "class=";
    public static final String METHOD = "methods:";
    public static final String SEP1 = "~";
    public static final String SEP2 = "=";
    public static final String SEP3 = ",";
    public static final String SEP4 = ";";
    public static final String SEP5 = ":";
    
    /**
     * widgetSelected tells the two buttons apart by comparing each widget's data with these ids,
     * so the ids must stay distinct.
     */
    public static final String ID_OK = "ok";
    public static final String ID_CLEAR = "clear";
    public static final String ID_PERSIST = "persist";
    public static final String ID_JNDI_PROVIDER = "jndiProvider";
    public static final String ID_CLASS = "class";
    public static final String ID_TABLE = "table";
    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_REMOVE = 2;
    
    public static int TABLE_HEIGHT = 200;
    public static int TABLE_WIDTH = 300;

    private static final String[] predefinedClasses = {
        "java.lang.String"
    };
    
    private Color white = null;
    
    private ScrolledComposite scroller = null;
    private Composite container = null;
    private Label JNDILabel = null;
    private Label nameLabel = null;
    private Label valueLabel = null;
    private Text nameText = null;
    private Text valueText = null;
    private Button okButton = null;
    private Button clearButton = null;
   
    /**
     * The latest prepare call sets this and ok reads it. TYPE_REMOVE makes ok do nothing but reset
     * the panel.
     */
    private int actionType = TYPE_ADD;
    private Display display = null;

    /**
     * Only the prepare methods set this, so ok, okAdd and okEdit need one of them to have run
     * first.
     */
    private BindingListView listView = null;

    private Logger logger = Logger.getLogger(ID_BINDINGDETAIL_VIEW);

    public BindingDetailView() {
    }

    public void createPartControl(Composite parent) {
        display = parent.getDisplay();
        white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        scroller = WidgetFactory.createScrolledComposite(parent,
            SWT.H_SCROLL | SWT.V_SCROLL,
            null,
            new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        scroller.addControlListener(this);
        container = WidgetFactory.createComposite(scroller,
            SWT.NONE,
            null, 
            WidgetFactory.createGridLayout(2, false));
        scroller.setContent(container);
        createPanel(container);
        // The container is sized to its preferred size, and the same size becomes the scroller's
        // minimum, so scrollbars appear once the view is smaller than the form.
        container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scroller.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void createPanel(Composite panel) {
    	JNDILabel = WidgetFactory.createLabel(
            panel, 
    		SWT.NONE, 
            Messages.getString("BindingDetailView.JNDI"),
            null, 
            WidgetFactory.createGridData(200, 20, 10, 2));
    	nameLabel = WidgetFactory.createLabel(
            panel, 
            SWT.NONE, 
            Messages.getString("BindingDetailView.Name"),
            null, 
            WidgetFactory.createGridData(50, 15, 10));
        nameText = WidgetFactory.createText(
            panel, SWT.BORDER, 
            null, 
            "", 
            WidgetFactory.createGridData(150, 15, 10));
        // Only the name field is watched, because validate depends on the name alone and the value
        // may be left empty.
        nameText.addKeyListener(this);
        valueLabel = WidgetFactory.createLabel(
            panel, 
            SWT.NONE, 
            Messages.getString("BindingDetailView.Value"),
            null, 
            WidgetFactory.createGridData(50, 15, 10));
        valueText = WidgetFactory.createText(
            panel, 
            SWT.BORDER, 
            null, 
            "", 
            WidgetFactory.createGridData(150, 15, 10));
       okButton = WidgetFactory.createButton(
            panel, 
            SWT.NONE, 
            Messages.getString("BindingDetailView.OK"),
            ID_OK, 
            WidgetFactory.createGridData(100, 20, 10));
        clearButton = WidgetFactory.createButton(
            panel, 
            SWT.NONE, 
            Messages.getString("BindingDetailView.Clear"),
            ID_CLEAR, 
            WidgetFactory.createGridData(100, 20, 10));
        // The fields start disabled. clear then runs validate, which sees a disabled, empty name
        // field and turns both buttons off.
        setAllDisabled();
        okButton.addSelectionListener(this);
        clearButton.addSelectionListener(this);
        clear();
    }

    public boolean isDisposed() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
        String id = (String)e.widget.getData();
        if (id.equals(ID_OK)) {
            ok();
        } else if (id.equals(ID_CLEAR)) {
            clear();
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }
	
    public void clear() {
        nameText.setText("");
        valueText.setText(""); 
        validate();
        clearButton.setEnabled(false);
    }
    
    public void ok() {
        if (actionType == TYPE_ADD ) {
            okAdd();
        } else if (actionType == TYPE_EDIT ) {
            okEdit();
        }
        // This reset also runs when okAdd returned early on a duplicate name or a failed bind, so
        // the typed text is lost in those cases too.
        clear();
        listView.setEditButtonEnabled(false);
        listView.setRemoveButtonEnabled(false);
        listView.setFocus();
    }

    public void okAdd() {
    	String fullName = null;
        try {
        	TableItem[] items = listView.tableViewer.getTable().getItems();
        	for (int i=0; i < items.length; i++) {
        		// A name that exactly matches the first column of any row in the table is refused
        		// with a dialog, and nothing is bound.
        		if (items[i].getText(0).equals(this.nameText.getText())) {
        			MessageDialog.openInformation(this.getSite().getShell(),
        				Messages.getString("BindingDetailView.existingTitle"),
        				Messages.getString("BindingDetailView.exist"));
        			return;
        		}
        	}
        	// A location of "/" is the root, so the name is used alone. Otherwise, location "a/b"
        	// and name "x" give "a/b/x".
        	if (!listView.getCurrentLocation().equals("/"))
        		fullName = listView.getCurrentLocation() + "/" + nameText.getText();
        	else
        		fullName = nameText.getText();
        	// Adding binds through a new InitialContext, whereas editing and removing use the list
        	// view's current context. The value is always bound as a String.
        	new InitialContext().bind(fullName, valueText.getText());
        } catch (NamingException exception) {
            exception.printStackTrace();
            logger.logp(Level.SEVERE, ID_BINDINGDETAIL_VIEW,
                "okAdd", "severe stacktrace", exception);
            MessageDialog.openError(this.getSite().getShell(),
                Messages.getString("BindingDetailView.JNDI"), exception.toString());
            return;
        } 
        // fullName is always set here, because a failed bind returns above.
        // With slash greater than 0, a name such as "a/b/x" adds "a/b" to the location list, while
        // a name with no slash or a leading slash adds nothing.
        int slash = fullName.lastIndexOf('/');
        if (slash > 0) {
            String location = fullName.substring(0, slash);
            listView.addLocationToList(location);
        }
        listView.addProviderToList(listView.getCurrentProvider());
        listView.refreshTable();
        setAllDisabled();
    }

    public void okEdit() {
        try {
        	String fullName = null;
        	if (!listView.getCurrentLocation().equals("/"))
        		fullName = listView.getCurrentLocation() + "/" + nameText.getText();
        	else
        		fullName = nameText.getText();
        	// rebind replaces whatever is bound under the full name, or creates it. The name field
        	// stays editable, so a changed name binds a new entry and leaves the old one as it
        	// was.
        	listView.getCurrentContext().rebind(fullName, valueText.getText());
        } catch (NamingException exception) {
            exception.printStackTrace();
            logger.logp(Level.SEVERE, ID_BINDINGDETAIL_VIEW,
                "okEdit", "severe stacktrace", exception);
            MessageDialog.openError(this.getSite().getShell(),
                Messages.getString("BindingDetailView.JNDI"), exception.toString());
        } 
        // Unlike okAdd, a naming failure still falls through to here, so the table is refreshed
        // and the combos locked by prepareToEdit are unlocked in every case.
        listView.refreshTable();
        setAllDisabled();
        listView.pCombo.setEnabled(true);
        listView.lCombo.setEnabled(true);
    }
    
    public synchronized void prepareToAdd(BindingListView bindingListView) {
        actionType = TYPE_ADD;
        // The fields are enabled, but OK and Clear stay off until validate sees a non-empty name.
        listView = bindingListView;
        setJNDIWidgetsEnabled(true);
        clear();
        validate();
    }

    public synchronized void prepareToEdit(BindingListView bindingListView) {
        actionType = TYPE_EDIT;
        listView = bindingListView;
       
        // At least one row must be checked. The first checked row must be a Binding holding a
        // String, and only that binding is edited.
        Binding binding = (Binding)listView.tableViewer.getCheckedElements()[0];
        String fullName = null;
        if (!listView.getCurrentLocation().equals("/"))
        	fullName = listView.getCurrentLocation() + "/" + binding.getName();
        else
        	fullName = binding.getName();
        String value = (String)binding.getObject();
        // The provider and location combos are locked while editing, so the current location that
        // okEdit uses stays the one the binding was read from.
        listView.pCombo.setEnabled(false);
        listView.lCombo.setEnabled(false);
        setJNDIWidgetsEnabled(true);
        clear();
        // The fields are filled after clear, and the validate call that follows enables OK because
        // the name is non-empty.
        nameText.setText(binding.getName());
        valueText.setText(value);
        validate();
    }

    public synchronized void prepareToRemove(BindingListView bindingListView) {
        actionType = TYPE_REMOVE;
        listView = bindingListView;
        clear();
        Object[] objects = listView.tableViewer.getCheckedElements();
        // Each checked binding is unbound at once, with no confirmation and no use of OK, and the
        // table is refreshed after each one.
        try {
        	for (int i=0; i< objects.length; i++) {
        		Binding binding = (Binding)objects[i];
        		String fullName = null;
        		if (!listView.getCurrentLocation().equals("/"))
        			fullName = listView.getCurrentLocation() + "/" + binding.getName();
        		else
           			fullName = binding.getName();
        		listView.getCurrentContext().unbind(fullName); 	        
        		listView.getCurrentContext().removeFromEnvironment(fullName); 	        
     		    listView.refreshTable();
        	}
        } catch (NamingException exception) {
	        exception.printStackTrace();
	        logger.logp(Level.SEVERE, ID_BINDINGDETAIL_VIEW,
	            "prepareToRemove", "severe stacktrace", exception);
        }
        
        clear();
        setAllDisabled();
    }

    public void setAllDisabled() {
        setJNDIWidgetsEnabled(false);
        okButton.setEnabled(false);
        clearButton.setEnabled(false);
    }

    public void setJNDIWidgetsEnabled(boolean yesno) {
        nameLabel.setEnabled(yesno);
        nameText.setEnabled(yesno);
        valueLabel.setEnabled(yesno);
        valueText.setEnabled(yesno);
    }

    public void controlMoved(ControlEvent e) {
    }

    public void controlResized(ControlEvent e) {
    }

	public void keyPressed(KeyEvent e) {
		validate();
	}

	/**
	 * keyPressed runs before the typed character reaches the field, so the check in keyReleased is
	 * the one that sees the new text.
	 */
	public void keyReleased(KeyEvent e) {
		validate();
	}
   
	public void modifyText(ModifyEvent e) {
		validate();
	}

	public void validate() {
		String name = nameText.getText();
		// OK and Clear are enabled together only when the name field is enabled and holds at least
		// one character. The value may be empty.
		if (nameText.isEnabled() && name.length() > 0) {
			okButton.setEnabled(true);
			clearButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
			clearButton.setEnabled(false);
		}
	}
    
	public void disposePanel() {
	}
	
	public void setFocus() {
		nameText.setFocus();
	}
}
