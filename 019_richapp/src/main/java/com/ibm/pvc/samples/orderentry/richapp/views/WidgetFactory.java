package com.ibm.pvc.samples.orderentry.richapp.views;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * This class used for create widgets and constructed in other forms.
 */

public class WidgetFactory
{
	/**
	 * Constructs a new ScrolledComposite widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	bgColor	Widget background.
	 * @param	layout	Widget layout.
	 */
	
	public static ScrolledComposite
	createScrolledComposite(Composite parent, int style, Color bgColor, GridData layout)
	{
		// The constructor already adds the widget to parent; the parent owns and disposes it.
		ScrolledComposite res = new ScrolledComposite (parent, style);
	
		res.setBackground(bgColor);
	
		res.setLayoutData(layout);
	
		return(res);
	}
	
	/**
	 * Constructs a new Composite widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	bgColor	Widget background.
	 * @param	layout	Widget layout.
	 */
	
	public static Composite
	createComposite(Composite parent, int style, Color bgColor, GridLayout layout)
	{
		Composite res = new Composite(parent, style);
	
		res.setLayout(layout);
	
		res.setBackground(bgColor);
	
		return(res);
	}
	
	/**
	 * Constructs a new Label widget light version with specified text and string data.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	text	Widget text.
	 * @param	bgColor	Widget background.
	 * @param	layout	Widget layout.
	 */
	
	public static Label
	createLabel(Composite parent, int style, String text, Color bgColor, GridData layout)
	{
		Label res = new Label(parent, style);
	
		res.setText(text);
	
		res.setBackground(bgColor);
	
		res.setLayoutData(layout);
	
		return res;
	}
	
	/**
	 * Constructs a new Label widget light version with specified image.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	bgColor	Widget background.
	 * @param	image	Widget image.
	 * @param	layout	Widget layout.
	 */
	
	public static Label
	createLabel(Composite parent, int style, Color bgColor, Image image, GridData layout)
	{
		Label res = new Label(parent, style);
	
		res.setBackground(bgColor);
	
		res.setImage(image);
	
		res.setLayoutData(layout);
	
		return res;
	}

	/**
	 * Constructs a new Button widget light version with specified string input.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	text	Widget text.
	 * @param	layout	Widget layout.
	 */
	
	public static Button
	createButton(Composite parent, int style, String text, GridData layout)
	{
		// Only the text and layout data are set here; no data is applied to the button.
		Button res = new Button(parent, style);
	
		res.setText(text);
	
		res.setLayoutData(layout);
	
		return res;
	}
	
	/**
	 * Constructs a new Button widget light version with string data and specified string data.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	text	Widget text.
	 * @param	data	Button data.
	 * @param	layout	Widget layout.
	 */
	
	public static Button
	createButton(Composite parent, int style, String text, String data, GridData layout)
	{
		Button res = new Button(parent, style);
	
		res.setText(text);
	
		// The data string lets a shared listener tell buttons apart through getData.
		res.setData(data);
	
		res.setLayoutData(layout);
	
		return res;
	}
	
	/**
	 * Constructs a new Combo widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	layout	Widget layout.
	 */
	
	public static Combo
	createCombo(Composite parent, int style, GridData layout)
	{
		Combo res = new Combo(parent, style);

		res.setLayoutData(layout);
	
		return res;
	}
	
	/**
	 * Constructs a new Combo widget light version with specified string input data.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	data	List combo content.
	 * @param	layout	Widget layout.
	 */
	
	public static Combo
	createCombo(Composite parent, int style, String[] data, GridData layout)
	{
		Combo res = new Combo(parent, style);

		res.setItems(data);

		res.setLayoutData(layout);

		return res;
	}
	
	/**
	 * Stores the binding as widget data, where callers can read it back through getData.
	 */
	public static Combo
	createCombo(Composite parent, int style, String binding, String[] data, GridData layout)
	{
		Combo res = new Combo(parent, style);

		res.setItems(data);

		// The binding replaces any earlier data set on the combo.
		res.setData(binding);

		res.setLayoutData(layout);

		return res;
	}

	/**
	 * Constructs a new TabFolder widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 */
	
	public static TabFolder
	createTabFolder(Composite parent, int style)
	{
		return new TabFolder(parent, style);
	}
	
	/**
	 * Constructs a new TabItem widget light version.
	 *
	 * @param	parent	TabFolder parent.
	 * @param	style	Widget style.
	 * @param	text	TabItem text.
	 */
	
	public static TabItem
	createTabItem(TabFolder parent, int style, String text)
	{
		// The tab is appended after the existing tabs. The caller still has to attach its control
		// with setControl.
		TabItem tabItem = new TabItem(parent, style);
	
		tabItem.setText(text);
	
		return tabItem;
	}

	/**
	 * Constructs a new Table widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	layout	Widget layout.
	 */
	
	public static Table
	createTable(Composite parent, int style, GridData layout)
	{
		Table res = new Table(parent, style);

		// Headers are turned on so that the column titles set in createTableColumn are visible.
		res.setHeaderVisible(true);

		res.setLinesVisible(true);

		res.setLayoutData(layout);

		return res;
	}

