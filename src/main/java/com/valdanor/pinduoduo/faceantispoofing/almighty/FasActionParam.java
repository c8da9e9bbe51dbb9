/*
 * Plain holder of action settings; FASInputWriter passes its fields to native code only when
 * paramName is "init_action_param".
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

public class FasActionParam {
  public String paramName;
  public int actionType;
  public String actionValue;
  public String imagePath;
  public float threshold;
  public boolean enabled;
}
