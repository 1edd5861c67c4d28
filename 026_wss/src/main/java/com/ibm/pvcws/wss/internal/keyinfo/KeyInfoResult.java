package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.util.WSSKey;

/**
 * Result of processing a key info reference.
 */
public class KeyInfoResult implements Result {

   /*
    * Copyright.
    */
   static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }


   /*
    * Keyinfo reference.
    */
   private String _poolId;

   /*
    * KeyInfoConsumerConfig object.
    */
   private KeyInfoConsumerConfig _kconfig;

   /*
    * True if the keyinfo reference is previously processed.
    */
   private boolean _processed;

   /*
    * Exception object if error is occurred.
    */
   private Exception _error;

   /*
    * WSSKey object obtained from this keyinfo reference.
    */
   private WSSKey _key;

   /*
    * True if the keyinfo reference is already referenced.
    */
   private boolean _used;


   /**
    * Instantiates an instance with empty key identifier and
    * specified KeyInfoConsumerConfig object.
    *
    * @param kconfig KeyInfoConsumerConfig object.
    */
   public KeyInfoResult(KeyInfoConsumerConfig kconfig) {
      // The empty id marks a result pooled before its key identifier has been parsed.
      this("", kconfig);       // empty key identifier
   }

   /**
    * Instantiates an instance with specified key identifier and
    * KeyInfoConsumerConfig object.
    *
    * @param keyid key identifier to set.
    * @param kconfig KeyInfoConsumerConfig object.
    */
   public KeyInfoResult(String keyid, KeyInfoConsumerConfig kconfig) {
       _poolId = keyid;
       _kconfig = kconfig;
       _processed = false;
       _error = null;
       _key = null;
       _used = false;
   }

   /**
    * Sets the pool id (key identifier) value.
    *
    * @param keyid key identifier to set.
    */
   public void setPoolId(String keyid) {
      // KeyIdContentConsumer calls this after parsing to replace the initial empty id with the
      // trimmed identifier.
      _poolId = keyid;
   }

   /**
    * Retrieves the pool id (key identifier) value.
    */
   public String getPoolId() {
      return(_poolId);
   }

   /**
    * Retrieves the KeyInfoConsumerConfig object.
    */
   public KeyInfoConsumerConfig getKeyInfoConsumer() {
      return(_kconfig);
   }

   /**
    * Checks if this security token has been processed or not.
    */
   public boolean isProcessed() {
      return(_processed);
   }

   /**
    * Sets true if this security token has been processed.
    *
    * @param processed true if this security token has been processed.
    */
   public void setProcessed(boolean processed) {
      _processed = processed;
   }

   /**
    * Gets the error object if processing of this token failed.
    */
   public Exception getError() {
      return(_error);
   }

   /**
    * Sets the error object, if error was found in processing.
    *
    * @param error the error that occurred in processing.
    */
   public void setError(Exception error) {
      _error = error;
   }

   /**
    * Retrieves the WSSKey object.
    */
   public WSSKey getKey() {
      return(_key);
   }

   /**
    * Sets the WSSKey object.
    *
    * @param secKey WSSKey object to set.
    */
   public void setKey(WSSKey secKey) {
      _key = secKey;
   }

   /**
    * Checks if this security token has been referenced or not.
    */
   public boolean isUsed() {
      return(_used);
   }

   /**
    * Sets true if this security token has been referenced.
    *
    * @param used true if this security token has been referenced.
    */
   public void setUsed(boolean used) {
      // The processed and used flags are independent; neither setter changes the other flag.
      _used = used;
   }
}
