package com.ibm.osg.smfadmin;

import java.util.Hashtable;
import java.util.Vector;

/**
* A class which provides table formatting support for admin.
* 
*/
public final class HTMLTable {
	/**
	 * Tables are rendered lazily: headings, rows, spans and no-wrap columns are only stored until
	 * construct() is called.
	 */
	private int border = 1;
	private String[] tableHeading;
	private Vector rows;
	private Vector noWrapCols;
	/**
	 * Keyed by SpanPair(row, column), with the number of spanned rows as the value. A second call
	 * for the same cell replaces the earlier value.
	 */
	private Hashtable rowspan;
	private String summary;
	private boolean alignCenter = false;
	private String name;
	
	/**
	* Constructs an HTMLTable instance.
	* @param border 
	* <P>
	* Specifies the size of the border. Set to 0 if you don't
	* want a border; 1 or more otherwise.
	* </P>
	* @param summary 
	* <P>
	* The summary for the table.
	* </P>
	*/
	HTMLTable(int border, String summary, String name) {
		// The summary is set after the shared constructor so that a null summary leaves out the
		// attribute.
		this(border, name);
		this.summary = summary;
	}
	
	/**
	* Constructs an HTMLTable instance.
	* 
	* @param border 
	* <P>
	* Specifies the size of the border. Set to 0 if you don't
	* want a border; 1 or more otherwise.
	* </P>
	* @param alignCenter 
	* <P>
	* Specifies whether the table should be aligned in the center of
	* the page.
	* </P>
	* @param summary 
	* <P>
	* The summary for the table.
	* </P>
	*/
	HTMLTable(int border, boolean alignCenter, String summary, String name) {
		this(border, summary, name);
		this.alignCenter = alignCenter;
	}
	
	/**
	* Constructs an HTMLTable instance.
	* 
	* @param border 
	* <P>
	* Specifies the size of the border. Set to 0 if you don't
	* want a border; 1 or more otherwise.
	* </P>
	* @param name 
	* <P>
	* The name of the table used to prefix header IDs for tables.
	* </P>
	*/	
	HTMLTable(int border, String name) {
		this.border = border;
		this.name = name;
		rows = new Vector();
		noWrapCols = new Vector();
		// Uses capacity 1 and load factor 1.0 because few spans are expected.
		rowspan = new Hashtable(1, 1.0f);
	}
	
	/**
	* Creates a table heading.
	* 
	* @param heading 
	* <P>
	* An array of strings containing the headings of the columns.
	* This is a one-dimensional array so this method adds
	* one row of column headers to the table.
	* </P>
	*/
	public void createHeading(String[] heading) {
		tableHeading = heading;
	}
	
	/**
	* Adds a row to the table.
	* 
	* @param cells 
	* <P>
	* An array of strings containing the elements for this row.
	* The number of elements in the cells array need not equal the number
	* of elements in the tableHeading array.
	* </P>
	*/
	public void createRow(String[] cells) {
		// The array is stored as given, not copied, so later changes to it show up when the table
		// is rendered.
		rows.add(cells);
	}
	
	/**
	* Uses the rowspan attribute in a cell to merge k number
	* of rows in the column.
	* 
	* @param row 
	* <P>
	* The row number of the cell. Row numbers start from 0.
	* </P>
	* @param k 
	* <P>
	* The number of rows to merge.
	* </P>
	* @param column 
	* <P>
	* The column index number of the cell.
	* Column numbers start from 0.
	* </P>
	*/
	public void setRowSpan(int row, int k, int column) {
		SpanPair pair = new SpanPair(row, column);
		// SpanPair is used as a key here, so lookups depend on its equality being based on row and
		// column.
		rowspan.put(pair, new Integer(k));
	}
	
	/**
	* Make the column contents non-breakable.
	* 
	* @param column 
	* <P>
	* The column to make non-breakable
	* </P>
	*/
	public void setNoWrap(int column) {
		noWrapCols.add(new Integer(column));
	}
	
