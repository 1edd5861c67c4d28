/*
 * Shows the bindings found at one location of a JNDI naming service in an Eclipse view, as a
 * checkbox table with name, class and value columns. The provider and location combos feed
 * showBindings, which stores their text and calls refreshTable. refreshTable rebuilds an
 * InitialContext through connect, lists the bindings, cuts each name to its last path segment and
 * hands the result to sortTable. Buttons, combos and column headers all report to widgetSelected,
 * which dispatches on the string each widget carries as data. Add, edit and remove go to a
 * BindingDetailView found through the workbench, while checkStateChanged keeps button enablement
 * in step with the checked rows.
 */
package com.ibm.pvc.jndi.manager.views;

import com.ibm.pvc.jndi.manager.BindingListContentProvider;
import com.ibm.pvc.jndi.manager.BindingListLabelProvider;
import com.ibm.pvc.jndi.manager.msgs.Messages;
import com.ibm.pvc.samples.orderentry.richapp.views.WidgetFactory;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * This class is the plugin's main view.
 *
 */
public class BindingListView extends ViewPart implements SelectionListener,
        ControlListener, ICheckStateListener, ModifyListener {

    /**
     * Widget data ids
     */
    public static final String ID_PROVIDER = "provider";

    /**
     * Each ID_ string is stored with setData on a widget and compared in widgetSelected and
     * modifyText to tell which control raised an event.
     */
    public static final String ID_LOCATION = "location";

    public static final String ID_SHOW_BINDINGS = "show_bindings";

    /**
     * The button ids must stay distinct from each other, from the combo ids and from the Name
     * column title, since widgetSelected tests them in sequence and runs the first branch that
     * matches.
     */
    public static final String ID_ADD = "add";

    public static final String ID_EDIT = "edit";

    public static final String ID_REMOVE = "remove";

    public static final String ID_SELECT_ALL = "select_all";

    public static final String ID_DESELECT_ALL = "deselect_all";

    /**
     * The main view's id
     */
    public static final String ID_BINDINGLIST_VIEW = "com.ibm.pvc.jndi.manager.views.BindingListView";

    /**
     * The jndi admin perspective's id
     */
    public static final String ID_JNDIADMIN_PERS = "com.ibm.pvc.jndi.manager.JNDIAdminPerspective";

    /**
     * The main view's position
     */
    public static final float POS_BINDINGLIST_VIEW = 0.65f;

    /**
     * The default bindings table's dimension
     */
    public static int TABLE_HEIGHT = 300;

    /**
     * Column widths are fractions of this value: 580 / 4 = 145 for name and value and 580 / 2 =
     * 290 for class, so the three columns add up to the full table width.
     */
    public static int TABLE_WIDTH = 580;

    /**
     * String constants and values
     */
    private static final int COLUMN_NAME = 0;

    /**
     * These indexes are positions in columnTitles and also the index passed to TableItem.getText
     * when sortTable reads a row's name.
     */
    private static final int COLUMN_CLASS = 1;

    private static final int COLUMN_VALUE = 2;

    /**
     * Resolved once when the class loads; the Name title is also the value widgetSelected compares
     * against to toggle sorting.
     */
    private static final String[] columnTitles = {
            Messages.getString("BindingListView.Name"),
            Messages.getString("BindingListView.Class"),
            Messages.getString("BindingListView.Value") };

    /**
     * Seeds the provider combo; its first entry is the initial currentProvider.
     */
    private static final String[] predefinedProviders = { "com.ibm.pvc.jndi.provider.java.InitialContextFactory" };

    /**
     * Seeds the location combo; "/" comes first and so is the initial currentLocation.
     */
    private static final String[] predefinedLocations = { "/",
            "java:comp/env/ejb", "java:comp/env/jdbc", "java:comp/env/jms" };

    /**
     * Mirrors the provider combo's entries so addProviderToList can reject duplicates; it starts
     * as a mutable copy of predefinedProviders.
     */
    private ArrayList providerItems = new ArrayList(Arrays
            .asList(predefinedProviders));

    /**
     * Mirrors the location combo's entries for the duplicate test in addLocationToList.
     */
    private ArrayList locationItems = new ArrayList(Arrays
            .asList(predefinedLocations));

    /**
     * Fields
     */
    public Color white = null;

    /**
     * Static, so one context is shared by every instance of this view; connect replaces it on each
     * refresh and getCurrentContext returns it.
     */
    public static Context currentContext;

    private Button showBindingsButton;

    private Button addButton;

    private Button editButton;

    private Button removeButton;

    private Button selectAllButton;

    private Button deselectAllButton;

    public Combo pCombo = null;

    public Combo lCombo = null;

    private Table bindingListTable = null;

    /**
     * Wraps bindingListTable; its input is an ArrayList of Binding objects built in refreshTable
     * and rebuilt in sortTable.
     */
    protected CheckboxTableViewer tableViewer = null;

    /**
     * Made visible when connecting or listing fails in refreshTable, hidden again after a
     * successful connect.
     */
    private Label connectErrorLabel = null;

    /**
     * Copied from the combos by showBindings and read by refreshTable and sortTable as the name to
     * list.
     */
    protected String currentLocation = predefinedLocations[0];

    protected String currentProvider = predefinedProviders[0];

    private ScrolledComposite scroller;

    private Composite container;

    private Shell shell;

    /**
     * Looked up on first use by add, edit or remove and kept; it stays null until
     * getBindingDetailView succeeds, so the select, deselect and check handlers test it before
     * use.
     */
    private BindingDetailView detailView = null;

    //first time the view is initialized
    private boolean hasInit = false;

    /**
     * True for ascending order; a click on the Name column flips it and every refresh sets it back
     * to true.
     */
    private boolean isascendent = true;

    /**
     * The logger is named after ID_SHOW_BINDINGS, which each logp call also passes as the source
     * class.
     */
    private Logger logger = Logger.getLogger(ID_SHOW_BINDINGS);

    /**
     * Create the panel's UI.
     *
     * @param parentComposite
     *            The composite parent
     */
    public void createPartControl(Composite parentComposite) {

        // A system colour belongs to the display, so it is not disposed by this view.
        white = parentComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE);

        GridLayout layout = new GridLayout(1, true);
        parentComposite.setLayout(layout);
        parentComposite.setBackground(null);
        // Builds the widgets and runs the first listing, so the table is filled when the view
        // first appears.
        init(parentComposite);

    }

    /**
     * Connect to the naming server using the current provider.
     */
    public void connect() throws NamingException {

        // Only the initial context factory property is set; the provider combo's text is used as
        // that factory's class name.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, currentProvider);
        try {
            // If the constructor throws, the assignment never happens and currentContext keeps the
            // context from the previous call; the exception is passed on for refreshTable to
            // report.
            currentContext = new InitialContext(env);
        } catch (NamingException e) {
            throw e;
        }

    }

    /**
     * Create the main view's components.
     *
     * @param comp
     *            the composite associated with this panel
     */
    private void init(Composite comp) {

        // Registering this view as the scroller's control listener makes controlResized recompute
        // the sizes whenever the view is resized.
        scroller = WidgetFactory.createScrolledComposite(comp,
                SWT.H_SCROLL | SWT.V_SCROLL, null, new GridData(GridData.FILL_BOTH));
        this.scroller.addControlListener(this);

        container = WidgetFactory.createComposite(scroller, SWT.NONE, null,
                WidgetFactory.createGridLayout(1, false));
        scroller.setContent(container);

        createPanel(container);

        // Sizes are computed after createPanel so they include every widget; computeSize(-1, -1)
        // asks for the preferred size with no width or height hint, -1 being SWT.DEFAULT.
        container.setSize(container.computeSize(-1, -1));
        scroller.setMinSize(container.computeSize(-1, -1));

        // Must follow createPanel, because refreshTable uses the combos, viewer, buttons and error
        // label created there.
        showBindings();

    }

    /**
     * Create the panel's UI.
     *
     * @param container
     *            The composite parent
     */
    private void createPanel(Composite container) {

        GridLayout layout;
        GridData gd;
        //provider
        layout = WidgetFactory.createGridLayout(2, false);
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        Composite providerComp = WidgetFactory.createComposite(container,
                SWT.NONE, null, layout);
        //creating provider title
        gd = WidgetFactory.createGridData(90, 15, 10);
        WidgetFactory.createLabel(providerComp, SWT.NONE,
                Messages.getString("BindingListView.Provider"), null, gd);
        pCombo = WidgetFactory.createCombo(providerComp, SWT.NONE, WidgetFactory
                .createGridData(350, 15, 20));
        pCombo.setItems(predefinedProviders);
        // Items and text are set before the listeners are added, so this text raises no modify
        // event; a refresh here would run before lCombo and the table exist.
        pCombo.setText(predefinedProviders[0]);
        pCombo.setData(ID_PROVIDER);
        pCombo.addSelectionListener(this);
        // Modify events fire on every change to the combo text, so each keystroke reconnects and
        // relists through showBindings.
        pCombo.addModifyListener(this);

        //location
        layout = WidgetFactory.createGridLayout(2, false);
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        Composite locationComp = WidgetFactory.createComposite(container,
                SWT.NONE, null, layout);
        //location title
        gd = WidgetFactory.createGridData(90, 15, 10);
        WidgetFactory.createLabel(locationComp, SWT.NONE,
                Messages.getString("BindingListView.Location"), null, gd);
        //location combo
        lCombo = WidgetFactory.createCombo(locationComp, SWT.NONE, WidgetFactory
                .createGridData(350, 15, 20));
        lCombo.setItems(predefinedLocations);
        // As with the provider combo, the text is set before the listeners so no refresh is
        // triggered during construction.
        lCombo.setText(predefinedLocations[0]);
        lCombo.setData(ID_LOCATION);
        lCombo.addSelectionListener(this);
        lCombo.addModifyListener(this);

        //binding list table
        layout = WidgetFactory.createGridLayout(1, false);
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        Composite tableComp = WidgetFactory.createComposite(container,
                SWT.NONE, null, layout);
        // SWT.CHECK puts a checkbox on each row, which the CheckboxTableViewer below reports as
        // checked elements.
        bindingListTable = WidgetFactory.createTable(tableComp,
                SWT.CHECK | SWT.V_SCROLL | SWT.BORDER,
                WidgetFactory.createGridData(TABLE_WIDTH, TABLE_HEIGHT,
                        10, 2));

        bindingListTable.setHeaderVisible(true);
        bindingListTable.setLinesVisible(true);
        // Only the name and class columns get selection listeners; widgetSelected acts on a header
        // click only when the column's data equals the Name title.
        TableColumn tc1 = WidgetFactory.createTableColumn(bindingListTable,
                SWT.LEFT, COLUMN_NAME, columnTitles[COLUMN_NAME],
                columnTitles[COLUMN_NAME], TABLE_WIDTH / 4);
        tc1.addSelectionListener(this);
        TableColumn tc2 = WidgetFactory.createTableColumn(bindingListTable,
                SWT.LEFT, COLUMN_CLASS, columnTitles[COLUMN_CLASS],
                columnTitles[COLUMN_CLASS], TABLE_WIDTH / 2);
        tc2.addSelectionListener(this);
        WidgetFactory.createTableColumn(bindingListTable,
                SWT.LEFT, COLUMN_VALUE, columnTitles[COLUMN_VALUE],
                columnTitles[COLUMN_VALUE], TABLE_WIDTH / 4);

        tableViewer = new CheckboxTableViewer(bindingListTable);
        tableViewer.setColumnProperties(columnTitles);
        tableViewer.setContentProvider(new BindingListContentProvider());
        tableViewer.setLabelProvider(new BindingListLabelProvider());
        // Checkbox clicks go to checkStateChanged, which recomputes the button states.
        tableViewer.addCheckStateListener(this);

        //buttons
        layout = WidgetFactory.createGridLayout(6, false);
        layout.marginHeight = 5;
        layout.marginWidth = 10;
        Composite btnComp = WidgetFactory.createComposite(container, SWT.NONE,
                null, layout);

        gd = WidgetFactory
                .createGridData(100, 15);
        // Each button's data id is what widgetSelected matches to run its action.
        addButton = WidgetFactory.createButton(btnComp, SWT.NONE,
                Messages.getString("BindingListView.Add"), gd);
        addButton.setData(ID_ADD);
        addButton.addSelectionListener(this);

        gd = WidgetFactory
                .createGridData(100, 15);
        editButton = WidgetFactory.createButton(btnComp, SWT.NONE,
                Messages.getString("BindingListView.Edit"), gd);
        editButton.setData(ID_EDIT);
        editButton.addSelectionListener(this);

        gd = WidgetFactory
                .createGridData(100, 15);
        removeButton = WidgetFactory.createButton(btnComp,
                SWT.NONE, Messages.getString("BindingListView.Remove"), gd);
        removeButton.setData(ID_REMOVE);
        removeButton.addSelectionListener(this);

        gd = WidgetFactory
                .createGridData(100, 15);
        selectAllButton = WidgetFactory.createButton(btnComp,
                SWT.NONE, Messages.getString("BindingListView.Select_All"),
                gd);
        selectAllButton.setData(ID_SELECT_ALL);
        selectAllButton.addSelectionListener(this);

        gd = WidgetFactory.createGridData(100, 15);
        deselectAllButton = WidgetFactory.createButton(btnComp,
                SWT.NONE, Messages.getString("BindingListView.Deselect_All"),
                gd);
        deselectAllButton.setData(ID_DESELECT_ALL);
        deselectAllButton.addSelectionListener(this);

        //error
        layout = WidgetFactory.createGridLayout(2, false);
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        Composite errorComp = WidgetFactory.createComposite(container,
                SWT.NONE, null, layout);
        gd = WidgetFactory.createGridData(700, 15, 5);
        connectErrorLabel = WidgetFactory.createLabel(errorComp,
                SWT.NONE, Messages.getString("BindingListView.Error_Connect"),
                null, gd);
        // Stays hidden until connecting or listing fails in refreshTable.
        connectErrorLabel.setVisible(false);
        Color fontColor = new Color(null, 250, 0, 0);
        connectErrorLabel.setForeground(fontColor);

        // The table is still empty here, so this call disables edit, remove, select all and
        // deselect all until showBindings fills the table.
        checkStateChanged(null);

        hasInit = true;

    }

    /**
     * Get the detail view's reference.
     */
    public BindingDetailView getBindingDetailView() {

        BindingDetailView view = null;
        try {
            IWorkbench workbench = PlatformUI.getWorkbench();
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            // showPerspective returns the page of the JNDI admin perspective, and the detail view
            // is then shown in that page.
            IWorkbenchPage page = workbench.showPerspective(
                    ID_JNDIADMIN_PERS, window);
            view = (BindingDetailView) page.showView("com.ibm.pvc.jndi.manager.views.BindingDetailView");
        } catch (Exception e) {
            e.printStackTrace();
            logger.logp(Level.SEVERE, ID_SHOW_BINDINGS, "getBindingDetailView()",
                    "severe stacktrace", e);
        }
        return view;
    }

    /**
     * The default selection event handler.
     */
    public void widgetDefaultSelected(SelectionEvent event) {

        // A default selection, such as Enter in a combo, relists the bindings.
        showBindings();

    }

    /**
     * The button, combo and column selection event handler.
     */
    public void widgetSelected(SelectionEvent event) {

        // Every widget registered with this listener carries a String as data, and that value
        // picks the branch below.
        String action = (String) event.widget.getData();

        if (action.equals(ID_PROVIDER)) {
            showBindings();
        } else if (action.equals(ID_LOCATION)) {
            showBindings();
        } else if (action.equals(ID_ADD)) {
            add();
        } else if (action.equals(ID_EDIT)) {
            edit();
        } else if (action.equals(ID_REMOVE)) {
            remove();
        } else if (action.equals(ID_SELECT_ALL)) {
            // After every row is checked, edit is enabled only if that leaves exactly one checked
            // element, e.g. a table holding a single binding.
            tableViewer.setAllChecked(true);
            editButton.setEnabled(false);
            removeButton.setEnabled(true);
            selectAllButton.setEnabled(false);
            deselectAllButton.setEnabled(true);
            if (tableViewer.getCheckedElements().length == 1) {
                editButton.setEnabled(true);
            }
            // Several rows may now be checked, so the detail view is emptied and locked.
            if (detailView != null) {
                detailView.clear();
                detailView.setAllDisabled();
            }
            pCombo.setEnabled(true);
            lCombo.setEnabled(true);
        } else if (action.equals(ID_DESELECT_ALL)) {
            // With every row unchecked, edit and remove have nothing to act on.
            tableViewer.setAllChecked(false);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            selectAllButton.setEnabled(true);
            deselectAllButton.setEnabled(false);
            if (detailView != null) {
                detailView.clear();
                detailView.setAllDisabled();
            }
            pCombo.setEnabled(true);
            lCombo.setEnabled(true);

        } else if (action.equals(columnTitles[COLUMN_NAME])) {
            try {
                // The flag is flipped before sorting, so successive clicks alternate between
                // descending and ascending order.
                isascendent = !isascendent;
                sortTable();
            } catch (NamingException e) {
                e.printStackTrace();
                logger.logp(Level.SEVERE, ID_SHOW_BINDINGS, "widgetSelected",
                        "severe stacktrace", e);
            }
        }

    }

    /**
     * The text modification event handler.
     */
    public void modifyText(ModifyEvent event) {

        Combo combo = (Combo) event.getSource();
        String action = (String) combo.getData();

        if (action.equals(ID_PROVIDER)) {
            showBindings();
        } else if (action.equals(ID_LOCATION)) {
            showBindings();
        }

    }

    /**
     * The control-resize event handler.
     */
    public void controlResized(ControlEvent event) {

        // Recomputes the container's preferred size and the scroller's minimum size so the scroll
        // bars follow the content after a resize.
        container.setSize(container.computeSize(-1, -1));
        scroller.setMinSize(container.computeSize(-1, -1));
        container.layout();

    }

    /**
     * The control-move event handler. (Not needed.)
     */
    public void controlMoved(ControlEvent event) {
    }

    /**
     * Makes a context-access connection, refreshes all bindings in the table
     * viewer if the connection successful, otherwise warns the user.
     */
    public boolean refreshTable() {

        // Assumed true until connect or the listing throws.
        boolean connectSuccessful = true;

        // The combos are re-enabled on each refresh, so provider and location can be changed even
        // after a failure.
        pCombo.setEnabled(true);
        lCombo.setEnabled(true);

        // retrieve the context
        try {
            connect();
        } catch (NamingException e) {
            // On a failed connect the table is emptied and every button, Add included, is
            // disabled.
            connectSuccessful = false;
            connectErrorLabel.setVisible(true);
            tableViewer.getTable().removeAll();
            disabledAll();
            logger.logp(Level.SEVERE, ID_SHOW_BINDINGS, "refreshTable",
                    "severe stacktrace", e);
        }

        // use the context to get the enumeration of bindings
        if (connectSuccessful) {
            connectErrorLabel.setVisible(false);
            addButton.setEnabled(true);
            try {
                // Checked elements are captured before setInput replaces the content, then
                // reapplied after the refresh.
                Object[] selected = tableViewer.getCheckedElements();
                NamingEnumeration bindingEnumeration = currentContext
                        .listBindings(currentLocation);
                ArrayList list = new ArrayList();
                while (bindingEnumeration.hasMoreElements()) {
                    Binding binding = (Binding) bindingEnumeration
                            .nextElement();
                    // Keeps only the last path segment: "jdbc/myDS" has lastSlash 4 and becomes
                    // "myDS", while "/x" has lastSlash 0, fails the test and stays "/x".
                    int lastSlash = binding.getName().lastIndexOf('/');
                    if (lastSlash > 0) {
                        binding.setName(binding.getName().substring(
                                lastSlash + 1));
                    }
                    list.add(binding);
                }

                tableViewer.setInput(list);
                tableViewer.refresh(true);
                tableViewer.setCheckedElements(selected);

                // Every refresh ends in ascending order, whatever order was chosen before.
                isascendent = true; //reset the sort order
                sortTable();
            } catch (NamingException e) {
                // A listing failure is handled the same way as a connect failure.
                connectSuccessful = false;
                connectErrorLabel.setVisible(true);
                tableViewer.getTable().removeAll();
                disabledAll();
                logger.logp(Level.SEVERE, ID_SHOW_BINDINGS, "refreshTable",
                        "severe stacktrace", e);
            }
        }

        // A disabled table blocks checking rows while there is no valid listing.
        if (connectSuccessful) {
            bindingListTable.setEnabled(true);
        } else {
            bindingListTable.setEnabled(false);
        }
        // On failure the table is empty, so this leaves edit, remove and both select buttons
        // disabled; on success it sets them from the new rows and checks.
        checkStateChanged(null);

        // Reports whether connecting and listing both succeeded; showBindings ignores it.
        return connectSuccessful;

    }

    /**
     * The method that controls how the table is sorted.
     */
    private void sortTable() throws NamingException {

        // Sorts by reading the displayed names from the table and ordering them with a Collator
        // for the default locale. It then lists the context again for each name and keeps the
        // first binding whose short name matches, and the rebuilt list becomes the viewer's new
        // input.
        Object[] selected = tableViewer.getCheckedElements();
        TableItem[] tableItems = tableViewer.getTable().getItems();
        String[] sortArray;
        ArrayList list;
        //perform actual sort
        try {
            sortArray = new String[tableItems.length];
            for (int i = 0; i < tableItems.length; i++) {
                sortArray[i] = tableItems[i].getText(COLUMN_NAME);
            }
            // The collator orders strings by the default locale's rules instead of the
            // character-code order of String.compareTo.
            Arrays.sort(sortArray, new Comparator() {
                private Collator collator = Collator.getInstance(Locale
                        .getDefault());

                public int compare(Object obj, Object obj1) {
                    return collator.compare((String) obj, (String) obj1);
                }
            });

            // build the list that will be set as inputs to the table.
            tableViewer.getTable().removeAll();
            list = new ArrayList();
            int counter;
            Binding binding;
            String bindingName;
            NamingEnumeration bindingEnumeration;
            if (isascendent) {
                for (int i = 0; i < sortArray.length; i++) {
                    // The context is listed again for every sorted name, so n names cause n
                    // listings of currentLocation.
                    bindingEnumeration = currentContext
                            .listBindings(currentLocation);
                    counter = 0;
                    while (bindingEnumeration.hasMoreElements()) {
                        binding = (Binding) bindingEnumeration
                                .nextElement();
                        bindingName = null;
                        // Uses the same short-name rule as refreshTable, so these names compare
                        // equal to the ones read from the table.
                        int lastSlash = binding.getName().lastIndexOf('/');
                        if (lastSlash > 0) {
                            bindingName = binding.getName().substring(
                                    lastSlash + 1);
                        } else {
                            bindingName = binding.getName();
                        }
                        if (bindingName.equals(sortArray[i])) {
                            // Each binding here comes from a fresh listing, so its name is
                            // shortened again before it is added.
                            binding.setName(bindingName);
                            list.add(binding);
                            break;
                        }
                        counter++;
                    }
                }
            } else {
                // Walks sortArray backwards: with ["alpha", "beta", "gamma"] i runs 3, 2, 1 and
                // reads indexes 2, 1, 0, giving gamma, beta, alpha.
                for (int i = sortArray.length; i > 0; i--) {
                    bindingEnumeration = currentContext
                            .listBindings(currentLocation);
                    counter = 0;
                    while (bindingEnumeration.hasMoreElements()) {
                        binding = (Binding) bindingEnumeration
                                .nextElement();
                        bindingName = null;
                        int lastSlash = binding.getName().lastIndexOf('/');
                        if (lastSlash > 0) {
                            bindingName = binding.getName().substring(
                                    lastSlash + 1);
                        } else {
                            bindingName = binding.getName();
                        }
                        if (bindingName.equals(sortArray[i - 1])) {
                            binding.setName(bindingName);
                            list.add(binding);
                            break;
                        }
                        counter++;
                    }
                }
            }
        } catch (NamingException e) {
            // Passed on to the caller to log; removeAll has already run, so the table stays empty.
            throw e;
        }

        // set the list to the table.
        tableViewer.setInput(list);
        tableViewer.refresh(true);
        // Reapplies the checks captured at the start of the sort.
        tableViewer.setCheckedElements(selected);
        // With nothing checked, the button states are reset here; otherwise they are left as they
        // are.
        if (tableViewer.getCheckedElements().length == 0) {
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            selectAllButton.setEnabled(true);
            deselectAllButton.setEnabled(false);
        }

    }

    /**
     * Takes the provider and location from the combos and refreshes the
     * bindings table.
     */
    public void showBindings() {
        // The combo text is used as typed, so a provider or location entered by hand is tried
        // directly.
        currentProvider = pCombo.getText();
        currentLocation = lCombo.getText();
        refreshTable();
    }

    /**
     * Add is disabled too; only a successful refreshTable enables it again.
     */
    public void disabledAll() {
        addButton.setEnabled(false);
        editButton.setEnabled(false);
        removeButton.setEnabled(false);
        selectAllButton.setEnabled(false);
        deselectAllButton.setEnabled(false);
    }

    /**
     * Launches a detail view in add mode.
     */
    public void add() {
        // The detail view is looked up once and then reused.
        if (detailView == null) {
            detailView = getBindingDetailView();
        }
        detailView.prepareToAdd(this);
        detailView.setFocus();
    }

    /**
     * Launches a detail view in edit mode.
     */
    private void edit() {
        if (detailView == null) {
            detailView = getBindingDetailView();
        }
        detailView.prepareToEdit(this);
        detailView.setFocus();
    }

    /**
     * Hands the checked bindings to the detail view for removal.
     */
    private void remove() {
        if (detailView == null) {
            detailView = getBindingDetailView();
        }
        detailView.prepareToRemove(this);
        // Edit and remove are disabled after the hand-off; select all and deselect all are
        // disabled as well when no rows remain.
        editButton.setEnabled(false);
        removeButton.setEnabled(false);
        if (bindingListTable.getItemCount() == 0) {
            selectAllButton.setEnabled(false);
            deselectAllButton.setEnabled(false);
        }
        // Focus returns to the bindings table rather than to the detail view.
        setFocus();
    }

    /**
     * Updates button enablement according to the checked bindings.
     */
    public void checkStateChanged(CheckStateChangedEvent event) {

        // clear the detail view
        if (tableViewer.getCheckedElements().length != 1) {
            if (detailView != null) {
                detailView.clear();
                detailView.setAllDisabled();
            }
        }

        // enable the select all and deselect all buttons, as well as the edit and remove
        int itemCount = tableViewer.getTable().getItemCount();
        int checkedCount = tableViewer.getCheckedElements().length;

        // With 4 rows: 4 checked disables select all; 0 checked disables deselect all, edit and
        // remove; 2 checked enables both select buttons and remove but not edit; exactly 1 checked
        // enables edit.
        if (itemCount > 0) {
            if (checkedCount == itemCount) {
                selectAllButton.setEnabled(false);
                deselectAllButton.setEnabled(true);
            } else if (checkedCount == 0) {
                editButton.setEnabled(false);
                removeButton.setEnabled(false);
                deselectAllButton.setEnabled(false);
                selectAllButton.setEnabled(true);
            } else {
                selectAllButton.setEnabled(true);
                deselectAllButton.setEnabled(true);
            }

            if (checkedCount > 0) {
                removeButton.setEnabled(true);
            } else {
                removeButton.setEnabled(false);
            }

            if (checkedCount == 1) {
                editButton.setEnabled(true);
            } else {
                editButton.setEnabled(false);
            }
        } else {
            // An empty table leaves nothing to check, edit or remove.
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            selectAllButton.setEnabled(false);
            deselectAllButton.setEnabled(false);
        }

    }

    /**
     * Returns the current connection context.
     */
    public Context getCurrentContext() {
        return currentContext;
    }

    /**
     * Returns the current provider in use.
     */
    public String getCurrentProvider() {
        return currentProvider;
    }

    /**
     * Returns the current location in use.
     */
    public String getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Initializes this view.
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException {

        super.init(site, memento);

    }

    /**
     * Saves this view's state.
     */
    public void saveState(IMemento memento) {

        super.saveState(memento);

    }

    /**
     * Adds a provider to the list of providers.
     */
    public void addProviderToList(String provider) {
        // Duplicates are tested against providerItems, which already holds the predefined
        // providers, so adding the default provider again changes nothing.
        if (!providerItems.contains(provider)) {
            pCombo.add(provider);
            providerItems.add(provider);
        }
    }

    /**
     * Adds a location to the list of locations.
     */
    public void addLocationToList(String location) {
        // For example, adding "java:comp/env/jms" is ignored because it is predefined, while a new
        // location is appended to both the combo and locationItems.
        if (!locationItems.contains(location)) {
            lCombo.add(location);
            locationItems.add(location);
        }
    }

    public void disposePanel() {
        // Only the flag is cleared; no widget is disposed here.
        hasInit = false;
    }

    /**
     * Sets the editButton's enablement state.
     */
    public void setEditButtonEnabled(boolean enabled) {
        // Lets other code override the enablement that checkStateChanged computes.
        editButton.setEnabled(enabled);
    }

    /**
     * Sets the removeButton's enablement state.
     */
    public void setRemoveButtonEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    public void setFocus() {
        // Focus goes to the bindings table; remove also calls this after handing off to the detail
        // view.
        bindingListTable.setFocus();
    }

}
