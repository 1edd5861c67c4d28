package com.ibm.osg.smfadmin;

/**
 * The cell (row, column) of an HTMLTable, used as the key of its rowspan
 * table: two pairs are equal when row and column are.
 */
final class SpanPair {

    private final int row;
    private final int column;

    SpanPair(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SpanPair))
            return false;
        SpanPair p = (SpanPair)o;
        return p.row == row && p.column == column;
    }

    public int hashCode() {
        // Equal pairs get equal hash codes; for example, (1, 2) gives 33.
        return row * 31 + column;
    }
}
