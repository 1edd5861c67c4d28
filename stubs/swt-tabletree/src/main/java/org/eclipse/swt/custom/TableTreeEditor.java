/*
 * Stand-in for SWT's TableTreeEditor (see TableTree): places an editor control over a cell of the
 * TableTree's table.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Control;

public class TableTreeEditor extends ControlEditor {
    private final TableEditor editor;

    public TableTreeEditor(TableTree tree) {
        super(tree.getTable());
        editor = new TableEditor(tree.getTable());
    }

    public void setEditor(Control control, TableTreeItem item, int column) {
        // These fields are copied only in this call, so later changes to them are lost, whereas
        // SWT's TableTreeEditor reads them at each layout.
        editor.grabHorizontal = grabHorizontal;
        editor.horizontalAlignment = horizontalAlignment;
        editor.minimumWidth = minimumWidth;
        editor.setEditor(control, item.row, column);
    }
}