	/**
	* Constructs an HTML table consisting of the
	* table's headers (if any) and rows.
	* 
	* @return A string representing the table contents.
	*/
	public String construct() {
		StringBuffer buffer = new StringBuffer();
		
		// The summary, when present, is written inside the border attribute's closing quote.
		buffer.append(new StringBuffer("<TABLE border=\"").append(border).append((summary != null)? new StringBuffer("\" summary=\"").append(summary).append("\">").toString():"\">").toString());
		
		if (tableHeading != null && tableHeading.length > 0) { 
			buffer.append("<TR>");
			for (int col = 0; col < tableHeading.length; col++) {
				String nowrap;
				if (noWrapCols.contains(new Integer(col))) {
					nowrap = " NOWRAP ";
				} else {
					nowrap = "";
				}

				// A heading id is the table name followed by the column index, e.g. name "logview"
				// gives "logview0". Data cells use these ids in their headers attribute.
				buffer.append(new StringBuffer("<TH ").append(nowrap).append("id=\"").append(name).append(col).append("\">").append(tableHeading[col]).append("</TH>").toString());
			}
			buffer.append("</TR>");
		}
		
		// These span fields record the most recent rowspan start. With a nonzero border,
		// spanRemaining counts down once for each later cell rendered while it is positive.
		String nowrap;
		String spanHeaderId = "";
		int spanCol = -1;
		int spanRemaining = 0;
		int spanStarted = 0;
		for (int row = 0; row < rows.size(); row++) {
			String[] cells = (String[])rows.get(row);
			buffer.append("<TR>");
			
			for (int col = 0; col < cells.length; col++) {
				Integer span = (Integer) rowspan.get(new SpanPair(row, col));
				
				if (noWrapCols.contains(new Integer(col))) {
					nowrap = " NOWRAP ";
				} else {
					nowrap = "";
				}
				
				if (span != null) { 
					int value = span.intValue();
					spanRemaining = value;
					spanCol = col;
					spanStarted = 1;
					// The spanning cell gets the id "row" plus its row number, e.g. "row3", and
					// the cells it covers list that id among their headers.
					spanHeaderId = new StringBuffer("row").append(row).toString();
					
					// With border 0, no headers or id attributes are written.
					if (border == 0) {
						buffer.append(new StringBuffer("<TD").append(nowrap).append((alignCenter)? " align=\"center\"" : " ").append("rowspan=\"").append(value).append("\">").append(cells[col]).append("</TD>").toString());
					} else {
						buffer.append(new StringBuffer("<TD headers=\"").append(name).append(col).append("\" id=\"").append(spanHeaderId).append("\"").append((alignCenter)? " align=\"center\"" : " ").append("rowspan=\"").append(value).append("\"").append(nowrap).append(">").append(cells[col]).append("</TD>").toString());
					}
					
				} else {
					if (border == 0) {
						buffer.append(new StringBuffer("<TD").append(nowrap).append((alignCenter)? " align=\"center\"" : " ").append(">").append(cells[col]).append("</TD>").toString());
					} else {
						if (spanRemaining == 0) {
							buffer.append(new StringBuffer("<TD headers=\"").append(name).append(col).append("\"").append((alignCenter)? " align=\"center\"" : " ").append(nowrap).append(">").append(cells[col]).append("</TD>").toString());
						} else {
							// in rows covered by a rowspan, cells from the spanned
							// column on are shifted one header to the right
							int actCol = (col >= spanCol && spanStarted == 0)? col+1 : col;
							spanStarted = 0;
							buffer.append(new StringBuffer("<TD headers=\"").append(name).append(actCol).append(" ").append(spanHeaderId).append("\"").append((alignCenter)? " align=\"center\"" : " ").append(nowrap).append(">").append(cells[col]).append("</TD>").toString());
							spanRemaining--;
						}
					}
				}
			}
			
			buffer.append("</TR>");
		}
		
		buffer.append("</TABLE>");
		return buffer.toString();
	}
}
