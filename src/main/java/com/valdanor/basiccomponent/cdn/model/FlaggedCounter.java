/*
 * Pairs one atomic counter with an atomic on/off flag, starting at 0 and enabled. Each call is
 * atomic on its own, and an increment past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
 */
package com.valdanor.basiccomponent.cdn.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FlaggedCounter {


   private final AtomicInteger count=new AtomicInteger(0);
   private final AtomicBoolean enabled=new AtomicBoolean(true);
   private final String name;

   public FlaggedCounter(String name) {
      this.name=name;
   }

   public void increment() {
      count.incrementAndGet();
   }

   public int getCount() {
      return count.get();
   }

   public void setCount(int num) {
      count.set(num);
   }

   public void setEnabled(boolean curEnabled) {
      enabled.set(curEnabled);
   }

   public boolean isEnabled() {
      return enabled.get();
   }
}
