/*
 * Holds a received time as a Calendar, with an actor string and an int delay.
 */
package com.ibm.pvcws.wss.param;

import java.util.Calendar;

public interface TSEParameter {
	
    public Calendar getReceived();
    
    public String getActor();
    
    public int getDelay();
}
