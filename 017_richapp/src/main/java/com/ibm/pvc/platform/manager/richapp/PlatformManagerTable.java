/*
 * Shows installed bundles in a checkable SWT table with ID, status, name and location columns, and
 * keeps the IDs of checked rows in a set. The constructor only builds the empty table;
 * initRuntimeBundles fills it from the Bundles helper, and addRow, deleteRow, updateRow and
 * refreshRow edit single rows afterwards. Clicking a column header calls widgetSelected, which
 * picks one of four sort methods. Each sort method sorts the rows, clears the table and rebuilds
 * the rows from fresh Bundles data, restoring checkmarks from the set. A per-column flag makes
 * repeated clicks on the same header alternate direction.
 */
package com.ibm.pvc.platform.manager.richapp;

import com.ibm.pvc.platform.manager.core.internal.Bundles;
import com.ibm.pvc.platform.manager.core.msgs.Messages;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Registered as the selection listener of the four sortable header columns, not of the table
 * itself.
 */
public class PlatformManagerTable implements SelectionListener {
	// Add a SelectionListener to respond to users
	// clicking and column headers and sorting the rows
	private Table table;
	private Bundles bundles;
	/**
	 * Read when createTable lays out the table, so changing them affects only tables built
	 * afterwards; the column widths are fractions of TABLE_WIDTH.
	 */
	public static int TABLE_HEIGHT = 600;
	public static int TABLE_WIDTH = 800;
	/**
	 * IDs of rows whose checkbox the user has ticked; the sort methods read it to re-check rebuilt
	 * rows, and getSelectedBundles hands out this same object.
	 */
	private HashSet bundleSet = new HashSet();
	/**
	 * Stored as column data on each sortable header so widgetSelected can tell which header was
	 * clicked.
	 */
	private static final String ID_COLUMN_DATA = "PlatformManagerTable.ID";
	private static final String STATUS_COLUMN_DATA = "PlatformManagerTable.Status";
	private static final String NAME_COLUMN_DATA = "PlatformManagerTable.Name";
	private static final String LOCATION_COLUMN_DATA = "PlatformManagerTable.Location";

	/**
	 * Direction of the next click on each column: true makes the next sort descending and false
	 * ascending, and each sort flips its own flag. The ID flag starts true, so the first ID click
	 * sorts descending, while the other columns start ascending.
	 */
	private boolean idSortFlag;
	private boolean statusSortFlag;
	private boolean nameSortFlag;
	private boolean locSortFlag;

	/**
	 * The table is empty after construction; call initRuntimeBundles to load rows.
	 */
	public PlatformManagerTable(Composite parent) {
		createTable(parent);
		bundleSet = new HashSet();
		bundles = new Bundles();

		idSortFlag = true;
		statusSortFlag = false;
		nameSortFlag = false;
		locSortFlag = false;
	}

	/**
	 * Rows are inserted at their loop index, so they appear in ascending numeric ID order; a
	 * non-numeric ID makes compareID throw NumberFormatException.
	 */
	public void initRuntimeBundles() {
		String[] bundlesId = bundles.getAllInstalledBundlesID();

		Arrays.sort(bundlesId, new Comparator() {
			Collator collator = Collator.getInstance(Locale.getDefault());

			public int compare(Object o1, Object o2) {
				return compareID(o1, o2);
			}
		});

		for (int i = 0; i < bundlesId.length; i++) {
			String id = bundlesId[i];
			addRow(false, id, bundles.getBundleStatus(id), bundles.getBundleName(id),
					bundles.getBundleLocation(id), i);
		}
	}

