package com.ibm.pvc.samples.orderentry.common;

/**
 * This interface holds constants used to access message fields in the
 *  CC message.
 *
 */
public interface OEMsgConstants {
  /**
   * Key, and hence field identifier, for a message id.
   */
  public static final String KEY_MESSAGE_ID = "ID";

  /**
   * Key, and hence field identifier, for a reason code.
   */
  public static final String KEY_MESSAGE_REASON_CODE = "Rsn";

  /**
   * Key, and hence field identifier, for the order id.
   */
  public static final String KEY_ORDER_ID = "OID";

  /**
   * Key, and hence field identifier, for the customer id.
   */
  public static final String KEY_CUST_ID = "CID";

  /**
   * Key, and hence field identifier, for the order date.
   */
  public static final String KEY_ORDER_DATE = "ODA";

  /**
   * Key, and hence field identifier, for the number of cans ordered.
   */
  public static final String KEY_CANS = "CAN";

  /**
   * Key, and hence field identifier, for the number of bottles ordered.
   */
  public static final String KEY_BOTTLES = "BOT";

  /**
   * Key, and hence field identifier, for the status of the order.
   */
  public static final String KEY_STATUS = "STS";

  /**
   * Key, and hence field identifier, for the reply-to queue manager name.
   */
  public static final String KEY_REPLYQM = "RQM";

  /**
   * Key, and hence field identifier, for the reply-to queue name.
   */
  public static final String KEY_REPLYQ = "RQ";

  /**
   * Numeric code for customer data request.
   */
  public static final short CUST_DATA_REQ_CODE = 1;

  /**
   * Numeric code for customer data response.
   */
  public static final short CUST_DATA_RESP_CODE = 2;

  /**
   * Order shipped code.
   */
  public static final short ORDER_SHIPPED = 3;
}
