/*
 * Builds a workbench view that shows, in a tab folder, one tab per cached customer who has at
 * least one order, each tab holding the customer's image, a four-column order table and a Refresh
 * button. If no customer has orders, a single welcome tab with an image and a message is shown
 * instead. createPartControl reads the customer list once and builds the panel, updateData refills
 * every table by matching tab text to customer names, and focusPanel selects the tab whose text
 * equals the name set by setCustomer. A Refresh click refills the tables and keeps the current tab
 * selected, while a selection whose widget data is "Submit" disposes and rebuilds the whole
 * folder. The disposed flag records whether the folder has been torn down, and each scroller's
 * resize recomputes the content size so its scroll bars follow it.
 */
package com.ibm.pvc.samples.orderentry.richapp.views;

import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.common.Order;
import com.ibm.pvc.samples.orderentry.richapp.OrderEntryPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

/**
 * Displays all the orders of all the run-time cached customers and their status.
 */
public class OrderStatusView extends ViewPart implements SelectionListener, ControlListener
{
	/**
	 * Snapshot taken once in createPartControl; the index passed to createTab points into this
	 * array, and updatePanel rebuilds from it without reading the list again, so only orders are
	 * fresh after a rebuild.
	 */
	private Customer [] customers;
	
	/**
	 * Tab text that focusPanel selects; set by setCustomer or, on Refresh, from the currently
	 * selected tab.
	 */
	private String customer;
	
	/**
	 * Each createTab call overwrites this and container, so both hold the widgets of the tab built
	 * last.
	 */
	private ScrolledComposite scroller;
	
	private Composite container;
	
	private TabFolder folder;
	
	/**
	 * Order Status-Widget ID.
	 */	
	public static final String ID_ORDERSTATUS_VIEW = "com.ibm.pvc.samples.orderentry.richapp.views.OrderStatusView"; //$NON-NLS-1$
	
	/**
	 * Order Status-Widget position.
	 */
	public static final float POS_ORDERSTATUS_VIEW = 0.35f;

	/**
	 * Refresh button data.
	 */
	public static final String REFRESH_BUTTON_ID = "Refresh";	//$NON-NLS-1$
	
	/**
	 * Images folder name.
	 */
	private static final String IMAGE_FOLDER = "images";	//$NON-NLS-1$
	
	/**
	 * Empty screen image name.
	 */	
	private static final String IMAGE_WES_ID = "wes";	//$NON-NLS-1$
	
	/**
	 * Extension of the all of images.
	 */	
	private static final String IMAGE_EXTENSION = ".png";	//$NON-NLS-1$
	
	/**
	 * Order Status table height.
	 */	
	public static int TABLE_HEIGHT = 300;

	/**
	 * Order Status table width.
	 */	
	public static int TABLE_WIDTH = 500;
	
	/**
	 * Table ID.
	 */
	private static final String TABLE_ID = "org.eclipse.swt.widgets.Table";		//$NON-NLS-1$	
	
	private Color white = null;
	
	/**
	 * True between disposing the folder and building a new one, and after dispose(); Refresh and
	 * Submit do nothing while it is set.
	 */
	private boolean disposed = false;
		
	/**
	 * Kept so updatePanel can build a new tab folder in the same parent.
	 */
	private Composite parent;	// Parent Composite

	/**
	 * Creates widget primally view.
	 */
	
	public void createPartControl(Composite parent)
	{		
		// System colors belong to the Display, so this one is never disposed here.
		white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
	
		this.parent = parent;
		
		// FillLayout makes the single tab folder fill the whole view.
		parent.setLayout(new FillLayout());
				
		parent.setBackground(white);
		
		// initializing Order Status view
		
		customers = (Customer[]) OrderEntryPlugin.getServiceTracker().getCustomerList().toArray(new Customer[0]);
		
		createPanel(parent);
	}
	
	/**
	 * Creates Order Status view.
	 *
	 * @param	parent	Parent composite
	 */
	
