/*
 * Plain holder passed to native code to be filled with the sensor type, name and dimensions.
 */
package com.selveren.zltdscanimage;

public class SensorInfo {
    public int type;
    public String name;
    public int width;
    public int height;
}
