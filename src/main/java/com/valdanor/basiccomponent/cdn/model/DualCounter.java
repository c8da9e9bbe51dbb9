/*
 * Keeps two independent thread-safe counts and an on/off flag, each backed by its own atomic, so a
 * single read, set or increment is atomic. Reading the primary count and then the secondary count
 * is not one snapshot, because another thread may change either count between the two calls.
 */
package com.valdanor.basiccomponent.cdn.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DualCounter {
   private final AtomicInteger primaryCount = new AtomicInteger(0);
   private final AtomicInteger secondaryCount = new AtomicInteger(0);
   /**
    * Starts enabled. The flag is separate from both counts, which go on counting whatever its
    * value.
    */
   private final AtomicBoolean enabled=new AtomicBoolean(true);
   private final String name;


   public DualCounter(String name) {
      this.name=name;
   }


   public void setPrimaryCount(int primaryCount) {
      this.primaryCount.set(primaryCount);
   }

   /**
    * incrementAndGet wraps past Integer.MAX_VALUE to Integer.MIN_VALUE.
    */
   public void incrementPrimaryCount() {
      primaryCount.incrementAndGet();
   }

   public int getPrimaryCount() {
      return primaryCount.get();
   }

   public void setSecondaryCount(int secondaryCount){
      this.secondaryCount.set(secondaryCount);
   }

   public void incrementSecondaryCount(){
      secondaryCount.incrementAndGet();
   }
   public int getSecondaryCount(){
      return secondaryCount.get();
   }

   public void setEnabled(boolean curEnabled) {
      enabled.set(curEnabled);
   }

   public boolean isEnabled() {
      return enabled.get();
   }

}
