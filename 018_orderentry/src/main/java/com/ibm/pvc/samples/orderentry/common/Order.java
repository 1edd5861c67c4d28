package com.ibm.pvc.samples.orderentry.common;

/**
 * Representation of an order entry order.
 *
 */
public class Order {
  /** Queued state. */
  public static String QUEUED = "Q";
  /** Confirmed state. */         
  public static String CONFIRMED = "C";
  /** Shipped state. */         
  public static String SHIPPED = "S";
  /** Bottles ordered. */         
  private String bottlesOrdered;
  /** Cans ordered. */
  private String cansOrdered;
  /** Current status of the order. */
  private String status;
  /** Unique order id. */
  private String orderId;
  /**
   * Gets the bottlesOrdered
   * @return Returns a String
   */
  public String getBottlesOrdered() {
    return bottlesOrdered;
  }
  /**
   * Gets the cansOrdered
   * @return Returns a String
   */
  public String getCansOrdered() {
    return cansOrdered;
  }
  /**
   * Gets the status
   * @return Returns a String
   */
  public String getStatus() {
    return status;
  }
  /**
   * Gets the orderId
   * @return Returns a String
   */
  public String getOrderId() {
    return orderId;
  }
  /**
   * Sets the bottlesOrdered
   * @param bottlesOrdered The bottlesOrdered to set
   */
  public void setBottlesOrdered(String bottlesOrdered) {
    this.bottlesOrdered = bottlesOrdered;
  }
  /**
   * Sets the cansOrdered
   * @param cansOrdered The cansOrdered to set
   */
  public void setCansOrdered(String cansOrdered) {
    this.cansOrdered = cansOrdered;
  }
  /**
   * Sets the status
   * @param status The status to set
   */
  public void setStatus(String status) {
    this.status = status;
  }
  /**
   * Sets the orderId
   * @param orderId The orderId to set
   */
  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }
  /**
   * Check the status of the order
   *
   * @return true if the order is confirmed, and otherwise false
   */
  public boolean isConfirmedStatus() {
    // Comparison ignores case, so "c" also counts as confirmed; a null status matches no state.
    return CONFIRMED.equalsIgnoreCase(status);
  }
  /**
   * Determines if the order is queued.
   *
   * @return true if the order is queued, and otherwise false
   */
  public boolean isQueuedStatus() {
    // A null status is never queued, since equalsIgnoreCase returns false for null.
    return QUEUED.equalsIgnoreCase(status);
  }
  /**
   * Check the status of the order
   *
   * @return true if the order is shipped, and otherwise false
   */
  public boolean isShippedStatus() {
    // States are plain strings, so a status outside Q, C and S makes all three checks false.
    return SHIPPED.equalsIgnoreCase(status);
  }
}