	/**
	 * Lays out the table with FormData, which takes effect only if the parent uses a FormLayout.
	 */
	private void createTable(Composite parent) {
		FormData layoutData = new FormData();
		// Places the top edge at 10% of the parent's height and the left edge at 5% of its width,
		// with a preferred size of TABLE_WIDTH by TABLE_HEIGHT.
		layoutData.top = new FormAttachment(10, 0);
		layoutData.left = new FormAttachment(5, 0);
		layoutData.width = TABLE_WIDTH;
		layoutData.height = TABLE_HEIGHT;

		table = new Table(parent, SWT.BORDER | SWT.V_SCROLL | SWT.CHECK | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn column = null;
		// Column 0 holds only the checkbox and gets no header text, data or listener; columns 1 to
		// 4 match the text indices that getText uses elsewhere. With TABLE_WIDTH 800 the widths
		// are 50, 50, 100, 300 and 300, which add up to the full width.
		for (int i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				column = new TableColumn(table, SWT.LEFT, i);
				column.setText("");
				column.setWidth(layoutData.width / 16);
				column.setResizable(true);
				break;
			case 1:
				column = new TableColumn(table, SWT.CENTER, i);
				column.setText(Messages.getString("PlatformManagerTable.IDColumnText"));
				column.setWidth(layoutData.width / 16);
				column.setResizable(true);
				column.setData(ID_COLUMN_DATA);
				column.addSelectionListener(this);
				break;
			case 2:
				column = new TableColumn(table, SWT.LEFT, i);
				column.setText(Messages.getString("PlatformManagerTable.StatusColumnText"));
				column.setWidth(layoutData.width / 8);
				column.setResizable(true);
				column.setData(STATUS_COLUMN_DATA);
				column.addSelectionListener(this);
				break;
			case 3:
				column = new TableColumn(table, SWT.LEFT, i);
				column.setText(Messages.getString("PlatformManagerTable.NameColumnText"));
				column.setWidth(layoutData.width * 3 / 8);
				column.setResizable(true);
				column.setData(NAME_COLUMN_DATA);
				column.addSelectionListener(this);
				break;
			case 4:
				column = new TableColumn(table, SWT.LEFT, i);
				column.setText(Messages.getString("PlatformManagerTable.LocationColumnText"));
				column.setWidth(layoutData.width * 3 / 8);
				column.setResizable(true);
				column.setData(LOCATION_COLUMN_DATA);
				column.addSelectionListener(this);
				break;
			}
		}
		table.setLayoutData(layoutData);
		// A checkbox click arrives as a Selection event with detail CHECK, and the row's ID is
		// toggled in bundleSet so the set mirrors what the user ticked. Plain row selection is
		// ignored.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					String id = ((TableItem) event.item).getText(1);
					if (bundleSet.contains(id))
						bundleSet.remove(id);
					else
						bundleSet.add(id);
				}
			}
		});
	}

	/**
	 * index is the position to insert at and must lie between 0 and the current item count; the
	 * first text is blank because column 0 shows just the checkbox.
	 */
	public void addRow(boolean selected, String id, String status, String name, String location,
			int index) {
		TableItem item = new TableItem(table, SWT.CHECK | SWT.SINGLE, index);
		item.setText(new String[] { "", id, status, name, location });
		item.setChecked(selected);
	}

	/**
	 * Rows are matched by the name in column 3, so every row with that name is removed, not just
	 * one.
	 */
	public void deleteRow(String name) {
		TableItem items[] = table.getItems();
		// The loop runs from the last row back, so a removal never shifts the rows still to be
		// checked.
		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i].getText(3).equals(name))
				table.remove(i);
		}
	}

	/**
	 * Changes only the status text; the checkbox and the other columns stay as they are.
	 */
	public void updateRow(String id, String newStatus) {
		TableItem items[] = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText(1).equals(id))
				items[i].setText(2, newStatus);
		}
	}

	/**
	 * Fetches the current status for id from Bundles and writes it into each matching row. When no
	 * row matched and overwrite is true, it appends a new unchecked row at the end; with overwrite
	 * false, an unknown ID leaves the table unchanged.
	 */
	public void refreshRow(String id, boolean overwrite) {
		boolean contains = false;
		TableItem items[] = null;
		items = table.getItems();
		String newStatus = bundles.getBundleStatus(id);
		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				if (items[i].getText(1).equals(id)) {
					updateRow(id, newStatus);
					contains = true;
				}
			}
			// Adding a bundle if it doesn't already exists
			if (!contains && overwrite)
				addRow(false, id, newStatus, bundles.getBundleName(id), bundles
						.getBundleLocation(id), table.getItemCount());
		}
	}

	/**
	 * Sorts by numeric value rather than by text, so ID 10 follows 9 instead of 1. For example,
	 * rows 3, 1, 2 sort to [1, 2, 3]; with idSortFlag true they are re-added as 3, 2, 1 and the
	 * flag turns false, so the next click gives 1, 2, 3.
	 */
	private void sortRowsByID() {
		// Copy the items from the table into an array
		TableItem items[] = table.getItems();
		// IDs are copied out before removeAll because removing items disposes them, and their text
		// can no longer be read.
		long ids[] = new long[items.length];
		for (int i = 0; i < items.length; i++)
			ids[i] = Long.parseLong(items[i].getText(1));

		// Sort the array
		Arrays.sort(ids);

		// Remove all the items from the table
		table.removeAll();

		// Recreate the items in the correct order
		bundles.getAllInstalledBundlesID();
		if (idSortFlag) {
			for (int j = 0; j < ids.length; j++) {
				String id = null;
				id = Long.toString(ids[ids.length - j - 1]);
				String status = bundles.getBundleStatus(id);
				addRow(bundleSet.contains(id), id, status, bundles.getBundleName(id), bundles
						.getBundleLocation(id), j);
			}

			// Save the sort column direction
			idSortFlag = false;
		} else {
			for (int j = 0; j < ids.length; j++) {
				String id = null;
				id = Long.toString(ids[j]);
				String status = bundles.getBundleStatus(id);
				addRow(bundleSet.contains(id), id, status, bundles.getBundleName(id), bundles
						.getBundleLocation(id), j);
			}

			// Save the sort column direction
			idSortFlag = true;
		}
	}

	/**
	 * Orders rows by status text with the default locale's collator and falls back to ascending ID
	 * order for equal statuses.
	 */
	private void sortRowsByStatus() {
		// Copy the items from the table into an array
		TableItem items[] = table.getItems();
		if (statusSortFlag) {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String status_one = ((TableItem) o1).getText(2);
					String status_two = ((TableItem) o2).getText(2);
					if (!status_one.equals(status_two))
						return collator.compare(status_two, status_one);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			statusSortFlag = false;
		} else {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String status_one = ((TableItem) o1).getText(2);
					String status_two = ((TableItem) o2).getText(2);
					if (!status_one.equals(status_two))
						return collator.compare(status_one, status_two);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			statusSortFlag = true;
		}
		// After removeAll disposes the items, the sorted order survives only in this ID list.
		long ids[] = new long[items.length];
		for (int i = 0; i < items.length; i++)
			ids[i] = Long.parseLong(items[i].getText(1));

		// Remove all the items from the table
		table.removeAll();

		// Recreate the items in the correct order
		String bundlesId[] = bundles.getAllInstalledBundlesID();
		// Each sorted ID is matched against the currently installed IDs and appended at the end.
		// Rows for bundles that are no longer installed are dropped, and the other columns are
		// refreshed from Bundles rather than copied from the old rows. The nested loop costs rows
		// times installed bundles.
		for (int j = 0; j < ids.length; j++) {
			for (int k = 0; k < bundlesId.length; k++) {
				String id = bundlesId[k];
				if (Long.parseLong(id) == ids[j])
					addRow(bundleSet.contains(id), id, bundles.getBundleStatus(id), bundles
							.getBundleName(id), bundles.getBundleLocation(id), table.getItemCount());
			}
		}
	}

	/**
	 * Same scheme as sortRowsByStatus, keyed on the name in column 3 and directed by nameSortFlag.
	 */
	private void sortRowsByName() {
		// Copy the items from the table into an array
		TableItem items[] = table.getItems();

		if (nameSortFlag) {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String name_one = ((TableItem) o1).getText(3);
					String name_two = ((TableItem) o2).getText(3);
					if (!name_one.equals(name_two))
						return collator.compare(name_two, name_one);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			nameSortFlag = false;
		} else {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String name_one = ((TableItem) o1).getText(3);
					String name_two = ((TableItem) o2).getText(3);
					if (!name_one.equals(name_two))
						return collator.compare(name_one, name_two);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			nameSortFlag = true;
		}
		long ids[] = new long[items.length];
		for (int i = 0; i < items.length; i++)
			ids[i] = Long.parseLong(items[i].getText(1));

		// Remove all the items from the table
		table.removeAll();

		// Recreate the items in the correct order
		String bundlesId[] = bundles.getAllInstalledBundlesID();
		for (int j = 0; j < ids.length; j++) {
			for (int k = 0; k < bundlesId.length; k++) {
				String id = bundlesId[k];
				if (Long.parseLong(id) == ids[j])
					addRow(bundleSet.contains(id), id, bundles.getBundleStatus(id), bundles
							.getBundleName(id), bundles.getBundleLocation(id), table.getItemCount());
			}
		}
	}

	/**
	 * Same scheme as sortRowsByStatus, keyed on the location in column 4 and directed by
	 * locSortFlag.
	 */
	private void sortRowsByLocation() {
		// Copy the items from the table into an array
		TableItem items[] = table.getItems();

		if (locSortFlag) {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String loc_one = ((TableItem) o1).getText(4);
					String loc_two = ((TableItem) o2).getText(4);
					if (!loc_one.equals(loc_two))
						return collator.compare(loc_two, loc_one);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			locSortFlag = false;
		} else {
			Arrays.sort(items, new Comparator() {
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2) {
					String loc_one = ((TableItem) o1).getText(4);
					String loc_two = ((TableItem) o2).getText(4);
					if (!loc_one.equals(loc_two))
						return collator.compare(loc_one, loc_two);
					else
						return compareID(((TableItem) o1).getText(1), ((TableItem) o2).getText(1));
				}
			});
			locSortFlag = true;
		}
		long ids[] = new long[items.length];
		for (int i = 0; i < items.length; i++)
			ids[i] = Long.parseLong(items[i].getText(1));

		// Remove all the items from the table
		table.removeAll();

		// Recreate the items in the correct order
		String bundlesId[] = bundles.getAllInstalledBundlesID();
		for (int j = 0; j < ids.length; j++) {
			for (int k = 0; k < bundlesId.length; k++) {
				String id = bundlesId[k];
				if (Long.parseLong(id) == ids[j])
					addRow(bundleSet.contains(id), id, bundles.getBundleStatus(id), bundles
							.getBundleName(id), bundles.getBundleLocation(id), table.getItemCount());
			}
		}
	}

	public void removeAll() {
		table.removeAll();
	}

	/**
	 * Only the set is emptied; the checkmarks already shown in the table stay as they are.
	 */
	public void removeSelectedBundles() {
		bundleSet.clear();
	}

	/**
	 * Returns the live set, so the caller sees later checkbox clicks and its own changes alter
	 * what the sorts restore.
	 */
	public HashSet getSelectedBundles() {
		return bundleSet;
	}

	public Table getTable() {
		return table;
	}

	public Bundles getBundles() {
		return bundles;
	}

	public String[] getInstalledBundles() {
		return bundles.getAllInstalledBundlesID();
	}

	public void log(String msg, Throwable e) {
		bundles.log(msg, e);
	}

	public void widgetDefaultSelected(SelectionEvent event) {
		// No default selection for a table, selectable items are
		// checkboxes.
	}

	/**
	 * Column data and this listener are set only on the four sortable headers, so the cast always
	 * sees one of the four strings.
	 */
	public void widgetSelected(SelectionEvent event) {
		// Column header selected, sort rows
		if (((String) event.widget.getData()).equals(ID_COLUMN_DATA))
			sortRowsByID();
		else if (((String) event.widget.getData()).equals(STATUS_COLUMN_DATA))
			sortRowsByStatus();
		else if (((String) event.widget.getData()).equals(NAME_COLUMN_DATA))
			sortRowsByName();
		else if (((String) event.widget.getData()).equals(LOCATION_COLUMN_DATA))
			sortRowsByLocation();
	}

	/**
	 * Both arguments must be decimal ID strings. It returns 1 when the first is larger and -1
	 * otherwise, including for equal IDs, so it never returns 0.
	 */
	private int compareID(Object o1, Object o2) {
		long id_one = Long.parseLong((String) o1);
		long id_two = Long.parseLong((String) o2);
		if (id_one - id_two > 0)
			return 1;
		else
			return -1;
	}
}
