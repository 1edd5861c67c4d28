/*
 * Builds an Eclipse view for inspecting and controlling the platform's installed bundles: a tree
 * on the left lists applications, web applications and features, and a table on the right lists
 * bundles with action buttons beneath it. createPartControl builds the tree first, then the
 * scrolled controls area, and only then selects the runtime tree item, because that step needs
 * both the tree and the table. A single selection listener routes tree and button events by the
 * String tag stored in each widget's data. Button handlers act on the table's selected bundle IDs
 * through table.getBundles(). The text for the headers, constraints, services and packages
 * dialogs, and the garbage-collection memory readings, is kept in static fields and read back
 * through static getters.
 */
package com.ibm.pvc.platform.manager.richapp;

import com.ibm.pvc.platform.manager.core.internal.Applications;
import com.ibm.pvc.platform.manager.core.internal.Features;
import com.ibm.pvc.platform.manager.core.internal.WebApplications;
import com.ibm.pvc.platform.manager.core.msgs.Messages;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerConstraintsDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerGCDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerHeadersDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerNoSelectionWarningDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerPackagesDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerPropertiesDialog;
import com.ibm.pvc.platform.manager.richapp.dialogs.PlatformManagerServicesDialog;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

public class PlatformManagerView extends ViewPart implements ControlListener, SelectionListener {
    public static final String ID_PLATFORMMGR_VIEW = "com.ibm.pvc.platform.manager.richapp.PlatformManagerView"; //$NON-NLS-1$
    
    /**
     * Captured from the UI thread in createPartControl.
     */
    private Display display;
    
    private Tree tree;
    private PlatformManagerTable table;
    
    private Button start;
    private Button stop;
    private Button gc;
    private Button properties;
    private Button headers;
    private Button diag;
    private Button services;
    
    private static final String START_BUTTON_ID        = "PlatformManagerView.Start"; //$NON-NLS-1$
    private static final String STOP_BUTTON_ID         = "PlatformManagerView.Stop"; //$NON-NLS-1$
    private static final String GC_BUTTON_ID           = "PlatformManagerView.GC"; //$NON-NLS-1$
    private static final String PROPERTIES_BUTTON_ID   = "PlatformManagerView.Properties"; //$NON-NLS-1$
    private static final String HEADERS_BUTTON_ID      = "PlatformManagerView.Headers"; //$NON-NLS-1$
    private static final String DIAG_BUTTON_ID         = "PlatformManagerView.Diag"; //$NON-NLS-1$
    private static final String SERVICES_BUTTON_ID     = "PlatformManagerView.Services"; //$NON-NLS-1$
    private static final String PACKAGES_BUTTON_ID     = "PlatformManagerView.Packages"; //$NON-NLS-1$
    private static final String APP_TREE_ID            = "PlatformManagerView.Application"; //$NON-NLS-1$
    
    /**
     * Bounds used by controlResized to clamp the table size, and margins subtracted from the
     * scroller size before clamping. The title label also starts at TABLE_MIN_WIDTH.
     */
    public static int TABLE_MAX_HEIGHT = 600;
    public static int TABLE_MAX_WIDTH = 800;
    public static int TABLE_MIN_HEIGHT = 150;
    public static int TABLE_MIN_WIDTH = 300;
    public static int MARGIN_HEIGHT = 200;
    public static int MARGIN_WIDTH = 100;
    
    private Label title;
    private ScrolledComposite scroller;
    private Composite container;
    
    /**
     * Becomes true when either the application list or the web application list comes back null.
     */
    private boolean isEclipsePDE = false;
    
    /**
     * Free-memory readings taken by doGC before and after collection. They are static, so the
     * values are shared by every instance and outlive the call.
     */
    private static long before;
    private static long after;
    
    /**
     * Report text built by the view* methods just before each dialog opens, then exposed through
     * the matching static getters. Each new report overwrites the previous one.
     */
    private static String pluginHeaders;
    private static String pluginConstraints;
    private static String pluginServices;
    private static String pluginPackages;
    
    /**
     * Created in addAllInstalledFeatures and reused by the recursive addFeature calls.
     */
    private Features features;
    
    public void createPartControl( Composite parent ) {
        display = Display.getCurrent();
        
        parent.setLayout( new FillLayout() );
        // Left pane holds the tree and right pane holds the title, table and buttons. The weights
        // at the end give them 25% and 75% of the width.
        SashForm sform = new SashForm( parent, SWT.HORIZONTAL );
        sform.setLayout( new FillLayout() );
        
        Composite treeContainer = new Composite( sform, SWT.NONE );
        treeContainer.setLayout( new FillLayout() );
        initConfigurationTree( treeContainer );
        
        Composite controlsContainer = new Composite( sform, SWT.NONE );
        controlsContainer.setLayout( new GridLayout (1, true) );
        controlsContainer.setBackground( parent.getDisplay().getSystemColor( 1 ) );
        initConfigurationControls( controlsContainer );
        
        // Must come after both panes are built, because it selects a tree item and fills the
        // table.
        setDefaultSelection();
        sform.setWeights( new int[] { 25, 75 } );
    }

