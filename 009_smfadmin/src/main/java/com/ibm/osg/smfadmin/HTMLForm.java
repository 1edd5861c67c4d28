package com.ibm.osg.smfadmin;

/**
* A class which provides form support
* for Framework Admin.
*/
public final class HTMLForm {
	/**
	* Constants for style of text.
	*/   
	public static final String POST = "POST";
	public static final String GET = "GET";
	
	public static final int BOLD = 1;
	public static final int H3 = 2;
	public static final int H4 = 3;
	public static final int PARAGRAPH = 4;
	public static final int NONE = 0;
	
	private String method;
	private String URI;
	private String target;
	private StringBuffer inputbuf;
	private boolean isEmptyForm = false;
	
	/**
	* Constructs an HTMLForm object.
	* 
	* @param method 
	* <P>
	* The method attribute of the form.
	* </P>
	* @param uri 
	* <P>
	* The action/URI attribute of the form.
	* </P>
	* @param target 
	* <P>
	* The target attribute of the form. E.g. "_blank"
	* </P>
	*/
	HTMLForm(String method, String uri, String target) {
		this.method = method;
		this.URI = uri;
		this.target = target;
		// Only this constructor sets method, URI and target; the empty form leaves them null and
		// construct() never reads them.
		inputbuf = new StringBuffer();
	}
	
	/**
	* Constructs an empty HTMLForm object.
	*/
	HTMLForm() {
		// An empty form is rendered as a bare FORM tag with no target, method or action
		// attributes.
		isEmptyForm = true;
		inputbuf = new StringBuffer();
	}
	
	/**
	* Append an input to this form.
	* @param type 
	* <P>
	* The type of the input (e.g. text)
	* </P>
	* @param name 
	* <P>
	* The name of the form element.
	* </P>
	* @param value 
	* <P>
	* The value of the form element.
	* </P>
	* @param title 
	* <P>
	* The title of the form element.
	* </P>
	* @param disabled 
	* <P>
	* True if the element is to be marked as disabled.  False
	* otherwise.
	* </P>
	*/
	public void addInput(String type, String name, String value, String title, boolean disabled) {
		// The markup is appended at once, so later changes to the arguments do not affect this
		// form.
		inputbuf.append(constructInput(type, name, value, title, disabled));
	}
	
	/**
	* Construct an input for a form.
	* 
	* @param type 
	* <P>
	* The type of the input (e.g. text)
	* </P>
	* @param name 
	* <P>
	* The name of the form element.
	* </P>
	* @param value 
	* <P>
	* The value of the form element.
	* </P>
	* @param title 
	* <P>
	* The title of the form element.
	* </P>
	* @param disabled 
	* <P>
	* True if the element is to be marked as disabled.  False
	* otherwise.
	* </P>
	*/
	public static String constructInput(String type, String name, String value, String title, boolean disabled) {
		// Values are inserted without escaping, so callers must pass text that is already fit for
		// an HTML attribute. The name is written as both name and id, which lets a label's forId
		// refer to it.
		return (new StringBuffer("<input type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(name).append("\" value=\"").append(value).append("\" title=\"").append(title).append("\"").append((disabled)? " disabled":"").append(">")).toString();
	}
	
	/**
	* Append a text area to this form.
	* @param rows 
	* <P>
	* The number of rows of the text area.
	* </P>
	* @param cols 
	* <P>
	* The number of columns of the text area.
	* </P>
	* @param name 
	* <P>
	* The name of the text area.
	* </P>
	* @param readonly 
	* <P>
	* True if the text is to be read only; false otherwise.
	* </P>
	* @param text 
	* <P>
	* The text to be displayed in the text area.
	* </P>
	* @param title 
	* <P>
	* The title of the text area.
	* </P>
	*/
	public void addTextArea(String rows, String cols, String name, boolean readonly, String text, String title) {
		inputbuf.append(constructTextArea(rows, cols, name, readonly, text, title));
	}
	
	/**
	* Construct a text area.
	* @param rows 
	* <P>
	* The number of rows of the text area.
	* </P>
	* @param cols 
	* <P>
	* The number of columns of the text area.
	* </P>
	* @param name 
	* <P>
	* The name of the text area.
	* </P>
	* @param readonly 
	* <P>
	* True if the text is to be read only; false otherwise.
	* </P>
	* @param text 
	* <P>
	* The text to be displayed in the text area.
	* </P>
	* @param title 
	* <P>
	* The title of the text area.
	* </P>
	*/
	public static String constructTextArea(String rows, String cols, String name, boolean readonly, String text, String title) {
		// The text goes between the tags unescaped. With readonly the opening tag ends in
		// "readonly>", otherwise it ends in a space followed by ">".
		return (new StringBuffer("<TEXTAREA rows=\"").append(rows).append("\" cols=\"").append(cols).append("\" name=\"").append(name).append("\" id=\"").append(name).append("\" title=\"").append(title).append("\" ").append((readonly)? "readonly>":">").append(text).append("</TEXTAREA>")).toString();
	}

