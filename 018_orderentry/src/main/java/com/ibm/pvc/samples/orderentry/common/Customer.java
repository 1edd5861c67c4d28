package com.ibm.pvc.samples.orderentry.common;

import java.io.Serializable;

/**
 * Representation of an order entry customer.
 *
 */
public class Customer implements Serializable {

  /** Customer id, six characters. */
  private String id;

  /** Customer name. */
  private String name;

  /** Base name of the customer's image, without the file extension. */
  private String image;

  /**
   * Gets the id
   * @return Returns a String
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the id
   * @param id The id to set
   */
  public void setId(String id) {
    // Stored as given with no check, so the six-character id rule is up to the caller; null and
    // other lengths are accepted.
    this.id = id;
  }

  /**
   * Gets the name
   * @return Returns a String
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name
   * @param name The name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the image
   * @return Returns a String
   */
  public String getImage() {
    return image;
  }

  /**
   * Sets the image
   * @param image The image to set
   */
  public void setImage(String image) {
    // Kept as given; nothing here strips or adds a file extension.
    this.image = image;
  }
}