    public void setFocus() {
    } 
    
    /**
     * The tree must be created before the installed items are added, since every group item is a
     * child of the tree field.
     */
    private void initConfigurationTree( final Composite parent ) {
        createTree( parent );
        getInstalledAppsAndFeatures();
    }
    
    /**
     * Single selection is what lets widgetSelected read only items[0] of the selection. The
     * APP_TREE_ID data tag is how widgetSelected tells tree events from button events.
     */
    private void createTree( Composite parent ) {
        FormData layoutdata = new FormData();
        layoutdata.top = new FormAttachment( 5, 0 );
        layoutdata.left = new FormAttachment( 5, 0 );
        
        tree = new Tree( parent, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL );
        tree.setLayoutData( layoutdata );
        tree.setData( APP_TREE_ID );
        tree.addSelectionListener( this );
    }
    
    /**
     * Top-level items appear in creation order, so the runtime item is added last and sits below
     * the application, web application and feature groups. setDefaultSelection finds it by its
     * localized text, not by position.
     */
    private void getInstalledAppsAndFeatures() {
        addAllInstalledApps();
        addAllInstalledWebApps();
        
        addAllInstalledFeatures();
        
        TreeItem root = new TreeItem( tree, SWT.NONE );
        root.setText( Messages.getString( "PlatformManagerView.CurrentPluginConfigurationTag" ) ); //$NON-NLS-1$
        root.setExpanded( true );
    }
    
    /**
     * Adds a group item with one child per installed application name. A null list adds no group
     * and sets isEclipsePDE. An empty array still adds an empty group.
     */
    private void addAllInstalledApps() {
        //Get only installed applications
        String[] allApps = new Applications().getInstalledApps();
        // Only null is treated as "no information"; a zero-length array takes this branch.
        if ( allApps != null ) {
            TreeItem item = new TreeItem( tree, SWT.NONE );
            item.setText( Messages.getString( "PlatformManagerView.CurrentAppConfigurationTag" ) ); //$NON-NLS-1$
            item.setExpanded( true );
            
            for ( int i = 0; i < allApps.length; i++ ) {
                TreeItem subItem = new TreeItem( item, SWT.NONE );
                subItem.setText( allApps[ i ] );
            }
        } else {
            //No application information available: treated as an Eclipse PDE run
            isEclipsePDE = true;
        }
    }
    
    /**
     * Same shape as addAllInstalledApps, but for web applications. A null list also sets
     * isEclipsePDE.
     */
    private void addAllInstalledWebApps() {
        //Get only installed webapps
        String[] allWebApps = new WebApplications().getInstalledWebApps();
        if ( allWebApps != null ) {
            TreeItem item = new TreeItem( tree, SWT.NONE );
            item.setText( Messages.getString( "PlatformManagerView.CurrentWebAppConfigurationTag" ) ); //$NON-NLS-1$
            item.setExpanded( true );
            
            for ( int i = 0; i < allWebApps.length; i++ ) {
                TreeItem subItem = new TreeItem( item, SWT.NONE );
                subItem.setText( allWebApps[ i ] );
            }
        } else {
            //No web application information available: treated as an Eclipse PDE run
            isEclipsePDE = true;
        }
    }
    
    /**
     * Any exception thrown while listing or adding features is caught here and abandons the rest
     * of the feature group. Groups and children already added stay in the tree, so the group can
     * end up partly filled.
     */
    private void addAllInstalledFeatures() {
        features = new Features();
        
        //Get features
        try {
            String[] allFeatures = features.getInstalledFeatures();
            
            if ( allFeatures != null ) {
                TreeItem item = new TreeItem( tree, SWT.NONE );
                item.setText( Messages.getString( "PlatformManagerView.CurrentFeatureConfigurationTag" ) ); //$NON-NLS-1$
                item.setExpanded( true );
                
                for ( int i = 0; i < allFeatures.length; i++ ) {
                    // Each top-level feature is expanded recursively by addFeature.
                    addFeature( allFeatures[ i ], item );
                }
            }
        } catch ( Exception e ) {
            //Features are unavailable; they are left out of the tree.
        }
    }
    
    /**
     * Adds the feature as a child of featureItem, then nests its included features recursively
     * beneath it, then lists its plugin IDs as leaves. For example, feature A including feature B
     * gives A > B > (B's plugins), followed by A's own plugins under A.
     */
    private void addFeature( String feature, TreeItem featureItem ) throws Exception {
		TreeItem item = new TreeItem( featureItem, SWT.NONE );
		item.setText( feature );
		
		//Adds the features included by this feature.
        String[] includedFeatures = features.getIncludedFeatures( feature );
        // A null list of included features means there is nothing to nest; an empty array behaves
        // the same way.
        if ( includedFeatures != null ) {
            for ( int j = 0; j < includedFeatures.length; j++ ) {
                addFeature( includedFeatures[ j ], item );
            }
        }
		
		//Checks for included plugins for this given feature.
        String[] pluginIDs = features.getPluginEntry( feature );
        // The plugin list is not null-checked here. A null would throw NullPointerException, which
        // propagates to the catch in addAllInstalledFeatures and stops the feature group there.
        for ( int k = 0; k < pluginIDs.length; k++ ) {
            TreeItem pluginItem = new TreeItem( item, SWT.NONE );
            pluginItem.setText( pluginIDs[ k ] );
        }
    }
    
