/*
 * Timestamp parameter with existence and signed flags, settable created and expired Calendars, and
 * an untyped Enumeration from getReceived.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSParameter;

import java.util.Calendar;
import java.util.Enumeration;

public interface TimestampParameter extends WSSParameter {
	
    public boolean isExistence();
	
    public boolean isSigned();
    
    public Calendar getCreated();
    
    public Calendar getExpired();
    
    public Enumeration getReceived();
    
    public void setCreated(Calendar calendar);
    
    public void setExpired(Calendar calendar);
}
