package com.ibm.pvcws.internal.jaxrpc.soap;

import java.util.Vector;

/**
 * Character content of an element, kept in its escaped (character data) form.
 */
public class Text extends Elem {

    private String _value;

    /** @param parent may be null (see Elem.addChild(Elem,boolean)) */
    public Text(String value, Elem parent) {
        super(null, parent);
        _value=value;
    }

    public String getValue() {
        return _value;
    }

    public boolean isEmptyTextElem() {
        // Text made only of whitespace counts as empty, such as the newlines and indentation
        // between elements.
        return _value==null || _value.trim().length()==0;
    }

    /**
     * The value is already escaped, so it is written out unchanged.
     */
    void write(StringBuffer sb, Vector scope, boolean exact) {
        if (_value!=null)
            sb.append(_value);
    }
}