    /**
     * The table and buttons live in a FormLayout container inside a ScrolledComposite, so
     * scrollbars appear when the pane is smaller than the container's minimum size.
     */
    private void initConfigurationControls( final Composite parent ) {
        scroller = new ScrolledComposite( parent, SWT.H_SCROLL | SWT.V_SCROLL);
        scroller.setBackground( parent.getDisplay().getSystemColor( 1 ) );
        scroller.setExpandHorizontal( true );
        scroller.setExpandVertical( true );
        // The listener is registered before the table exists, which is why controlResized returns
        // early while table is still null.
        scroller.addControlListener( this );
        
        GridData gd = new GridData( GridData.FILL_BOTH );
        scroller.setLayoutData( gd );
       
        container = new Composite( scroller, SWT.NONE );
        scroller.setContent( container );
        container.setLayout( new FormLayout() );
        container.setBackground( parent.getDisplay().getSystemColor( 1 ) );
        
        createTitle( container );
        table = new PlatformManagerTable( container );
        createButtons( container );
        
        // The container is sized to its preferred size, and the same size becomes the scroller's
        // minimum. Below that size the scroller shows scrollbars instead of squeezing the
        // controls.
        Point size = container.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        container.setSize(size);
        
        scroller.setMinSize( container.computeSize(SWT.DEFAULT, SWT.DEFAULT) );
    }
    
    /**
     * The label is attached to the container field, so initConfigurationControls must assign
     * container before calling this.
     */
    private void createTitle( Composite parent ) {
        FormData layoutdata = new FormData();
        layoutdata.top = new FormAttachment( 5, 0 );
        layoutdata.left = new FormAttachment( 5, 0 );
        // Starts at the minimum table width. controlResized later keeps it equal to the table's
        // width so the centered text lines up with the table.
        layoutdata.width = TABLE_MIN_WIDTH;
        
        title = new Label( container, SWT.CENTER );
        title.setText( Messages.getString( "PlatformManagerView.DependencyLabelID" ) ); //$NON-NLS-1$
        title.setBackground( parent.getDisplay().getSystemColor( 1 ) );
        title.setLayoutData( layoutdata );
    }
    
    /**
     * All buttons sit in one row 10 pixels below the table. Each one is attached 5 pixels to the
     * right of the previous button, except GC, which gets 15 pixels to separate it from the
     * bundle-specific buttons. Each button gets a String data tag that widgetSelected dispatches
     * on.
     */
    private void createButtons( Composite parent ) {
        FormData layoutdata;
        
        //Start button
        layoutdata = new FormData();
        // The table must already exist, because every button's top edge is attached to it.
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( 5, 0 );
        
        start = new Button( parent, SWT.FLAT | SWT.PUSH );
        start.setLayoutData( layoutdata );
        start.setText( Messages.getString( "PlatformManagerView.StartButtonID" ) ); //$NON-NLS-1$
        start.setData( START_BUTTON_ID );
        start.addSelectionListener( this );
        
        //Stop button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( start, 5 );
        
        stop = new Button( parent, SWT.FLAT | SWT.PUSH );
        stop.setLayoutData( layoutdata );
        stop.setText( Messages.getString( "PlatformManagerView.StopButtonID" ) ); //$NON-NLS-1$
        stop.setData( STOP_BUTTON_ID );
        stop.addSelectionListener( this );
        
        //Headers button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( stop, 5 );
        
        headers = new Button( parent, SWT.FLAT | SWT.PUSH );
        headers.setLayoutData( layoutdata );
        headers.setText( Messages.getString( "PlatformManagerView.HeadersButtonID" ) ); //$NON-NLS-1$
        headers.setData( HEADERS_BUTTON_ID );
        headers.addSelectionListener( this );
       
        //Services button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( headers, 5 );
        
        services = new Button( parent, SWT.FLAT | SWT.PUSH );
        services.setLayoutData( layoutdata );
        services.setText( Messages.getString( "PlatformManagerView.ServiceButtonID" ) ); //$NON-NLS-1$
        services.setData( SERVICES_BUTTON_ID );
        services.addSelectionListener( this );
        
        //Packages button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( services, 5 );
        
        Button packages = new Button( parent, SWT.FLAT | SWT.PUSH );
        packages.setLayoutData( layoutdata );
        packages.setText( Messages.getString( "PlatformManagerView.PackageButtonID" ) ); //$NON-NLS-1$
        packages.setData( PACKAGES_BUTTON_ID );
        packages.addSelectionListener( this );
        
        //GC button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        // The wider 15-pixel gap sets GC and Properties apart, since those two act on the whole
        // platform rather than on selected bundles.
        layoutdata.left = new FormAttachment( packages, 15 );
        
        gc = new Button( parent, SWT.FLAT | SWT.PUSH );
        gc.setLayoutData( layoutdata );
        gc.setText( Messages.getString( "PlatformManagerView.GCButtonID" ) ); //$NON-NLS-1$
        gc.setData( GC_BUTTON_ID );
        gc.addSelectionListener( this );
        
        //Properties button
        layoutdata = new FormData();
        layoutdata.top = new FormAttachment( table.getTable(), 10 );
        layoutdata.left = new FormAttachment( gc, 5 );
        
        properties = new Button( parent, SWT.FLAT | SWT.PUSH );
        properties.setLayoutData( layoutdata );
        properties.setText( Messages.getString( "PlatformManagerView.PropertiesButtonID" ) ); //$NON-NLS-1$
        properties.setData( PROPERTIES_BUTTON_ID );
        properties.addSelectionListener( this );
    }
    
