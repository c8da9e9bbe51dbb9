package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped free-flow rule: requests to the input domain go to the output (free-flow) domain.
 */
public class FreeFlow {
   @SerializedName("input")
   private String input;

   @SerializedName("output")
   private String output;

   public String getInput() {
      return input;
   }

   public String getOutput() {
      return output;
   }
}
