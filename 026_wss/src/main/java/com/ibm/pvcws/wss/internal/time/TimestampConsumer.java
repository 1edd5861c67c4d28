/*
 * Checks a WS-Security timestamp element when a message is received. invoke reads the maximum age
 * and clock skew from the consumer configuration and hands the element to checkTimestamp.
 * checkTimestamp confirms the element's name and reads the optional creation and expiry children
 * after checkType has checked their ValueType. It rejects a message whose expiry has passed, then
 * gives the creation time to checkCreated for the freshness window. Every rejection is a
 * WSSException carrying an error code from WSSConstants, and the class keeps no per-instance
 * state.
 */
package com.ibm.pvcws.wss.internal.time;

import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.config.TimestampConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public class TimestampConsumer implements WSSConsumerComponent {
    //
    // Constants
    //
    private static final String clsName = TimestampConsumer.class.getName();
    /**
     * The fully qualified class name, returned by getAlias as this component's identifier.
     */
    public  static final String ALIAS   = clsName;
   
    public String getAlias() {
        return ALIAS;
    }

    /**
     * A null target fails here with message 8504, before checkTimestamp can dereference it. The
     * context's configuration must be a WSSConsumerConfig, or the cast throws ClassCastException.
     */
    public void invoke(Elem target, Context context)
        throws WSSException
    {
    	if(Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("> invoke(").append("Elem target[").append(target == null ? null : target.qName).append("], ");
            buffer.append("Context context").append(")");
            Logger.log(4, clsName, buffer.toString());
        }
        
        if(target == null) {
            throw new WSSException(
            		Messages.getString("8504",clsName + ".invoke"));
        }

        TimestampConsumerConfig cfg = ((WSSConsumerConfig) context.getConfiguration()).
                getTimestampConsumer();
        if(Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: " + cfg);
        }
        
        WSSConstants consts = context.getFactory().getConstants();
        // Both values go through unchanged, and checkCreated adds them to epoch milliseconds, so
        // the configuration must give them in milliseconds.
        int expires = cfg.getMaxAge();
        int clockSkew = cfg.getClockSkew();
        checkTimestamp(target, expires, clockSkew, consts);
        if(Logger.isDebugLogged()) Logger.log(4, clsName, "< invoke(Elem, Context)");
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Utility methods
    //
    
    public static void checkCreated(Calendar created, Calendar now, 
            			int expires, int clockSkew, WSSConstants consts)
        throws WSSException
    {
    	if(Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("> checkCreated(").append("Calendar created[").append(created).append("], ");
            buffer.append("Calendar now[").append(now).append("], ");
            buffer.append("int maxAge[").append(expires).append("], ");
            buffer.append("int clockSkew[").append(clockSkew).append("], ");
            buffer.append("WSSConstants consts").append(")");
            Logger.log(4, clsName, buffer.toString());
        }
        
        // Current instant as epoch milliseconds, the same scale as createdTime below.
        long nowL = now.getTime().getTime();
        // With no creation time, no freshness check is done, so a timestamp without a created
        // child can pass with only its expiry checked.
        if (created != null) {
            
            // Check the validity of creation time,
            // allowing for the max age and the clock skew.
            if(Logger.isDebugLogged()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Current = " + nowL + " ms.");
                Logger.log(4, clsName, buffer.toString());
            }
            // The accepted window is now ± (max age + clock skew). For example, with now =
            // 1,000,000 ms, max age = 300,000 and skew = 60,000, the bounds end as 640,000 and
            // 1,360,000. Because ints are widened to long before the arithmetic, the sums cannot
            // overflow.
            long nowMinMaxAge = nowL - expires;
            long nowPlusMaxAge = nowL + expires;
            if(Logger.isDebugLogged()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Max age = " + expires + " ms, ");
                buffer.append("(current - max age) = " + nowMinMaxAge + " ms, ");
                buffer.append("(current + max age) = " + nowPlusMaxAge + " ms.");
                Logger.log(4, clsName, buffer.toString());
            }
            
            // Factor in clock skew
            nowMinMaxAge -= clockSkew;
            nowPlusMaxAge += clockSkew;
            if(Logger.isDebugLogged()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Clock skew = " + clockSkew + " ms, ");
                buffer.append("(current - clock skew) = " + nowMinMaxAge + " ms, ");
                buffer.append("(current + clock skew) = " + nowPlusMaxAge + " ms.");
                Logger.log(4, clsName, buffer.toString());
            }
            
            // Now we're ready to check the 'created' date:
            long createdTime = created.getTime().getTime();
            if(Logger.isDebugLogged()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Created time (timestamp = " + createdTime + " ms.");
                Logger.log(4, clsName, buffer.toString());
            }
            
            // Created earlier than the lower bound means the message is too old. In the example,
            // created = 600,000 fails here with message 8462. A time equal to a bound is accepted.
            if (createdTime < nowMinMaxAge) {
                String createdStr = "";
                if (created != null) {
                    createdStr = WSSUtils.cal2str(created);
                }

                String nowStr = WSSUtils.cal2str(now);
                String errmsg = Messages.getString("8462",
                			new Object[]{createdStr, nowStr});
                throw new WSSException(consts.ERROR_MESSAGE_EXPIRED, errmsg);
            }
            
            // Created later than the upper bound means a creation time too far in the future, such
            // as 1,400,000 in the example. It raises message 8465 but the same expired error code
            // as the too-old case.
            if (createdTime > nowPlusMaxAge) {
                String createdStr = "";
                if (created != null) {
                    createdStr = WSSUtils.cal2str(created);
                }

                String nowStr = WSSUtils.cal2str(now);
                String errmsg = Messages.getString("8465",
                			new Object[]{createdStr, nowStr});
                throw new WSSException(consts.ERROR_MESSAGE_EXPIRED, errmsg);
            }
            
            if(Logger.isDebugLogged()) Logger.log(4, clsName, "Timestamp is fresh.");
        }
        if(Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("< checkCreated(Calendar, Calendar, ");
            buffer.append("int, int, WSSConstants").append(")"); 
            Logger.log(4, clsName, buffer.toString());
        }
    }

    /**
     * Without a NonceManager every nonce is accepted. Otherwise the manager's validate result
     * decides, and false raises ERROR_INVALID_SECURITY. nstr only feeds the trace and the error
     * text, while the bytes are what get validated.
     */
    public static void checkNonce(String nstr, byte[] nonce, WSSConstants consts, NonceManager nmanager)
        throws WSSException
    { 
    	if (Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("> checkNonce(").append("String nstr[").append(nstr).append("], ");
            buffer.append("byte[] nonce, WSSConstants consts, NonceManager nmanager").append(")");
            Logger.log(4, clsName, buffer.toString());
        }
        boolean isValid = true;
        if (nmanager != null) {
            isValid = nmanager.validate(consts, nonce);
        }
        if (isValid == false) {
        	String errmsg = Messages.getString("8464",nstr);
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errmsg);
        }
        if(Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("< checkNonce(String, byte[], ");
            buffer.append("WSSConstants, NonceManager").append(")"); 
            Logger.log(4, clsName, buffer.toString());
        }
    }
    
    /**
     * Expects a non-null element, which invoke guarantees. The order is name check, then parse
     * both children, then the expiry test, then the creation window, so an expired message reports
     * 8461 even if its creation time is also out of range.
     */
    private static void checkTimestamp(Elem timestamp, int expires, int clockSkew, WSSConstants consts)
        throws WSSException
    {
        if(Logger.isDebugLogged()) {
        	StringBuffer buffer = new StringBuffer();
            buffer.append("> checkTimestamp(").append("Elem timestamp[").append(timestamp == null ? null : timestamp.qName).append("], ");
            buffer.append("int maxAge[").append(expires).append("], ");
            buffer.append("int clockSkew[").append(clockSkew).append("], ");
            buffer.append("WSSConstants consts").append(")");
            Logger.log(4, clsName, buffer.toString());
        }
        
        // The element must carry exactly the timestamp QName; any other element is refused as
        // invalid security, not as expired.
        if(!consts.QNAME_TIMESTAMP.equals(timestamp.qName)) {
        	String errmsg = Messages.getString("8510",
        			new Object[]{timestamp.qName, clsName + ".checkTimestamp"});
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errmsg);
        }
        
        //
        // Process the creation date checking
        //
        Calendar created = null;
        // The creation child is optional. When present, its ValueType is checked before its text
        // is parsed into a Calendar.
        Elem elem = timestamp.getChild(consts.QNAME_CREATED);
        if (elem != null) {
            checkType(elem, consts);
            String str = WSSUtils.getTextValue(elem);
            created = WSSUtils.str2cal(str);
        }
            
        //
        // Process the expiration.
        //
        Calendar expire = null;
        // The same local is reused for the expiry child, which is also optional and is checked and
        // parsed the same way.
        elem = timestamp.getChild(consts.QNAME_EXPIRES);
        if (elem != null) {
            checkType(elem, consts);
            String memo = WSSUtils.getTextValue(elem);
            expire = WSSUtils.str2cal(memo);
        }
            
        //
        // Check if the message has an expiration time 
        // which has passed.
        //
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The test is a strict after, so an expiry equal to the current instant still passes. For
        // example, if the expiry is 12:00:00 and now is 12:00:01, the message is rejected with
        // 8461. The current time is taken in UTC.
        if (expire != null) {
            if (now.after(expire)) {
                
                String createdStr = "";
                if (created != null) {
                    createdStr = WSSUtils.cal2str(created);
                }
                
                String expireStr = WSSUtils.cal2str(expire);
                String nowStr = WSSUtils.cal2str(now);
                
                String errmsg = Messages.getString("8461",
                		new Object[]{createdStr, expireStr, nowStr});
                throw new WSSException(consts.ERROR_MESSAGE_EXPIRED, errmsg);
            }
        }
        
        // The same now instance serves both checks, so expiry and freshness are judged against one
        // instant.
        checkCreated(created, now, expires, clockSkew, consts);
        if(Logger.isDebugLogged()) Logger.log(4, clsName, "< checkTimestamp(Elem, int, int, WSSConstants)");
    }
    
    /**
     * Validates the optional ValueType attribute of a created or expires child. An absent or blank
     * attribute is accepted, and any other value must resolve to the dateTime type in the
     * constants.
     */
    private static void checkType(Elem elem, WSSConstants consts)
        throws WSSException
    {
        if(Logger.isDebugLogged()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("> checkType(").append("Elem elem[").append(elem == null ? null : elem.qName).append("], ");
            buffer.append("WSSConstants consts").append(")"); 
            Logger.log(4, clsName, buffer.toString());
        }

        Attribute typeAttr = elem.getAttribute(WSSConstants.ATTR_VALUE_TYPE);
        if (typeAttr != null) {
            String valueType = WSSUtils.trim(typeAttr.value);
            // After trimming, a null or empty value is treated like a missing attribute and skips
            // the type check.
            if (valueType != null && valueType.length() > 0) {
                QName type;
                
                //
                // Support both namespace types and pure URI's
                //
                if (valueType.startsWith("http://")) {
                    type = new QName("", valueType);
                } else {
                    try {
                        // Any other value is resolved as a prefixed name against the namespace
                        // declarations in scope at elem. Any resolution failure is wrapped as
                        // invalid security with message 8460.
                        type = NamespaceResolver.createQName(valueType, false, elem);
                    } catch (Exception e) {
                    	String errmsg = Messages.getString("8460",clsName + ".checkType");
                        throw new WSSException(consts.ERROR_INVALID_SECURITY, errmsg, e);
                    }
                }
                
                // A resolved type other than the expected dateTime QName is rejected with message
                // 8459, naming the type found.
                if (!consts.VALUE_DATETIME.equals(type)) {
                	String errmsg = Messages.getString("8459",
                			new Object[]{type, clsName + ".checkType()"});
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, errmsg);
                }
            }
        }
        if(Logger.isDebugLogged()) Logger.log(4, clsName, "< checkType(Elem, WSSConstants)");
    }
    
    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }

}
