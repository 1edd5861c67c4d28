package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.wss.internal.context.Context;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class represent parameter specification of STR transform.
 */

public class STRDTParameterSpec implements AlgorithmParameterSpec //{{{
{
    static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

    /*************************************************************************
     * Constructor. The prefix list must follow the "whitespace separated"
     * format as defined by the XMLDSIG specification.
     *
     * @param prefix_list The prefix list of this transform.
     * @param context The Context instance.
     ************************************************************************/
    public STRDTParameterSpec(String prefix_list, Context context)
    {
        // Both the string form and the array form are kept, and a null prefix list is passed
        // through to string2list.
        _plistStr = prefix_list;
        _plist = ExcC14nParameterSpec.string2list( prefix_list );
        _context = context;
    }


    /*************************************************************************
     * Retrieve the prefix list as a String array.
     *
     * @return A String array instance.
     ************************************************************************/
    public String[] getPrefixList()
    {
        // The internal array itself is returned, not a copy, so changes made by a caller affect
        // this spec.
        return _plist;
    }


    /*************************************************************************
     * Retrieve the prefix list as a whitespace separated string.
     *
     * @return A String instance.
     ************************************************************************/
    public String getPrefixListStr()
    {
        return _plistStr;
    }


    /*************************************************************************
     * Retrieve the Context.
     *
     * @return The Context instance.
     ************************************************************************/
    public Context getContext()
    {
        return _context;
    }


    // The whitespace separated prefix list
    private String    _plistStr;

    // The array representation of the prefix list
    private String[] _plist;

    // The Context instance of the running WS-Security
    private Context  _context;

} // }}}
