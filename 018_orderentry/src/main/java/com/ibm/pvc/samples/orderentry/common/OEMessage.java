package com.ibm.pvc.samples.orderentry.common;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;

/**
 * Implement an OE message.
 *
 */
public class OEMessage extends MQeMsgObject implements IMessage {

  /**
   * No param constructor.
   * @throws Exception
   */
  public OEMessage() throws Exception{
  }

  /**
   * Constructor for the message object.
   *
   * @param id The message id.
   * @throws Exception
   */
  public OEMessage(String id) throws Exception {
    setMessageID(id);
  }

  /**
   * Get the message id.
   *
   * @return The message id.
   */
  public String getMessageID() {
    String value = null;
    try {
      // The id is stored as bytes and read back with the platform default charset; any failure,
      // including an absent field, returns null.
      value = new String(getArrayOfByte(OEMsgConstants.KEY_MESSAGE_ID));
    }
    catch (Exception e) {
    }
    return value;
  }

  /**
   * Set the message id.
   *
   * @param id The id to set in the object.
   */
  public void setMessageID(String id) {
    try {
      // The id is written as ASCII bytes, so non-ASCII characters will not survive the round trip.
      putArrayOfByte(OEMsgConstants.KEY_MESSAGE_ID,MQe.asciiToByte(id));
    }
    catch (Exception e) {
      handleMQeException(e);
    }
  }

  /**
   * Get the reason code from the message.
   *
   * @return The reason code.
   */
  public short getMessageReasonCode() {
    // An absent or unreadable reason code reads as 0, which is indistinguishable from a stored 0.
    short value = 0;
    try {
      value = getShort(OEMsgConstants.KEY_MESSAGE_REASON_CODE);
    }
    catch (Exception e) {
    }
    return value;
  }

  /**
   * Set the reason code in the message.
   *
   * @param ak The reason code to set.
   */
  public void setMessageReasonCode(short ak) {
    try {
      putShort(OEMsgConstants.KEY_MESSAGE_REASON_CODE,ak);
    }
    catch (Exception e) {
      handleMQeException(e);
    }
  }

  /**
   * Handle a message exception.
   *
   * @param e The exception to log, and hence exit.
   */
  public void handleMQeException(Exception e) {
    // Any failure to write a field terminates the whole JVM, not just this message.
    e.printStackTrace();
    System.exit(-1);
  }

  /**
   * Retrieve an ASCII value from the message.
   *
   * @param field The symbolic name of the field to retrieve.
   * @return The appropriate value, or null if not available.
   */
  protected String getMessageField(String field) {
    String value = null;
    try {
      // Returns null when the field is absent or cannot be read, never throwing.
      value = getAscii(field);
    }
    catch (Exception e) {
    }
    return value;
  }

  /**
   * Set an ASCII value in the message.
   *
   * @param key The key to use.
   * @param value The value to set.
   */
  protected void setMessageField(String key,String value) {
    try {
      putAscii(key,value);
    }
    catch (Exception e) {
      handleMQeException(e);
    }
  }

  /**
   * @see IMessage#getCans()
   */
  public String getCans() {
    return getMessageField(OEMsgConstants.KEY_CANS);
  }

  /**
   * @see IMessage#setCans(String)
   */
  public void setCans(String cans) {
    setMessageField(OEMsgConstants.KEY_CANS,cans);
  }

  /**
   * @see IMessage#getOrderId()
   */
  public String getOrderId() {
    return getMessageField(OEMsgConstants.KEY_ORDER_ID);
  }

  /**
   * @see IMessage#setOrderId(String)
   */
  public void setOrderId(String orderId) {
    setMessageField(OEMsgConstants.KEY_ORDER_ID,orderId);
  }

  /**
   * @see IMessage#getCustId()
   */
  public String getCustId() {
    return getMessageField(OEMsgConstants.KEY_CUST_ID);
  }

  /**
   * @see IMessage#setCustId(String)
   */
  public void setCustId(String custId) {
    setMessageField(OEMsgConstants.KEY_CUST_ID,custId);
  }

  /**
   * @see IMessage#getBottles()
   */
  public String getBottles() {
    return getMessageField(OEMsgConstants.KEY_BOTTLES);
  }

  /**
   * @see IMessage#setBottles(String)
   */
  public void setBottles(String bottles) {
    setMessageField(OEMsgConstants.KEY_BOTTLES,bottles);
  }

