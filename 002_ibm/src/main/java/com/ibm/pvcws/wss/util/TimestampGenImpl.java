/*
 * Adds a wsu Timestamp block with Created and Expires children under a SOAP Header. The caller
 * passes a TimestampParameter and the Header element through the two prepend methods, then calls
 * commit once. A second commit fails until clear resets all three fields. No element is added when
 * the parameter reports that it does not exist.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.param.TimestampParameter;

import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Timestamp generator of timestamp element in WS-Security.
 * 
 */
public class TimestampGenImpl implements WSSGenerator{
  static String copyright() {
    return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
  }
  
  private final WSSConstants _constants;

  private TimestampParameter _tp;

  private Elem               _p;

  /**
   * Makes commit succeed at most once between calls to clear.
   */
  private boolean            _isCommit;

  public TimestampGenImpl(WSSFactory factory) {
    _constants = factory.getConstants();
    clear();
  }

  public QName getBaseQName() {
    return _constants.QNAME_TIMESTAMP;
  }

  public void clear() {
    _tp = null;
    _p = null;
    _isCommit = false;
  }

  /**
   * Only a TimestampParameter is accepted, and a later call replaces an earlier one.
   */
  public void prepend(WSSParameter param) throws WSSException {
    if(param == null) {
      throw new WSSException(
          "FaultCode:220, null is not allowed to the parameter.");
    } else if(param instanceof TimestampParameter) {
      _tp = (TimestampParameter) param;
    } else {
      throw new WSSException("FaultCode:220, unexpected parameter [ "
                             + param.getClass().getName() + "].");
    }
  }

  /**
   * Only the SOAP Header element is accepted as the parent.
   */
  public void prepend(Elem element) throws WSSException {
    if(element == null) {
      throw new WSSException(
          "FaultCode:220, null is not allowed to the parameter.");
    } else if(element.getQName().equals(Message.headerName)) {
      _p = element;
    } else {
      throw new WSSException("FaultCode:220, unexpected element ["
                             + element.getQName() + "].");
    }
  }

  /**
   * The parameter and the parent are checked before the commit flag. The flag is set even when
   * isExistence is false and nothing is built.
   */
  public void commit() throws WSSException {
    if(_tp == null) {
      throw new WSSException(
          "FaultCode:220, null is not allowed to the parameter.");
    }
    if(_p == null) {
      throw new WSSException(
          "FaultCode:220, null is not allowed to the parent element.");
    }
    if(_isCommit) {
      throw new WSSException("FaultCode:220, already invoked.");
    }
    if(_tp.isExistence()) {
      constructMessage();
    }
    _isCommit = true;
  }

  private void constructMessage() throws WSSException {
    // The Timestamp element is constructed under the header and declares prefix u for the utility
    // namespace.
    NSDecl[] decls = new NSDecl[1];
    decls[0] = new NSDecl("u", _constants.URI_WSUTILITY);
    boolean[] mdecls = new boolean[1];
    mdecls[0] = false;
    Elem ts = WSSUtils.constructElement(_p, 
                                        _constants.QNAME_TIMESTAMP, 
                                        decls, 
                                        mdecls);
    // When no Created time is set, setCreated(null) is called and the value is read again. Created
    // is written, as text from cal2str, only if that second read yields a calendar.
    Calendar cal = _tp.getCreated();
    if(cal == null) {
      _tp.setCreated(null);
      cal = _tp.getCreated();
    }
    if(cal != null) {
      Elem el = WSSUtils.constructElement(ts, 
                                          _constants.QNAME_CREATED, 
                                          null, 
                                          null);
      Text tx = new Text(WSSUtils.cal2str(cal), null);
      el.addChild(tx, true);
    }
    // Expires follows the same pattern through setExpired(null), so either child may be absent
    // from the Timestamp.
    cal = _tp.getExpired();
    if(cal == null) {
      _tp.setExpired(null);
      cal = _tp.getExpired();
    }
    if(cal != null) {
      Elem el = WSSUtils.constructElement(ts, 
                                          _constants.QNAME_EXPIRES, 
                                          null, 
                                          null);
      Text tx = new Text(WSSUtils.cal2str(cal), null);
      el.addChild(tx, true);
    }
  }
}
