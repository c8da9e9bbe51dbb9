/*
 * Converts between a fling's starting velocity and the total distance it travels, and back, using
 * a spline-style decay curve. getFlingDistance and getFlingVelocity are inverses built on the same
 * friction and physicalCoeff product. physicalCoeff is static, so it is shared by every instance
 * and each constructor call overwrites it.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Utils for fling math operations.
 *
 */
public class FlingHelper {
    private static float physicalCoeff;
    private static float friction = ViewConfiguration.getScrollFriction();
    private static final float INFLEXION = 0.35f;
    private static float decelerationRate = (float) (Math.log(0.78) / Math.log(0.9));

    public FlingHelper(Context context) {
        // Pixels per inch, taken as display density times 160.
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        physicalCoeff = ppi * 386.0878f * 0.84f;
    }

    private double getSplineDeceleration(int velocity) {
        // Natural log of the velocity scaled against the friction coefficient; the sign of
        // velocity is dropped here.
        return Math.log((INFLEXION * Math.abs(velocity)) / (friction * physicalCoeff));
    }

    private double getDecelerationFromDistance(double distance) {
        return (decelerationRate - 1.0) * Math.log(distance / (friction * physicalCoeff)) / decelerationRate;
    }

    public double getFlingDistance(int velocity) { // velocity is y-distance in a sec
        final double l = getSplineDeceleration(velocity);
        // Zero velocity gives log(0), which is negative infinity, so the result is 0 because the
        // exponent ratio is positive.
        return friction * physicalCoeff * Math.exp((decelerationRate / (decelerationRate - 1.0)) * l);
    }

    public int getFlingVelocity(double distance) {
        final double l = getDecelerationFromDistance(distance);
        // Undoes getFlingDistance; zero distance returns 0.
        return Math.abs((int) (Math.exp(l) * friction * physicalCoeff / INFLEXION));
    }
}
