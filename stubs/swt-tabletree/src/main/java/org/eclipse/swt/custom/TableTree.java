/*
 * Stand-in for SWT's TableTree, which the SWT that runs here no longer has: a Table whose rows are
 * the visible TableTreeItems, each indented under its parent and shown or hidden as it expands.
 */
package org.eclipse.swt.custom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TypedListener;

public class TableTree extends Composite {
    Table table;
    List<TableTreeItem> items = new ArrayList<TableTreeItem>();

    public TableTree(Composite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        table = new Table(this, style);
        Listener forward = new Listener() {
            public void handleEvent(Event e) {
                TableTreeItem item = e.item == null ? null : (TableTreeItem) e.item.getData(TableTreeItem.KEY);
                if (e.type == SWT.DefaultSelection && item != null && item.getItemCount() > 0) {
                    item.setExpanded(!item.getExpanded());
                    Event t = new Event();
                    t.item = item;
                    notifyListeners(item.getExpanded() ? SWT.Expand : SWT.Collapse, t);
                }
                Event copy = new Event();
                copy.item = item;
                copy.detail = e.detail;
                notifyListeners(e.type, copy);
            }
        };
        table.addListener(SWT.Selection, forward);
        table.addListener(SWT.DefaultSelection, forward);
    }

    public Table getTable() {
        return table;
    }

    /**
     * A null listener is accepted here, but SWT's TableTree throws IllegalArgumentException. The
     * same holds for addTreeListener.
     */
    public void addSelectionListener(SelectionListener listener) {
        TypedListener typed = new TypedListener(listener);
        addListener(SWT.Selection, typed);
        addListener(SWT.DefaultSelection, typed);
    }

    public void addTreeListener(TreeListener listener) {
        TypedListener typed = new TypedListener(listener);
        addListener(SWT.Expand, typed);
        addListener(SWT.Collapse, typed);
    }

    /**
     * This makes no disposed or thread check, but SWT's TableTree throws SWTException in those
     * cases.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * An index out of range throws IndexOutOfBoundsException here, but SWT throws SWTException
     * with ERROR_INVALID_RANGE.
     */
    public TableTreeItem getItem(int index) {
        return items.get(index);
    }

    public TableTreeItem[] getItems() {
        return items.toArray(new TableTreeItem[items.size()]);
    }

    public TableTreeItem getItem(Point point) {
        TableItem row = table.getItem(point);
        return row == null ? null : (TableTreeItem) row.getData(TableTreeItem.KEY);
    }

    public int getItemHeight() {
        return table.getItemHeight();
    }

    public TableTreeItem[] getSelection() {
        TableItem[] rows = table.getSelection();
        TableTreeItem[] selection = new TableTreeItem[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selection[i] = (TableTreeItem) rows[i].getData(TableTreeItem.KEY);
        }
        return selection;
    }

    /**
     * A null array or item gives NullPointerException here, but SWT's TableTree throws
     * IllegalArgumentException.
     */
    public void setSelection(TableTreeItem[] selection) {
        List<TableItem> rows = new ArrayList<TableItem>();
        for (TableTreeItem item : selection) {
            showItem(item);
            rows.add(item.row);
        }
        table.setSelection(rows.toArray(new TableItem[rows.size()]));
    }

    public void showItem(TableTreeItem item) {
        for (TableTreeItem p = item.getParentItem(); p != null; p = p.getParentItem()) {
            p.setExpanded(true);
        }
        table.showItem(item.row);
    }

    public void showSelection() {
        table.showSelection();
    }

    public void removeAll() {
        for (TableTreeItem item : getItems()) {
            item.dispose();
        }
    }

    /** The table row at which a newly shown item goes: after its previous sibling's last visible row. */
    int rowIndex(TableTreeItem parent, int index) {
        List<TableTreeItem> siblings = parent == null ? items : parent.children;
        if (index == 0) {
            return parent == null ? 0 : table.indexOf(parent.row) + 1;
        }
        TableTreeItem last = siblings.get(index - 1);
        while (last.getExpanded() && !last.children.isEmpty()) {
            last = last.children.get(last.children.size() - 1);
        }
        return table.indexOf(last.row) + 1;
    }
}