    public void controlMoved( ControlEvent e )
    {
    }
    
    /**
     * Fits the table into the scroller's current size, minus the margins, within the min/max
     * bounds. Width examples: 1000 exceeds 800+100, so 800; 350 is below 300+100, so 300; 500 lies
     * in between, so 500-100 gives 400. Height works the same way: 700 lies between 350 and 800,
     * so 700-200 gives 500.
     */
    public void controlResized( ControlEvent e ) {
        Point scroll = scroller.getSize();
        int width = scroll.x;
        int height = scroll.y;
        
        // Resize events can arrive while initConfigurationControls is still building, before the
        // table is assigned.
        if ( table == null ) {
            return;
        }
        
        FormData layoutdata = (FormData) table.getTable().getLayoutData();
        
        // Each case is chosen by comparing the raw scroller size with the bound plus its margin.
        // The chosen width then lies between TABLE_MIN_WIDTH and TABLE_MAX_WIDTH.
        if ( width > TABLE_MAX_WIDTH + MARGIN_WIDTH ) {
            layoutdata.width = TABLE_MAX_WIDTH;
        } else if ( width < TABLE_MIN_WIDTH + MARGIN_WIDTH ) {
            layoutdata.width = TABLE_MIN_WIDTH;
        } else { 
            layoutdata.width = width - MARGIN_WIDTH;
        }
 
        // Same clamping for height, using MARGIN_HEIGHT. A scroller height of 300 gives
        // TABLE_MIN_HEIGHT (150).
        if ( height > TABLE_MAX_HEIGHT + MARGIN_HEIGHT ) {
            layoutdata.height = TABLE_MAX_HEIGHT;
        } else if ( height < TABLE_MIN_HEIGHT + MARGIN_HEIGHT ) {
            layoutdata.height = TABLE_MIN_HEIGHT;
        } else { 
            layoutdata.height = height - MARGIN_HEIGHT;
        }
        // Keeps the centered title as wide as the table.
        FormData titleLayoutData = (FormData) title.getLayoutData();
        titleLayoutData.width = layoutdata.width;
        
        // Splits the table width into 1/16, 1/16, 1/8, 3/8 and 3/8, which adds up to the whole
        // width. For 400 that gives 25, 25, 50, 150 and 150. Integer division can leave a few
        // pixels unassigned, and any column past the fifth keeps its width.
        TableColumn[] columns = table.getTable().getColumns();
        for ( int i = 0; i < columns.length; i++ ) {
            switch ( i ) {
                case 0:
                    columns[ i ].setWidth( layoutdata.width / 16 );
                    break;
                    
                case 1:
                    columns[ i ].setWidth( layoutdata.width / 16 );
                    break;
                    
                case 2:
                    columns[ i ].setWidth( layoutdata.width / 8 );
                    break;
                    
                case 3:
                    columns[ i ].setWidth( 3 * layoutdata.width / 8 );
                    break;
                    
                case 4:
                    columns[ i ].setWidth( 3 * layoutdata.width / 8 );
                    break;
            }
        }
        
        // The modified FormData is set back on the table so the layout picks up the new width and
        // height.
        table.getTable().setLayoutData( layoutdata );
        
        // Re-measures the container after the table changed, refreshes the scroller's minimum so
        // scrollbars match, and then lays the children out again.
        container.setSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ) );
        scroller.setMinSize( container.computeSize( SWT.DEFAULT, SWT.DEFAULT ) );
        container.layout();
    }
    
    /**
     * Selects the runtime tree item by matching its localized label, shows the runtime title, and
     * fills the table through table.initRuntimeBundles. If no top-level item matches, nothing is
     * selected, but the table is still filled.
     */
    private void setDefaultSelection() {
        TreeItem[] rootItems = tree.getItems();
        for ( int i = 0; i < rootItems.length; i++ ) {
            if ( rootItems[ i ].getText().equals( Messages.getString( "PlatformManagerView.CurrentPluginConfigurationTag") ) ) { //$NON-NLS-1$
                tree.setSelection( new TreeItem[] { rootItems[ i ] } );
            }
        }
        
        title.setText( Messages.getString( "PlatformManagerView.RuntimeLabelID" ) ); //$NON-NLS-1$
        table.removeAll();
        table.initRuntimeBundles();
    }
    
    public void widgetDefaultSelected( SelectionEvent e ) {
    }

    /**
     * Dispatches on the String tag each registered widget carries in its data. Start, Stop and
     * Headers warn when no bundle is selected, while Services and Packages fall back to all
     * bundles, and GC and Properties ignore the selection.
     */
    public void widgetSelected( SelectionEvent e ) {
        // The cast assumes a String data tag, which the tree and every button created here are
        // given.
        if ( ( (String) e.widget.getData() ).equals( START_BUTTON_ID ) ) {
            if ( table.getSelectedBundles().isEmpty() ) {
                showNoSelectionWarning();
            } else {
                startBundles();
            }
        } else if ( ( (String) e.widget.getData() ).equals( STOP_BUTTON_ID ) ) {
            if ( table.getSelectedBundles().isEmpty() ) {
                showNoSelectionWarning();
            } else {
            	stopBundles();
            }
        } else if ( ( (String) e.widget.getData() ).equals( GC_BUTTON_ID ) ) {
        	gc();
        } else if ( ( (String) e.widget.getData() ).equals( PROPERTIES_BUTTON_ID ) ) { 
        	setProperties();
        } else if ( ( (String) e.widget.getData() ).equals( HEADERS_BUTTON_ID ) )	{
        	if ( table.getSelectedBundles().isEmpty() ) {
                showNoSelectionWarning();
            } else {
            	viewPluginHeaders();
            }
        } else if ( ( (String) e.widget.getData() ).equals( DIAG_BUTTON_ID ) )	{
        	if ( table.getSelectedBundles().isEmpty() ) {
                showNoSelectionWarning();
            } else {
            	viewPluginConstraints();
            }
        } else if ( ( (String) e.widget.getData() ).equals( SERVICES_BUTTON_ID ) ) {
        	viewServices();
    	} else if ( ( (String) e.widget.getData() ).equals( PACKAGES_BUTTON_ID ) ) {
        	viewPackages();
    	} else if ( ( (String) e.widget.getData() ).equals( APP_TREE_ID ) ) {
            // Tree events repaint the table: an item whose text matches an installed bundle's name
            // shows that bundle's prerequisites, and the runtime item lists every installed
            // bundle. Any other item leaves the table unchanged.
            TreeItem[] items = tree.getSelection();
            
            if ( items == null || items.length == 0 ) {
            	return;
            }
            
            TreeItem selected = items[ 0 ];
            String selectedName = selected.getText();
            
            // Null when the item text matches no installed bundle's name, for example a feature or
            // group label.
            String id = getBundleID( selectedName );
            
            // Both the rows and the remembered selection are cleared, so IDs checked in the
            // previous listing cannot be acted on after the table is refilled.
            if ( id != null ) {
                title.setText( Messages.getString( "PlatformManagerView.DependencyLabelID" ) ); //$NON-NLS-1$
                table.removeAll();
                table.removeSelectedBundles();
                String[] prerequisiteBundleIDs = table.getBundles().getApplicationPrerequisites( id );
                setApplicationPrerequisites( prerequisiteBundleIDs );
            } else if ( selected.getText().equals( Messages.getString( "PlatformManagerView.CurrentPluginConfigurationTag") ) ) { //$NON-NLS-1$
                // Refills the table from getRuntimeBundles, which adds its rows in ascending
                // numeric ID order.
                title.setText( Messages.getString( "PlatformManagerView.RuntimeLabelID" ) ); //$NON-NLS-1$
                table.removeAll();
                table.removeSelectedBundles();
                getRuntimeBundles();
            }
        }
    }
    
    /**
     * Starts each selected bundle in turn. A failure on one bundle shows an error box, logs it,
     * and moves on to the next, so the remaining bundles are still attempted.
     */
    private void startBundles() {
    	String[] ids = new String[ table.getSelectedBundles().size() ];
        ids = (String[]) table.getSelectedBundles().toArray( ids );
        
        // A success marks the row with the localized active-state text without asking the bundle
        // for its status again.
        for ( int i = 0; i < ids.length; i++ ) {
            try {
                table.getBundles().startBundle( ids[ i ] );
                table.updateRow( ids[ i ], Messages.getString( "PlatformManagerTable.PluginActiveState" ) ); //$NON-NLS-1$
            } catch ( Throwable t ) {
                //Show error message
                String errorMsg = MessageFormat.format( Messages.getString( "PlatformManagerPlugin.StartFailure" ), //$NON-NLS-1$
                                                        new String[] { table.getBundles().getBundleName( ids[ i ] ) } ) +
                                                        Messages.getString( "PlatformManagerPlugin.CheckLog" ); //$NON-NLS-1$
                MessageBox messageBox = new MessageBox( getSite().getShell(), SWT.ICON_ERROR );
                messageBox.setText( Messages.getString( "PlatformManagerPlugin.ErrorTitle" ) ); //$NON-NLS-1$
                messageBox.setMessage( errorMsg );
                messageBox.open();
                
                table.log( errorMsg, t );
                // After a failure the row shows whatever status the bundle reports now, instead of
                // the assumed active state.
                table.updateRow( ids[ i ], table.getBundles().getBundleStatus( ids[ i ] ) );
            }
        }
    }
    
    /**
     * Mirror of startBundles: a success sets the row to the resolved-state text, and a failure
     * shows an error box, logs the error and refreshes the row with the bundle's reported status.
     */
    private void stopBundles() {
    	String[] ids = new String[ table.getSelectedBundles().size() ];
        ids = (String[]) table.getSelectedBundles().toArray( ids );
        
        for ( int i = 0; i < ids.length; i++ ) {
            try {
                table.getBundles().stopBundle( ids[ i ] );
                table.updateRow( ids[ i ], Messages.getString( "PlatformManagerTable.PluginResolvedState" ) ); //$NON-NLS-1$
            } catch ( Throwable t ) {
                //Show error message
                String errorMsg = MessageFormat.format( Messages.getString( "PlatformManagerPlugin.StopFailure" ), //$NON-NLS-1$
                                                        new String[] { table.getBundles().getBundleName( ids[ i ] ) } ) +
                                                        Messages.getString( "PlatformManagerPlugin.CheckLog" ); //$NON-NLS-1$
                MessageBox messageBox = new MessageBox( getSite().getShell(), SWT.ICON_ERROR );
                messageBox.setText( Messages.getString( "PlatformManagerPlugin.ErrorTitle" ) ); //$NON-NLS-1$
                messageBox.setMessage( errorMsg );
                messageBox.open();
                
                table.log( errorMsg, t );
                table.updateRow( ids[ i ], table.getBundles().getBundleStatus( ids[ i ] ) );
            }
        }
    }
    
	/**
	 * The collection runs before the dialog is built, so getBefore and getAfter already hold this
	 * run's readings when it opens.
	 */
	private void gc() {
		doGC();
		PlatformManagerGCDialog dialog = new PlatformManagerGCDialog( getSite().getShell() );
		dialog.open();
    }   
    
    /**
     * Records free memory, requests collection twice plus finalization, waits 100 ms, and reads
     * free memory again. An interrupted sleep is ignored and the second reading is still taken.
     */
    public static void doGC() {
        before = Runtime.getRuntime().freeMemory();
        System.gc();
        System.gc();
        System.runFinalization();
        
        try {
            Thread.sleep( 100 );
        } catch ( InterruptedException e ) {
        }
        
        after = Runtime.getRuntime().freeMemory();
        // The after value is raised to match the before value when it is lower, so after minus
        // before is never negative. For example, readings of 50 MB then 48 MB are stored as 50 and
        // 50.
        if ( after < before ) {
            after = before;
        }
    }
    
    /**
     * Returns 0 until doGC has run at least once.
     */
    public static long getAfter() {
    	return after;
    }
    
    public static long getBefore() {
    	return before;
    }
	
    /**
     * Opens the properties dialog; no bundle selection is needed.
     */
    private void setProperties() {
    	PlatformManagerPropertiesDialog dialog = new PlatformManagerPropertiesDialog( getSite().getShell() );
    	dialog.open();
    }

    /**
     * Builds one section per selected bundle: a localized heading with the bundle name, then one
     * "key = value" line per manifest header, with each section closed by blank lines. Each row's
     * status is also refreshed while the text is built.
     */
    private void viewPluginHeaders() {
        String[] ids = new String[ table.getSelectedBundles().size() ];
        ids = (String[]) table.getSelectedBundles().toArray( ids );
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < ids.length; i++ ) {
        	String id = ids[ i ];
			String name = table.getBundles().getBundleName( id ); 
			buf.append( MessageFormat.format( Messages.getString( "PlatformManagerView.CurrentPluginHeaderTag" ), //$NON-NLS-1$
					                          new String[] {name} ) );
			buf.append( "\n\n" ); //$NON-NLS-1$
			
			// Values are cast to String, so a header value of another type would throw
			// ClassCastException.
			Dictionary headers = table.getBundles().getBundleHeaders( id );
			for ( Enumeration his = headers.keys(); his.hasMoreElements(); ) {
				Object name2 = his.nextElement();
				buf.append( name2.toString() + " = " + (String) headers.get( name2 ) + "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			buf.append( "\n\n" ); //$NON-NLS-1$       
            
            // The row is refreshed with the current status, so the table shows any change since it
            // was filled.
            String status = table.getBundles().getBundleStatus( id );
            table.updateRow( id, status );
        }
        
        // The text is stored before the dialog is constructed, so getPluginHeaders returns this
        // report while the dialog is open.
        setPluginHeaders( buf.toString() );
        PlatformManagerHeadersDialog dialog = new PlatformManagerHeadersDialog( getSite().getShell() );
        dialog.open();
    }
    
    /**
     * Overwrites the previous report; the field is static and shared.
     */
    private void setPluginHeaders( String str ) {
    	pluginHeaders = str;
    }
    
    public static String getPluginHeaders() {
    	return pluginHeaders;
    }
    
    /**
     * Like viewPluginHeaders, but lists each bundle's unsatisfied constraints. A null constraint
     * array is reported with the localized "no unresolved constraints" text.
     */
    private void viewPluginConstraints() {
        String[] ids = new String[ table.getSelectedBundles().size() ];
        ids = (String[]) table.getSelectedBundles().toArray( ids );
        
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ids.length; i++ ) {
        	String id = ids[ i ];
    		
    		String name = table.getBundles().getBundleName( id );
    		
			buf.append( MessageFormat.format( Messages.getString( "PlatformManagerView.CurrentPluginConstraintsTag" ), //$NON-NLS-1$
					                          new String[] {name} ) );
			buf.append( "\n\n" ); //$NON-NLS-1$
			
			String[] unsatisfiedConstraints = null;
			
			// A null result takes the message branch, while an empty array adds no lines at all.
			unsatisfiedConstraints = table.getBundles().getBundleConstraints( id );
			if(unsatisfiedConstraints != null){
				for(int j =0; j < unsatisfiedConstraints.length; j++){
					String item = unsatisfiedConstraints[j];
					buf.append(item + "\n"); //$NON-NLS-1$
				}
			} else {
				buf.append( Messages.getString("PlatformManagerView.NoUnresolvedConstraintsTag") ); //$NON-NLS-1$
			}
			buf.append( "\n\n" ); //$NON-NLS-1$    
            String status = table.getBundles().getBundleStatus( id );
            table.updateRow( id, status );
        }
        String giveMeRealData = buf.toString();
        // Strips the literal "- version: 0.0.0" suffix from every line of the assembled report,
        // for example turning "org.x - version: 0.0.0" into "org.x ". The argument is a regular
        // expression, so its dots match any character.
        giveMeRealData = giveMeRealData.replaceAll("- version: 0.0.0", ""); //$NON-NLS-1$ //$NON-NLS-2$
        setPluginConstraints( giveMeRealData );
        PlatformManagerConstraintsDialog dialog = new PlatformManagerConstraintsDialog( getSite().getShell() );
        dialog.open();
    }
    
    private void setPluginConstraints( String str ) {
    	pluginConstraints = str;
    }
    
    public static String getPluginConstraints() {
    	return pluginConstraints;
    }
    
    /**
     * With no selection, lists every bundle's services; otherwise, lists each selected bundle's
     * services under a heading. Entries are appended with no separator added here.
     */
    private void viewServices() {
    	String[] ids = null;
    	StringBuffer buf = new StringBuffer();
	    // An empty selection is not an error here, unlike for Start, Stop and Headers.
	    if ( table.getSelectedBundles().isEmpty() ) {    	
	    	String[] services = table.getBundles().getAllBundleServices();
	    	for (int i = 0; i < services.length; i++){
	    		buf.append( services[ i ] );
	    	}
	    } else {
	        ids = new String[ table.getSelectedBundles().size() ];
	
	        ids = (String[]) table.getSelectedBundles().toArray( ids );
	        
	        for (int i = 0; i < ids.length; i++ ) {
	    		String name = table.getBundles().getBundleName( ids[ i ] );
	    		buf.append( MessageFormat.format( Messages.getString( "PlatformManagerView.CurrentPluginServiceTag" ), //$NON-NLS-1$
                                                  new String[] { name } ) + "\n\n" ); //$NON-NLS-1$
	    		
	    		String[] services = table.getBundles().getBundleServices( ids[ i ] );
	    		for (int j = 0; j < services.length; j++){
	    			buf.append( services[ j ] );
	    		}
	    		
	    		table.updateRow( ids[ i ], table.getBundles().getBundleStatus( ids[ i ] ) );
	        }
	    }
	    
	    // Stored before the dialog is created, so getPluginServices returns this report while it
	    // is shown.
	    setPluginServices( buf.toString() );
        PlatformManagerServicesDialog dialog = new PlatformManagerServicesDialog( getSite().getShell() );
        dialog.open();
    }
    
    private void setPluginServices( String str ) {
    	pluginServices = str;
    }
    
    public static String getPluginServices() {
    	return pluginServices;
    }
    
	/**
	 * With no selection, appends every package name from the all-bundles set. Otherwise, for each
	 * selected bundle, appends a heading, that bundle's package information entries, and then the
	 * names in its package set. Set iteration order decides the order of names.
	 */
	private void viewPackages() {
		StringBuffer buf = new StringBuffer();
		if ( table.getSelectedBundles().isEmpty() ) {
			Set packageSet = table.getBundles().getAllBundlePackages();
			
			String[] packageNames = new String[packageSet.size()];
			packageNames = (String[]) packageSet.toArray( packageNames );
			
			for (int i = 0; i < packageNames.length; i++){
				buf.append( packageNames[ i ] );
			}
		} else { 
			String[] ids = new String[ table.getSelectedBundles().size() ];
			
			ids = (String[]) table.getSelectedBundles().toArray( ids );
	    	for ( int i = 0; i < ids.length; i++ ) {
	    		String[] packageInfo = table.getBundles().getBundlePackages( ids[ i ] );
	    		buf.append( "\n" ); //$NON-NLS-1$
	    		String name = table.getBundles().getBundleName( ids[ i ] );
	    		buf.append( MessageFormat.format( Messages.getString( "PlatformManagerView.PackageBundle" ), //$NON-NLS-1$
                                                  new String[] { name } ) + "\n" ); //$NON-NLS-1$
	    		
                for ( int j = 0; j < packageInfo.length; j++ ) {
                	buf.append( packageInfo[ j ] );
                }
                
                buf.append( "\n" ); //$NON-NLS-1$
                
                // The package-name set is appended directly after the package information entries,
                // with only one newline between the two.
                Set packageSet = table.getBundles().getBundlePackageSet( ids[ i ] );
    			
    			String[] packageNames = new String[packageSet.size()];
    			packageNames = (String[]) packageSet.toArray( packageNames );
    			
    			for (int j = 0; j < packageNames.length; j++){
    				buf.append( packageNames[ j ] );
    			}
	    		table.updateRow( ids[ i ], table.getBundles().getBundleStatus( ids[ i ] ) );
	    	}
	    }
	    
		// Stored before the dialog is created, so getPluginPackages returns this report while it
		// is shown.
		setPluginPackages( buf.toString() );
		PlatformManagerPackagesDialog dialog = new PlatformManagerPackagesDialog( getSite().getShell() );
		dialog.open();
	}
	
    private void setPluginPackages( String str ) {
    	pluginPackages = str;
    }
    
    public static String getPluginPackages() {
    	return pluginPackages;
    }
    
    /**
     * Linear search that maps a tree item's text to an installed bundle ID by comparing it with
     * each bundle's name. The first match in installed order wins, and null means no bundle has
     * that name.
     */
    private String getBundleID( String appName ) {
        String[] installedBundles = table.getInstalledBundles();
        for ( int i = 0; i < installedBundles.length; i++ ) {
            String bundleName = table.getBundles().getBundleName( installedBundles[ i ] );
            if ( appName.equals( bundleName ) ) {
                return installedBundles[ i ];
            }
        }
        
        return null;
    }
    
    /**
     * A null prerequisite list leaves the table empty, since both callers clear it first.
     */
    private void setApplicationPrerequisites( String[] prerequisites ) {
        if ( prerequisites != null ) {
            //Sort by ID
            Arrays.sort(   prerequisites, 
                           new Comparator() {
                                Collator collator = Collator.getInstance( Locale.getDefault() );
                                public int compare( Object obj1, Object obj2 ) {
                                    return compareID( obj1, obj2 );
                                }
                           } );
            
            // Rows are added unchecked, in ascending numeric ID order, with the loop index passed
            // as the row position.
            for ( int i = 0; i < prerequisites.length; i++ ) {
                table.addRow(   false,
                                prerequisites[ i ], 
                                table.getBundles().getBundleStatus( prerequisites[ i ] ),
                                table.getBundles().getBundleName( prerequisites[ i ] ),
                                table.getBundles().getBundleLocation( prerequisites[ i ] ),
                                i );
            }
        }
    } 
    
    /**
     * Lists every installed bundle, sorted in place by numeric ID.
     */
    private void getRuntimeBundles() {
    	String[] installedBundles = table.getInstalledBundles();
    	
        //Sort by ID
        Arrays.sort(   installedBundles, 
                       new Comparator() {
                            Collator collator = Collator.getInstance( Locale.getDefault() );
                            public int compare( Object obj1, Object obj2 ) {
                                return compareID( obj1, obj2 );
                            }
                       } );
        
        // The loop index is passed as the row position, so rows follow the sorted order.
        for ( int i = 0; i < installedBundles.length; i++ ) {
            table.addRow(   false,
                            installedBundles[ i ], 
                            table.getBundles().getBundleStatus( installedBundles[ i ] ),
                            table.getBundles().getBundleName( installedBundles[ i ] ),
                            table.getBundles().getBundleLocation( installedBundles[ i ] ),
                            i );
        }
    }
    
    /**
     * Shown by the Start, Stop and Headers handlers when no table rows are checked.
     */
    private void showNoSelectionWarning() {
        PlatformManagerNoSelectionWarningDialog dialog = new PlatformManagerNoSelectionWarningDialog( getSite().getShell() );
        dialog.open();
    }
    
    /**
     * Orders bundle IDs numerically, so "9" sorts before "10", whereas string order would put "10"
     * first. Each ID must be decimal text that fits in a long, or Long.parseLong throws
     * NumberFormatException out of the sort.
     */
    private int compareID( Object obj1, Object obj2 ) {
        long val1 = Long.parseLong( (String) obj1 );
        long val2 = Long.parseLong( (String) obj2 );
        
        // Returns 1 only when the first value is larger; every other case returns -1. For 10 and
        // 9, 10-9 is 1 > 0, so the result is 1.
        if ( val1 - val2 > 0 ) {
            return 1;
        }
        
        return -1;
    }
}
