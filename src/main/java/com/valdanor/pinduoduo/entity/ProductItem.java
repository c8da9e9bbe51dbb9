/*
 * Adds static checks that parse a numeric type code string and report whether it is one of the
 * free-trial codes or the lottery code.
 */
package com.valdanor.pinduoduo.entity;

public class ProductItem
  extends Goods
{
  public static boolean isFreeTrialProduct(String paramString)
  {
    boolean bool = false;
    try
    {
      // Null or non-numeric input makes parseInt throw, and the empty catch then leaves the result
      // false.
      int i = Integer.parseInt(paramString);
      if (i == 7 || i == 11) {
        bool = true;
      }
    }
    catch (Exception e) {}
    return bool;
  }
  
  public static boolean isLotteryProduct(String paramString)
  {
    boolean bool = false;
    try
    {
      int i = Integer.parseInt(paramString);
      if (i == 1) {
        bool = true;
      }
    }
    catch (Exception e) {}
    return bool;
  }
}