	/**
	* Append a new text box to this form.
	*
	* @param name 
	* <P>
	* The name of the text box.
	* </P>
	* @param size 
	* <P>
	* The size of the text box.
	* </P>
	* @param value 
	* <P>
	* The current content of the text box.
	* </P>
	* @param title 
	* <P>
	* The title of the text box.
	* </P>
	*/
	public void addText(String name, String size, String value, String title) {
		inputbuf.append(constructText(name, size, value, title));
	}
	
	/**
	* Construct a text box for display in a form.
	*
	* @param name 
	* <P>
	* The name of the text box.
	* </P>
	* @param size 
	* <P>
	* The size of the text box.
	* </P>
	* @param value 
	* <P>
	* The current content of the text box.
	* </P>
	* @param title 
	* <P>
	* The title of the text box.
	* </P>
	*/
	public static String constructText(String name, String size, String value, String title) {
		// The name also serves as the id, as in constructInput.
		return (new StringBuffer("<INPUT type=\"text\" name=\"").append(name).append("\" id=\"").append(name).append("\" size=\"").append(size).append("\" value=\"").append(value).append("\" title=\"").append(title).append("\">")).toString();
	}
	
	/**
	* Append a new HTMLTable object to this form.
	* @param table 
	* <P>
	* The HTMLTable object to add to this form.
	* </P>
	*/
	public void addTable(HTMLTable table) {
		// The table is rendered once, here; rows added to it later do not reach this form.
		inputbuf.append(table.construct());
	}
	
	/**
	* Append a new HTMLSelect object to this form.
	* @param select 
	* <P>
	* The HTMLSelect object to add to this form.
	* </P>
	*/
	public void addSelect(HTMLSelect select) {
		// The select is rendered once, here; options added to it later do not reach this form.
		inputbuf.append(select.construct());
	}
	
	/**
	* Add a line break.
	* @param count 
	* <P>
	* The number of line breaks to add.
	* </P>
	*/
	public void addBreak(int count) {
		// A count of zero or less adds nothing.
		for (int n = 0; n < count; n++) {
			inputbuf.append("<BR>");
		}
	}
	
	/**
	* Add a line of text.
	* @param text 
	* <P>
	* The text to append to the form.
	* </P>
	* @param style 
	* <P>
	* The style of the text.
	* You can use HTMLForm.BOLD, HTMLForm.H3, HTMLForm.H4,
	* HTMLForm.PARAGRAPH or HTMLForm.NONE.
	* If anything other than these styles are passed in, the
	* text is added with no style.
	* </P>
	*/
	public void addPlainText(String text, int style) {
		// Any style value not listed falls through to default and is appended with no markup.
		switch(style) {
		case BOLD:
			inputbuf.append(new StringBuffer("<B>").append(text).append("</B>").toString());
			break;
		case H3:
			inputbuf.append(new StringBuffer("<H3>").append(text).append("</H3>").toString());
			break;
		case H4:
			inputbuf.append(new StringBuffer("<H4>").append(text).append("</H4>").toString());
			break;
		case PARAGRAPH:
			inputbuf.append(new StringBuffer("<P>").append(text).append("</P>").toString());
			break;
		case NONE:
		default:
			inputbuf.append(text);
			break;
		}
	}
	
	/**
	* Add a label element to the form.
	* @param text 
	* <P>
	* The text to appear in the label.
	* </P>
	* @param forId 
	* <P>
	* The id of the element the label is for.
	* </P>
	* @param bold 
	* <P>
	* True if the text in the label should be bold,
	* false if the text is to be plain.
	*/
	public void addLabel(String text, String forId, boolean bold) {
		inputbuf.append(constructLabel(text, forId, bold));
	}
	
	/**
	* Construct a label.
	* 
	* @param text 
	* <P>
	* The text to appear in the label.
	* </P>
	* @param forId 
	* <P>
	* The id of the element the label is for.
	* </P>
	* @param bold 
	* <P>
	* True if the text in the label should be bold,
	* false if the text is to be plain.
	*/
	public static String constructLabel(String text, String forId, boolean bold) {
		// forId has to match the id given to an input, which is the name passed to it.
		return (new StringBuffer("<LABEL for=\"").append(forId).append("\">").append((bold)? new StringBuffer("<B>").append(text).append("</B>").toString():text).append("</LABEL>")).toString();
	}
	
	/**
	* Construct this form.
	* Construct <FORM ...> <INPUT like elements> ... </FORM> and return this string.
	*/
	public String construct() {
		StringBuffer buffer = new StringBuffer();
		// Unless the form was built empty, target, method and action are always written, even when
		// target is the empty string.
		if (!isEmptyForm) {
			buffer.append(new StringBuffer("<FORM target=\"").append(target).append("\" method=\"").append(method).append("\" action=\"").append(URI).append("\">").toString());
		} else {
			buffer.append("<FORM>");
		}
		buffer.append(inputbuf.toString());
		buffer.append("</FORM>");
		
		return buffer.toString();
	}
}
