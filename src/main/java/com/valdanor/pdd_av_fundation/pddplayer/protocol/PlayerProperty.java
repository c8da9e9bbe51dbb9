/*
 * Pairs an integer property id with either a Long or a Float value, chosen by constructor; the
 * getter for the other value returns null. There are no setters, so a property is fixed once
 * built.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class PlayerProperty {

    public static final int MARK_START = 12145;

    private int property;

    private Long longVal;

    private Float floatVal;

    public PlayerProperty(int property, Float floatVal) {
        this.property = property;
        this.floatVal = floatVal;
    }

    public PlayerProperty(int property, Long longVal) {
        this.property = property;
        this.longVal = longVal;
    }

    public Float getFloatVal() {
        return floatVal;
    }

    public Long getLongVal() {
        return longVal;
    }

    public int getProperty() {
        return property;
    }
}
