/*
 * Sets up four shared VMTValue instances, each marked persistent, once in the static block. One
 * has type code 0 and one has type code 1; ValueConverter.toNode turns these into undefined and
 * null nodes. The other two are separate instances with type code 3, which is the boolean code
 * there.
 */
package xmg.mobilebase.lego.c_m2;

/**
 * CM2值常量工具类
 * 提供预定义的VMTValue常量
 */
public class ValueConstants {
    public static VMTValue zeroValue = new VMTValue();
    public static VMTValue oneValue = new VMTValue();
    public static VMTValue threeValueA = new VMTValue();
    public static VMTValue threeValueB = new VMTValue();

    static
    {
        zeroValue.valueType = 0;
        zeroValue.persistent = true;
        oneValue.valueType = 1;
        oneValue.persistent = true;
        threeValueA.valueType = 3;
        threeValueA.persistent = true;
        threeValueB.valueType = 3;
        threeValueB.persistent = true;
    }
}
