package com.ibm.pvc.samples.orderentry.richapp.views;

import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.richapp.OrderEntryPlugin;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

/**
 * This Eclipse view provides GUI for ordering products. Allows selection of customer
 * names, number of cans/bottles of products from combolist.  
 * 
 */
public class NewOrderView 
		extends ViewPart
		implements SelectionListener, ControlListener, ModifyListener, IPerspectiveListener {
	
	//private view component fields
	private Customer      customers[];  
	private ScrolledComposite scroller; 
	private Composite container;          
	/**
	 * Package-visible so code in this package can read the combos directly.
	 */
	Combo customerNames;
	Combo noOfBottles;       
	Combo noOfCans;	 	
	private Button submit;

	// widget ids and combo contents
	public static final String SUBMIT_BUTTON_ID = "Submit";
	public static final String CANS_COMBO_ID   = "Cans";
	public static final String BOTTLES_COMBO_ID= "Bottles";
	/**
	 * Quantities offered for cans and bottles; index 0, "0", is the reset value and counts as no
	 * order.
	 */
	public static final String COMBO_CONTENTS[] = {"0", "50", "100", "150", "200", "250"};

	//public ui constants
	public static final String ID_NEWORDER_VIEW    = "com.ibm.pvc.samples.orderentry.richapp.views.NewOrderView";
	public static final String ID_ORDERENTRY_PERS  = "com.ibm.pvc.samples.orderentry.richapp.OrderEntryPerspective";

	/**
	 * Share of the layout given to the new order view; the perspective places it left of the
	 * editor area.
	 */
	public static final float POS_NEWORDER_VIEW   = .65f;

	private static final String IMAGE_FOLDER    = "images";
	private static final String IMAGE_WES_ID    = "wes";
	private static final String IMAGE_EXTENSION = ".png";


	//Some colors 
	Color white = null;
	
	/**
	 * Construct the GUI view
	 * @param parent the composite the view is created in
	 */
	public void createPartControl(Composite parent) {	
		white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);		
		parent.setLayout( new GridLayout( 1, true ));
		parent.setBackground( white );
		
		// Taken once at view creation; customers added later do not appear until the view is
		// recreated.
		customers = (Customer[]) OrderEntryPlugin.getServiceTracker().getCustomerList().toArray( new Customer[0] );		 
		init( parent );	
	}
	
	/**
	 * Set Focus
	 */
	public void setFocus() {
	}
	
	/**
	 * Initialize the Scroller that contains the panel used by this view	
	 * @param parent the composite on which this scrolled composite needs to be added
	 */
	private void init( Composite parent ){
		if( parent.isDisposed() ) return;
		// Registers for perspective changes so the status view listener can be reattached after a
		// reset.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener( this );
		
		scroller = WidgetFactory.createScrolledComposite( parent, SWT.H_SCROLL|SWT.V_SCROLL, 
				white, new GridData( GridData.FILL_BOTH ));
		scroller.addControlListener( this );
		container = WidgetFactory.createComposite( scroller, 0, white,
				WidgetFactory.createGridLayout( 2, true ) );
		scroller.setContent( container );
		
		//Create UI for the Page
		createPanel( container );
		// The scrolled content must be sized explicitly, and its minimum size set, or scrollbars
		// never appear.
		container.setSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
		scroller.setMinSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
	}
	
	/**
	 * Creates the panel used by this view.
	 * Read the image from the images folder using the bundle and store it in an image for label
	 * @param parent the composite on which the panel's widgets are added
	 */
	private void createPanel( Composite parent ) {	
		try {	
			// A missing image is only logged; the rest of the panel is still built.
			Bundle bundle = Platform.getBundle(OrderEntryPlugin.getBundleSymbolicName());
			URL url = bundle.getEntry(IMAGE_FOLDER+"/"+IMAGE_WES_ID+IMAGE_EXTENSION);
			Image img = new Image( parent.getDisplay(), url.openStream() );
			
			WidgetFactory.createLabel(parent, 0, white, img, 
			WidgetFactory.createGridData(150, 200, SWT.NONE, 2, 2, 64 ));
		} catch (Throwable exception) {
			OrderEntryPlugin.getLogger().log( LogService.LOG_ERROR,  Messages.getString( "ERROR_NO_IMAGE", IMAGE_WES_ID ) );
		}		

		//Add all the widgets to the screen
		WidgetFactory.createLabel( parent, 0, Messages.getString( "NEWORDER_CUSTOMER" ), white,
				WidgetFactory.createGridData( 150, 35, 15 ));
		customerNames = WidgetFactory.createCombo( parent, SWT.READ_ONLY,
				WidgetFactory.createGridData( 100, 35 ));
		for( int i = 0; i < customers.length; i++ ){
			customerNames.add( customers[i].getName());
		}
		// Preselects the first customer so getID has a name to match; with an empty list no name
		// is set.
		if( customers.length > 0 )
			customerNames.setText(customers[0].getName());
		
		WidgetFactory.createLabel( parent, 0, Messages.getString( "NEWORDER_PRODUCT" ), white,
				WidgetFactory.createGridData( 150, 30, 15, 1, 2 ));
		WidgetFactory.createLabel( parent, 0, Messages.getString( "NEWORDER_CASES" ), white,
				WidgetFactory.createGridData( 100, 30, SWT.NONE, 1, 2 ));
		
		WidgetFactory.createLabel( parent, 0, Messages.getString( "COMMON_CANS" ), white,
				WidgetFactory.createGridData( 150, 30, 15 ));
		
		noOfCans = WidgetFactory.createCombo( parent, SWT.READ_ONLY, CANS_COMBO_ID, COMBO_CONTENTS, 
				WidgetFactory.createGridData( 50, 30));
		// Setting the text before adding the listener keeps the initial value from enabling
		// Submit.
		noOfCans.setText( COMBO_CONTENTS[0] );
		noOfCans.addModifyListener( this );
		
		WidgetFactory.createLabel( parent, 0, Messages.getString("COMMON_BOTTLES"), white,
				WidgetFactory.createGridData( 150, 30, 15 ));
		
		noOfBottles = WidgetFactory.createCombo( parent, SWT.READ_ONLY, BOTTLES_COMBO_ID, COMBO_CONTENTS, 
				WidgetFactory.createGridData( 50, 30));
		noOfBottles.setText( COMBO_CONTENTS[0] );
		noOfBottles.addModifyListener( this );

		submit = WidgetFactory.createButton( parent, SWT.PUSH|SWT.FLAT, 
				Messages.getString( "COMMON_SUBMIT"), SUBMIT_BUTTON_ID, WidgetFactory.createGridData( 75, 30, 15, 1, 3 ));
		submit.addSelectionListener( this );
		// Opening the status view here makes it listen to Submit as well; a null result from
		// getOrderStatusView is passed straight to addSelectionListener.
		submit.addSelectionListener( (SelectionListener) getOrderStatusView() );
		// Stays disabled until a quantity combo changes.
		submit.setEnabled( false );
	}
	
	/**
	 * Gets Number of Cans currently in the Combo List
	 * @return String - Number of Cans
	 */
	public String getCans(){
		return noOfCans.getText();		
	}
	
	/**
	 * Gets Number of Bottles currently in Combo List
	 * @return String - Number of Bottles
	 */	
	public String getBottles(){
		return noOfBottles.getText();
	}
	
	/**
	 * Gets Customer ID of the Customer currently in Combo List
	 * @return String - Customer ID
	 */	
	public String getID(){
		//return the ID of the Customer from the Customer Names passed
		for( int i=0; i<customers.length; i++ ) {
			// Matches by display name, so with duplicate names the first customer wins; returns
			// null when nothing matches.
			if( customerNames.getText().equals( customers[i].getName() ))
				return customers[i].getId();
		}
		return null;
	}


	/**
	 * Opens and Shows the Order Status View
	 * @return Object 
	 */
	private Object getOrderStatusView() {
		// Showing the view may also switch to the order entry perspective; on failure the error is
		// logged and null is returned.
		OrderStatusView ros = null;
		try{
			IWorkbench workBench = PlatformUI.getWorkbench();
			ros = (OrderStatusView) workBench.showPerspective( ID_ORDERENTRY_PERS, 
					workBench.getActiveWorkbenchWindow()).showView( "com.ibm.pvc.samples.orderentry.richapp.views.OrderStatusView" );
		} catch( Throwable exception ){
			OrderEntryPlugin.getLogger().log( LogService.LOG_ERROR, 
					Messages.getString( "ERROR_NO_VIEW", "com.ibm.pvc.samples.orderentry.richapp.views.OrderStatusView" ));
		}
		return ros;	
	}
	
	/**
	 * Default Selected listener	
	 * @param arg0 the selection event
	 */
	public void widgetDefaultSelected( SelectionEvent arg0) {
		// Nothing to do
	}

	/**
	 * Listener to the Submit Button. Submits the order if either of 
	 * Bottles or Cans has got some value.
	 * @param arg0 the selection event
	 */
	public void widgetSelected( SelectionEvent arg0) {
		//Is Submit button Pressed
		if( ( (String) arg0.widget.getData()).equals( SUBMIT_BUTTON_ID ) ) {
			//Check for Non Zero quantity for the Order
			if( getCans().equals( "0") && getBottles().equals( "0")) return;
			
			//Call the Submit order of the Order entry Service Tracker
			OrderEntryPlugin.getServiceTracker().submitOrder
			( getID(), getCans(), getBottles() );
			
			//Set the Customer for the order recently created
			( (OrderStatusView) getOrderStatusView()).setCustomer ( customerNames.getText() );
			
			//Reset the values in the Cans and Bottles display
			noOfCans.setText( COMBO_CONTENTS[0] );
			// These resets fire modifyText and re-enable Submit, so the following disable must
			// stay after them.
			noOfBottles.setText( COMBO_CONTENTS[0] );
			
			//Disable the Submit Button
			submit.setEnabled( false );
		}
	}

	/**
	 * Control moved listener	
	 * @param arg0 the control event
	 */	
	public void controlMoved(ControlEvent arg0) {
		// Nothing to do
	}
	
	/**
	 * Control resized listener. This listener resized the Composite when contents
	 * in the order entry view change
	 * @param arg0 the control event
	 */
	public void controlResized(ControlEvent arg0) {
		// Recomputes the content size on every resize so the scroller's range follows the panel.
		container.setSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
		scroller.setMinSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
		container.layout();
	}

	/**
	 * Modify Text Listener
	 * @param arg0 the modify event
	 */
	public void modifyText( ModifyEvent arg0 ) {
		//Check if the modification has occurred with Cans or Bottles Combo List
		if( arg0.widget.getData().equals( CANS_COMBO_ID ) || arg0.widget.getData().equals( BOTTLES_COMBO_ID ) ) {
			//Enable the Submit Button
			submit.setEnabled( true );
		}
	}

	/**
	 *  Checks if the perspective change to open a new perspective i.e OrderEntryPerspective
	 *  occurs then reset the Order Status View Listener informing the same about Selection
	 *  of a Customer.
	 * @param page
	 * @param perspective
	 * @param changeId
	 */
	public void perspectiveChanged( IWorkbenchPage page, 
			IPerspectiveDescriptor perspective, final String changeId) {
		// A perspective reset recreates the status view, so its Submit listener is reattached only
		// once the reset completes.
		if(( perspective != null ) && 
				( perspective.getId() != null ) && 
				( changeId != null )) {
			//Is the Order Entry Perspective and the Reset Complete Perspective change
			if( perspective.getId().equals( ID_ORDERENTRY_PERS ) 
					&& changeId.equals( IWorkbenchPage.CHANGE_RESET_COMPLETE ) ) {
				if(!submit.isDisposed()) 
					submit.addSelectionListener( (SelectionListener) getOrderStatusView() );
			}
		}
	}
	
	/**
	 * Is the Perspective on which the active view exist is activated
	 * @param page
	 * @param perspective
	 */
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		//Not caring if perspective is activated
	}

}
