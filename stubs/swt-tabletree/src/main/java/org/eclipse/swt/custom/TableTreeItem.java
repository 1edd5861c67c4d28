/*
 * Stand-in for SWT's TableTreeItem (see TableTree): one node, shown as a table row while its
 * parents are expanded, its first column indented by its depth.
 */
package org.eclipse.swt.custom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableItem;

public class TableTreeItem extends Item {
    static final String KEY = "org.eclipse.swt.custom.TableTreeItem";

    final TableTree tree;
    final TableTreeItem parentItem;
    final List<TableTreeItem> children = new ArrayList<TableTreeItem>();
    private final List<String> texts = new ArrayList<String>();
    private final List<Image> images = new ArrayList<Image>();
    private boolean expanded;
    TableItem row;

    public TableTreeItem(TableTree parent, int style) {
        this(parent, null, style, parent.getItemCount());
    }

    public TableTreeItem(TableTree parent, int style, int index) {
        this(parent, null, style, index);
    }

    public TableTreeItem(TableTreeItem parent, int style) {
        this(parent.tree, parent, style, parent.getItemCount());
    }

    public TableTreeItem(TableTreeItem parent, int style, int index) {
        this(parent.tree, parent, style, index);
    }

    private TableTreeItem(TableTree tree, TableTreeItem parentItem, int style, int index) {
        super(tree, style);
        this.tree = tree;
        this.parentItem = parentItem;
        (parentItem == null ? tree.items : parentItem.children).add(index, this);
        if (parentItem == null || parentItem.isShown()) {
            show(tree.rowIndex(parentItem, index));
        }
    }

    boolean isShown() {
        return row != null && expanded;
    }

    private int show(int at) {
        row = new TableItem(tree.table, 0, at++);
        row.setData(KEY, this);
        for (int i = 0; i < Math.max(1, texts.size()); i++) {
            paint(i);
        }
        if (expanded) {
            for (TableTreeItem child : children) {
                at = child.show(at);
            }
        }
        return at;
    }

    private void hide() {
        for (TableTreeItem child : children) {
            child.hide();
        }
        if (row != null) {
            row.dispose();
            row = null;
        }
    }

    private int depth() {
        return parentItem == null ? 0 : parentItem.depth() + 1;
    }

    private void paint(int column) {
        if (row == null) {
            return;
        }
        String text = column < texts.size() && texts.get(column) != null ? texts.get(column) : "";
        if (column == 0) {
            StringBuilder indent = new StringBuilder();
            for (int i = depth(); i > 0; i--) {
                indent.append("    ");
            }
            // The indentation and the expand marker go into the first column's text here, where
            // SWT's TableTree draws them as images; getText still returns the text without them.
            text = indent + (children.isEmpty() ? "  " : expanded ? "- " : "+ ") + text;
        }
        row.setText(column, text);
        if (column < images.size()) {
            row.setImage(column, images.get(column));
        }
    }

    private static <T> void put(List<T> list, int index, T value) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /**
     * A null text is taken and shown as an empty cell here, while SWT's TableTreeItem.setText
     * throws IllegalArgumentException for null.
     */
    public void setText(int column, String text) {
        put(texts, column, text);
        paint(column);
    }

    public String getText(int column) {
        return column < texts.size() ? texts.get(column) : "";
    }

    public void setImage(int column, Image image) {
        put(images, column, image);
        paint(column);
    }

    public Image getImage(int column) {
        return column < images.size() ? images.get(column) : null;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand) {
        if (expand == expanded) {
            return;
        }
        expanded = expand;
        if (row != null) {
            paint(0);
            if (expand) {
                int at = tree.table.indexOf(row) + 1;
                for (TableTreeItem child : children) {
                    at = child.show(at);
                }
            } else {
                for (TableTreeItem child : children) {
                    child.hide();
                }
            }
        }
    }

    public int getItemCount() {
        return children.size();
    }

    public TableTreeItem getItem(int index) {
        return children.get(index);
    }

    public TableTreeItem[] getItems() {
        return children.toArray(new TableTreeItem[children.size()]);
    }

    public TableTreeItem getParentItem() {
        return parentItem;
    }

    public Rectangle getBounds(int column) {
        return row == null ? new Rectangle(0, 0, 0, 0) : row.getBounds(column);
    }

    /**
     * While the item has no row, the colour is dropped and is not applied when the row appears
     * later; SWT's TableTreeItem keeps it and applies it to that row.
     */
    public void setBackground(Color color) {
        if (row != null) {
            row.setBackground(color);
        }
    }

    public void setForeground(Color color) {
        if (row != null) {
            row.setForeground(color);
        }
    }

    public void setFont(Font font) {
        if (row != null) {
            row.setFont(font);
        }
    }

    public void dispose() {
        if (isDisposed()) {
            return;
        }
        for (TableTreeItem child : getItems()) {
            child.dispose();
        }
        hide();
        (parentItem == null ? tree.items : parentItem.children).remove(this);
        super.dispose();
    }
}
