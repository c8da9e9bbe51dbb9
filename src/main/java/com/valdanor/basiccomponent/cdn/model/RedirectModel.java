/*
 * Gson model of one route rule: an input string, an output string, integer rule and scheme values,
 * and a string stored under the camelCase JSON key abKey. The class only holds these values. An
 * absent key leaves a string null or an int at 0.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

public class RedirectModel {

   @SerializedName("input")
   private String input;

   @SerializedName("output")
   private String output;

   @SerializedName("rule")
   private int rule;

   @SerializedName("scheme")
   private int scheme;

   @SerializedName("abKey")
   private String abKey;

   public String getAbKey() {
      return abKey;
   }

   public String getInput() {
      return input;
   }

   public String getOutput() {
      return output;
   }

   public int getRule() {
      return rule;
   }

   public int getScheme() {
      return scheme;
   }

   public void setAbKey(String abKey) {
      this.abKey = abKey;
   }

   public void setInput(String input) {
      this.input = input;
   }

   public void setOutput(String output) {
      this.output = output;
   }

   public void setRule(int rule) {
      this.rule = rule;
   }

   public void setScheme(int scheme) {
      this.scheme = scheme;
   }
}