  /**
   * @see IMessage#getStatus()
   */
  public String getStatus() {
    return getMessageField(OEMsgConstants.KEY_STATUS);
  }

  /**
   * @see IMessage#setStatus(String)
   */
  public void setStatus(String status) {
    setMessageField(OEMsgConstants.KEY_STATUS,status);
  }

  /**
   * @see IMessage#getReplyToQueueManagerName()
   */
  public String getReplyToQueueManagerName() {
    return getMessageField(OEMsgConstants.KEY_REPLYQM);
  }

  /**
   * @see IMessage#setReplyToQueueManagerName(String)
   */
  public void setReplyToQueueManagerName(String name) {
    setMessageField(OEMsgConstants.KEY_REPLYQM,name);
  }

  /**
   * @see IMessage#getReplyToQueueName()
   */
  public String getReplyToQueueName() {
    return getMessageField(OEMsgConstants.KEY_REPLYQ);
  }

  /**
   * @see IMessage#setReplyToQueueName(String)
   */
  public void setReplyToQueueName(String name) {
    setMessageField(OEMsgConstants.KEY_REPLYQ,name);
  }

  /**
   * @see IMessage#createCopy()
   */
  public IMessage createCopy() {
    OEMessage result = null;

    try {

      // Id, reason code and reply-to fields are copied unconditionally; copying an absent id or
      // reply name passes null to the setters.
      result = new OEMessage();

      result.setMessageID(this.getMessageID());
      result.setMessageReasonCode(this.getMessageReasonCode());
      result.setReplyToQueueManagerName(this.getReplyToQueueManagerName());
      result.setReplyToQueueName(this.getReplyToQueueName());

      // field is reused across the copies below; since the getters catch their own errors it is
      // reassigned each time, so a stale value is not carried over.
      String field = null;
      try{
        field = this.getOrderId();
      } catch (Exception ex){}
      if (field != null)
        result.setOrderId(field);

      try{
        field = this.getCustId();
      } catch (Exception ex){}
      if (field != null)
        result.setCustId(field);

      try{
        field = this.getCans();
      } catch (Exception ex){}
      if(field != null)
        result.setCans(field);

      try{
        field = this.getBottles();
      } catch (Exception ex){}
      if(field != null)
        result.setBottles(field);

      try{
        field = this.getStatus();
      } catch (Exception ex){}
      if(field != null)
        result.setStatus(field);

    }
    catch (Exception e) {
      // On failure a partially filled copy, or null if construction failed, is returned.
      e.printStackTrace();
    }

    return result;
  }


  /**
   * Override the toString() method to return a suitably formatted string
   * of the message.
   *
   * @return The appropriately formatted messages.
   */
  public String toString() {
    return getDisplayString();
  }

  /**
   * Retrieve the message string for display. This will not include all
   * fields, only those that are available.
   *
   * @return The string that should be displayed.
   */
  public String getDisplayString() {

    StringBuffer s = new StringBuffer(200);
    // This text is used by toString, so any logging of the message shows only the fields listed
    // here; message id and status are omitted.
    s.append("DEBUG -- CCMQeMsg: ");

    // The reason code is shown whenever the key exists, while the other fields also need a
    // non-null value.
    if(contains(OEMsgConstants.KEY_MESSAGE_REASON_CODE)){
      s.append("rc[");
      s.append(getMessageReasonCode());
      s.append("]");
    }
    if(contains(OEMsgConstants.KEY_REPLYQM) && getReplyToQueueManagerName() != null){
      s.append("  replyQM[");
      s.append(getReplyToQueueManagerName());
      s.append("]");
    }
    if(contains(OEMsgConstants.KEY_ORDER_ID) && getOrderId() != null){
      s.append("  ORDER_ID[");
      s.append(getOrderId());
      s.append("]");
    }
    if(contains(OEMsgConstants.KEY_CUST_ID) && getCustId() != null){
      s.append("  cust_id[");
      s.append(getCustId());
      s.append("]");
    }
    if(contains(OEMsgConstants.KEY_CANS) && getCans() != null){
      s.append("  cans[");
      s.append(getCans());
      s.append("]");
    }
    if(contains(OEMsgConstants.KEY_BOTTLES) && getBottles() != null){
      s.append("  bottles[");
      s.append(getBottles());
      s.append("]");
    }

    return s.toString();
  }
}