	/**
	 * Constructs a new TableColumn widget light version.
	 *
	 * @param	parent	Parent.
	 * @param	style	Widget style.
	 * @param	align	Column index.
	 */
	
	public static TableColumn
	createTableColumn(Table parent, int style, int align)
	{
		// The third argument is passed as the column's insertion index among the existing columns,
		// not as an alignment.
		TableColumn res = new TableColumn(parent, style, align);

		res.setResizable(true);

		return res;
	}
	
	/**
	 * Constructs a new TableColumn widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	align	Column index.
	 * @param	text	Widget text.
	 * @param	value	Column width.
	 */
	
	public static TableColumn
	createTableColumn(Table parent, int style, int align, String text, int value)
	{
		// Index 0 places the column first. Columns are created in increasing index order so each
		// one lands where expected.
		TableColumn res = new TableColumn(parent, style, align);

		res.setText(text);

		// Width is in pixels. OrderStatusView passes TABLE_WIDTH / 4, which is 125.
		res.setWidth(value);

		res.setResizable(true);

		return res;
	}

	/**
	 * Constructs a new TableColumn widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	align	Column index.
	 * @param	text	Widget text.
	 * @param	data	Widget data (a header click is matched by it).
	 * @param	value	Column width.
	 */
	
	public static TableColumn
	createTableColumn(Table parent, int style, int align, String text, String data, int value)
	{
		TableColumn res = createTableColumn(parent, style, align, text, value);

		res.setData(data);

		return res;
	}

	/**
	 * Constructs a new Text widget light version.
	 *
	 * @param	parent	Composite parent.
	 * @param	style	Widget style.
	 * @param	bgColor	Widget background.
	 * @param	text	Widget text.
	 * @param	layout	Widget layout.
	 */
	
	public static Text
	createText(Composite parent, int style, Color bgColor, String text, GridData layout)
	{
		Text res = new Text(parent, style);
	
		res.setText(text);
	
		res.setBackground(bgColor);
	
		res.setLayoutData(layout);
	
		return res;
	}
	
	/**
	 * Constructs a new GridData widget light version.
	 *
	 * @param	wHint	WidthHint.
	 * @param	hHint	HeightHint.
	 */
	
	public static GridData
	createGridData(int wHint, int hHint)
	{
		// The hints are preferred sizes in pixels. SWT.DEFAULT leaves a hint unset.
		GridData res = new GridData();

		res.widthHint = wHint;

		res.heightHint = hHint;

		return(res);
	}
	
	public static GridData
	createGridData(int wHint, int hHint, int horIndent)
	{
		GridData res = new GridData();

		res.widthHint = wHint;

		res.heightHint = hHint;

		res.horizontalIndent = horIndent;

		return(res);
	}
	
	/**
	 * Constructs a new GridData widget light version.
	 *
	 * @param	wHint	WidthHint.
	 * @param	hHint	HeightHint.
	 * @param	horIndent Widget horizontal indent.
	 * @param	horSpan	Widget horizontal span.
	 */
	
	public static GridData
	createGridData(int wHint, int hHint, int horIndent, int horSpan)
	{
		GridData res = new GridData();

		res.widthHint = wHint;

		res.heightHint = hHint;

		res.horizontalIndent = horIndent;

		res.horizontalSpan = horSpan;

		return(res);
	}

	/**
	 * Constructs a new GridData widget light version.
	 *
	 * @param	wHint	WidthHint.
	 * @param	hHint	HeightHint.
	 * @param	horIndent Widget horizontal indent.
	 * @param	horSpan	Widget horizontal span.
	 * @param	verAl Widget vertical align.
	 */
	
	public static GridData
	createGridData(int wHint, int hHint, int horIndent, int horSpan, int verAl)
	{
		GridData res = new GridData();

		res.widthHint = wHint;

		res.heightHint = hHint;

		res.horizontalIndent = horIndent;

		res.horizontalSpan = horSpan;

		res.verticalAlignment = verAl;

		return(res);
	}
	
	/**
	 * Constructs a new GridData widget light version.
	 *
	 * @param	wHint	WidthHint.
	 * @param	hHint	HeightHint.
	 * @param	horIndent Widget horizontal indent.
	 * @param	horSpan	Widget horizontal span.
	 * @param	verAl Widget vertical align.
	 * @param	style Widget style.
	 */
	
	public static GridData
	createGridData(int wHint, int hHint, int horIndent, int horSpan, int verAl, int style)
	{
		// The style bits set the initial fields, for example HORIZONTAL_ALIGN_BEGINNING. The
		// fields assigned below then override the hints, the indent, the span and the vertical
		// alignment.
		GridData res = new GridData(style);

		res.widthHint = wHint;

		res.heightHint = hHint;

		res.horizontalIndent = horIndent;

		res.horizontalSpan = horSpan;

		// OrderStatusView passes 1 for top alignment and GridData.END for bottom alignment.
		res.verticalAlignment = verAl;

		return(res);
	}
	
	/**
	 * Constructs a new GridLayout widget light version.
	 *
	 * @param	cols	Columns count.
	 * @param	equal	Are columns equal?
	 */
	
	public static GridLayout
	createGridLayout(int cols, boolean equal)
	{	
		// When equal is true, all columns get the width of the widest one.
		return new GridLayout(cols, equal);
	}		
}