	private void createPanel(Composite parent)
	{		
		// Returns quietly if the view's parent is gone, leaving folder as it was.
		if (parent.isDisposed() == true)
		{
			return;
		}
		
		// creating tab folder
				
		folder = WidgetFactory.createTabFolder(parent, SWT.FLAT | SWT.BORDER);
		
		if (isOrderExists() == true)
		{
			for (int i = 0; i < customers.length; i++)
			{
				// Only customers with orders get a tab, but the customer index is passed on, so
				// tab and customer indices can differ: with customers A (no orders) and B (two
				// orders) there is one tab "B" built by createTab(folder, 1).
				if (((Order[]) OrderEntryPlugin.getServiceTracker().getCustomerOrders(customers[i].getId()).toArray(new Order[0])).length != 0)
				{
					TabItem t = WidgetFactory.createTabItem(folder, SWT.FLAT, customers[i].getName());
		
					t.setControl(createTab(folder, i));
				}
			}
	
			// createTab leaves the tables empty, so they are filled here, then the tab matching
			// customer is selected if one exists.
			updateData();
	
			focusPanel();
		}
		else
		{
			TabItem t = WidgetFactory.createTabItem(folder, SWT.FLAT, Messages.getString("WELCOME_TITLE")); //$NON-NLS-1$
			
			// An id of -1 makes createTab build the welcome content instead of a customer table.
			t.setControl(createTab(folder, -1));
		}
	}
	
	/**
	 * Creates Order Status tabs.
	 *
	 * @param	parent	Parent composite
	 * @param	id		Customer's index.
	 */
	
	private Control createTab(Composite parent, int id)
	{
		scroller = WidgetFactory.createScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL, white,
			new GridData(GridData.FILL_BOTH));
		
		container = WidgetFactory.createComposite(scroller, SWT.NONE, white,
			WidgetFactory.createGridLayout(2, true));
					
		// The view listens to every tab's scroller, so controlResized runs for any of them.
		scroller.addControlListener(this);
			
		scroller.setContent(container);
		
		if (id != -1)
		{		
			try
			{
				// The path is images/<customer image>.png, e.g. an image value of "x" gives
				// "images/x.png".
				URL imagesEntry = Platform.getBundle(OrderEntryPlugin.getBundleSymbolicName()).getEntry(new StringBuffer(IMAGE_FOLDER).append('/').append(customers[id].getImage()).append(IMAGE_EXTENSION).toString());
				
				Image image = loadImage(imagesEntry, container);
				
				WidgetFactory.createLabel(container, SWT.NONE, white, image,
					WidgetFactory.createGridData(150, 50, 75, 2, 1, GridData.HORIZONTAL_ALIGN_BEGINNING));
			}
			catch (Throwable t)
			{	
				// A missing entry or unreadable image lands here; the tab is still built, only
				// without the image label.
				OrderEntryPlugin.getLogger().log(1, Messages.getString("ERROR_NO_IMAGE", customers[id].getImage())); //$NON-NLS-1$
			}

			// Spans both columns of the two-column grid, so the Refresh button goes on the next
			// row.
			Table orderStatus = WidgetFactory.createTable(container, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL,
				WidgetFactory.createGridData(TABLE_WIDTH, TABLE_HEIGHT, 75, 2, 1, GridData.HORIZONTAL_ALIGN_BEGINNING));
	
			// creating table columns
	
			for (int i = 0; i < 4; i++)
			{
				// Every column is 500 / 4 = 125 pixels wide, and the column order matches the text
				// array fillTable writes.
				switch (i)
				{
					case 0:
						WidgetFactory.createTableColumn(orderStatus, 4, i, Messages.getString("STATUS_ORDER"), TABLE_WIDTH / 4); //$NON-NLS-1$
						break;
					case 1:
						WidgetFactory.createTableColumn(orderStatus, 4, i, Messages.getString("COMMON_CANS"), TABLE_WIDTH / 4); //$NON-NLS-1$
						break;
					case 2:
						WidgetFactory.createTableColumn(orderStatus, 4, i, Messages.getString("COMMON_BOTTLES"), TABLE_WIDTH / 4); //$NON-NLS-1$
						break;
					case 3:
						WidgetFactory.createTableColumn(orderStatus, 4,  i, Messages.getString("STATUS_STATUS"), TABLE_WIDTH / 4); //$NON-NLS-1$
						break;
					default:
						break;
				}
			}

			// REFRESH_BUTTON_ID is stored as the button's data; widgetSelected recognises the
			// click by comparing that data.
			Button refresh = WidgetFactory.createButton(container, SWT.FLAT | SWT.PUSH, Messages.getString("STATUS_REFRESH"), REFRESH_BUTTON_ID, //$NON-NLS-1$
				WidgetFactory.createGridData(75, 30, 75, 1, GridData.END));

			refresh.addSelectionListener(this);
		}
		else
		{
			try
			{
				// The same path IMAGE_FOLDER, IMAGE_WES_ID and IMAGE_EXTENSION would form, written
				// as one literal.
				URL imagesEntry = Platform.getBundle(OrderEntryPlugin.getBundleSymbolicName()).getEntry("images/wes.png");
				
				Image image = loadImage(imagesEntry, container);
				
				WidgetFactory.createLabel(container, SWT.NONE, white, image,
					WidgetFactory.createGridData(150, 200, 0, 2, 2, GridData.HORIZONTAL_ALIGN_CENTER));
			}
			catch (Throwable t)
			{
				OrderEntryPlugin.getLogger().log(1, Messages.getString("ERROR_NO_IMAGE", IMAGE_WES_ID)); //$NON-NLS-1$
			}
			
			WidgetFactory.createLabel(container, SWT.NONE, Messages.getString("STATUS_NO_CUSTOMER_ORDERS"), white, //$NON-NLS-1$
				WidgetFactory.createGridData(TABLE_WIDTH, 30, 250, 2, 2, GridData.HORIZONTAL_ALIGN_FILL));
		}
			
