/*
 * Styled text piece whose raw codes the getters turn into Android-ready values: size codes into
 * numbers, colour strings into ARGB ints, weight codes into Typeface styles.
 */
package com.valdanor.pinduoduo.entity.chat;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;

public class CommonCardText implements Serializable {
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_NORMAL = 2;
    public static final int SIZE_LARGE = 3;
    public static final int WEIGHT_NORMAL = 1;
    public static final int WEIGHT_BOLD = 2;
    private static final String DEFAULT_COLOR = "#151516";

    private String text;
    private int size = SIZE_NORMAL;
    private String color = DEFAULT_COLOR;
    private int weight = WEIGHT_NORMAL;

    public String getText() {
        return text;
    }

    public int getSize() {
        // Only SIZE_SMALL and SIZE_LARGE have their own cases; e.g. 1 gives 12, 3 gives 16, and 2,
        // 0 or any unknown code gives 14.
        switch (size) {
            case SIZE_SMALL:
                return 12;

            case SIZE_LARGE:
                return 16;

            default:
                return 14;
        }
    }

    public int getColor() {
        // Color.parseColor throws on a null or malformed string such as "#12"; the fixed default
        // colour is used instead.
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.parseColor(DEFAULT_COLOR);
        }
    }

    public int getWeight() {
        // Only WEIGHT_BOLD maps to bold; any other code, including 0, is normal.
        if (weight == WEIGHT_BOLD) {
            return Typeface.BOLD;
        } else {
            return Typeface.NORMAL;
        }
    }
}