		// The content gets its preferred size and the scroller its minimum size, so scroll bars
		// appear once the view is smaller than the content.
		container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		scroller.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));		
			
		return scroller;		
	}

	/**
	 * Sets the customer's name.
	 *
	 * @param	willBeFocused	Name of customer 
	 */
	
	public void setCustomer(String willBeFocused)
	{
		customer = willBeFocused;
	}
	
	/**
	 * Creates Order Status view.
	 */
	
	private void updatePanel()
	{
		// Disposing the folder disposes all tabs and their containers, which fires loadImage's
		// listeners and releases the images.
		if (isDisposed() == false)
		{
			// deleting Order Status view
			
			folder.dispose();
			
			disposed = true;
		}
		
		// creating new Order Status view
		
		createPanel(parent);
		
		// Without a new layout pass the freshly built folder would not be sized inside the
		// FillLayout parent.
		parent.layout();
		
		disposed = false;
	}
	
	/**
	 * Populate Order Status widgets.
	 */
	
	public void updateData()
	{
		// Returns when the folder was disposed, e.g. between disposePanel and a rebuild.
		if (folder.isDisposed() == true)
		{
			return;
		}
	
		try
		{
	     	TabItem tabItems[] = (TabItem[]) folder.getItems();
	
	     	for (int j = 0; j < tabItems.length; j++)
	     	{
				for (int i = 0; i < customers.length; i++)  // 'for' for customers
				{
					// Tabs are matched to customers by name, so a welcome tab matches none and
					// every customer sharing a tab's name refills it.
					if (tabItems[j].getText().equals(customers[i].getName()) == true)  // 'if' customer 
					{
						Order[] orders = (Order[]) OrderEntryPlugin.getServiceTracker().getCustomerOrders(customers[i].getId()).toArray(new Order[0]);

				     	Composite tabScroller = (Composite) tabItems[j].getControl();

				     	// Depends on createTab's structure: the scroller's first child is the
				     	// two-column container.
				     	Composite tabContainer = (Composite) ((ScrolledComposite) tabScroller).getChildren()[0];
				     		     
				     	Control controls[] = (Control[]) tabContainer.getChildren();
	
						for (int k = 0; k < controls.length; k++)
						{ 
							// Compares the exact class name, so only a plain Table is filled, not
							// a subclass.
							if (controls[k].getClass().getName().equals(TABLE_ID) == true)	// 'if' it's Table
							{
								fillTable((Table) controls[k], orders);
							}
						}	 
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure ends the whole update at that point and is logged once.
			OrderEntryPlugin.getLogger().log(1, Messages.getString("ERROR_CANNOT_UPDATE")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Reads an image of this bundle; it is disposed together with the given widget.
	 */
	private Image loadImage(URL entry, Composite owner) throws IOException
	{
		// The stream is closed even if the Image constructor fails; on success the dispose
		// listener ties the image's lifetime to its owner, since SWT images hold system resources
		// that garbage collection does not release.
		InputStream in = entry.openStream();
		final Image image;
		try
		{
			image = new Image(owner.getDisplay(), in);
		}
		finally
		{
			in.close();
		}
		owner.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				image.dispose();
			}
		});
		return image;
	}
	
	/**
	 * Populate table with data.
	 *
	 * @param	table		Status table.
	 * @param	orders		Array of orders.
	 */
	
	private void fillTable(Table table, Order[] orders)
	{
		// Rows are cleared first so repeated refreshes do not pile up duplicates.
		table.removeAll();
		
		for (int t = 0; t < orders.length; t++)
		{
			try
			{
				TableItem tableItem = new TableItem(table, 4, t); 

				String status = orders[t].getStatus();
				
				// Known status codes are shown as localized text; any other value is shown as it
				// is.
				if (status.equals(Order.QUEUED))
				{
					status = Messages.getString("STATUS_QUEUED"); //$NON-NLS-1$
				}
				else if (status.equals(Order.CONFIRMED))
				{
					status = Messages.getString("STATUS_CONFIRMED"); //$NON-NLS-1$
				}
				else if (status.equals(Order.SHIPPED))
				{
					status = Messages.getString("STATUS_SHIPPED"); //$NON-NLS-1$
				}

				tableItem.setText(new String[] {orders[t].getOrderId(), orders[t].getCansOrdered(), orders[t].getBottlesOrdered(), status});
			}
			catch (Throwable t2)
			{
				// A failure, such as a null status, leaves that row in place and moves on to the
				// next order.
				OrderEntryPlugin.getLogger().log(1, Messages.getString("ERROR_CANNOT_POPULATE")); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Examines if any orders exist.
     * @return true, if is order exists
	 */
	
	private boolean isOrderExists()
	{
		// Stops at the first customer with at least one order.
		for (int i = 0; i < customers.length; i++)
		{
			if (((Order[]) OrderEntryPlugin.getServiceTracker().getCustomerOrders(customers[i].getId()).toArray(new Order[0])).length != 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Dispose Order Status panel.
	 */
	
	public void disposePanel()
	{
		// Sets the flag so Refresh and Submit are ignored until updatePanel rebuilds the folder.
		folder.dispose();
		
		disposed = true;
	}
	
	/**
	 * Check the widget status.
     * @return true, if widget is disposed
	 */
	
	public boolean isDisposed() 
	{	
		return disposed;
	}
	
	/**
	 * Set focus to customer's status tab.
	 */
	
	public void focusPanel()
	{
		if (folder.isDisposed() == true) 
		{	
			return;
		}
		
		TabItem[] tabItems = (TabItem[]) folder.getItems();
		
		for (int j = 0; j < tabItems.length; j++)
		{
			// No break, so if several tabs carry the same text the last one ends up selected; with
			// no match the selection stays unchanged.
			if (tabItems[j].getText().equals(customer) == true)
			{			
				folder.setSelection(j);

				((ScrolledComposite) tabItems[j].getControl()).setFocus();
			}
		}
	}
	
	/**
	 * Left empty; focus moves only through focusPanel.
	 */
	public void setFocus()
	{
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e)
	{
		// Refresh button
		
		if (((String) e.widget.getData()).equals(REFRESH_BUTTON_ID) == true)
		{
			if (isDisposed() == false)
			{
				updateData();
								
				// Stores the selected tab's text so the following focusPanel selects the same tab
				// again.
				customer = folder.getItem(folder.getSelectionIndex()).getText();
				
				focusPanel();
			}
		}
		
		// Submit button
			
		if (((String) e.widget.getData()).equals("Submit") == true) //$NON-NLS-1$
		{
			if (isDisposed() == false)
			{			
				// Rebuilding reads the orders again and creates tabs for customers who have just
				// gained orders.
				updatePanel();
				
				updateData();
			
				focusPanel();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose()
	{
		// Set before the part is torn down so later selection events take no action.
		disposed = true;
		
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlResized(ControlEvent e)
	{
		// Works on the container field, the content of the tab built last, whichever scroller
		// raised the event.
		container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		scroller.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		container.layout();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlMoved(ControlEvent e)
	{
	}
}
