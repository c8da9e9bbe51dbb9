/*
 * Converts a parsed node tree of numbered path commands into an Android Path, following SVG path
 * rules for relative, smooth and arc segments. buildPath resets the shared static state and reads
 * each child node as a type code followed by its arguments. It converts lengths through
 * RpDpParser.toPixelFloat and dispatches to the drawing helpers. Relative and smooth helpers
 * resolve their points against the current point and the last control point, then pass on to
 * moveTo, lineTo, cubicTo or the arc code. Those update the Path and append an unscaled
 * PathCommand to commands. All state lives in static fields, so one buildPath call must finish
 * before another starts.
 */
package com.valdanor.el.v8.regexp;

import android.graphics.Path;
import android.graphics.RectF;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;

import java.util.ArrayList;
import java.util.List;

public class PathBuilder {

    // A single segment of a Path
    static class PathCommand {
        PathElementType type;
        /**
         * Points are in unscaled path units: one point for moves, lines and arcs drawn with
         * Path.arcTo, and three (two controls, then the end) for cubic segments.
         */
        Point2[] points;

        PathCommand(PathElementType type, Point2[] points) {
            this.type = type;
            this.points = points;
        }
    }

    /**
     * Each buildPath replaces this with a new list holding one entry per emitted segment, in the
     * same order as the Path, with coordinates taken before scale is applied.
     */
    static ArrayList<PathCommand> commands;

    /**
     * Multiplied into every coordinate handed to the Path, but not into commands or the tracked
     * points; at 1 the two match.
     */
    static float scale = 1;

    private static Path path;
    /**
     * Current point in unscaled units; relative commands add their offsets to it.
     */
    private static float currentX;
    private static float currentY;
    /**
     * Last control point, which smooth commands reflect; non-curve commands set it equal to the
     * current point, so the reflected control then collapses onto the current point.
     */
    private static float ctrlX;
    private static float ctrlY;
    /**
     * Start of the current sub-path, where a close returns to; set by moveTo, or by
     * markSubpathStart on the first drawing command.
     */
    private static float startX;
    private static float startY;
    /**
     * Set by the first markSubpathStart call of a build and cleared only by buildPath, so after
     * that only moveTo changes the sub-path start.
     */
    private static boolean started;

    /**
     * Rounds to four decimal places, e.g. 1.00003 becomes 1.0, so float noise in an angle ratio
     * does not push a ceiling up to the next integer.
     */
    private static double roundTo4(double value) {
        double order = Math.pow(10, 4);
        return Math.round(value * order) / order;
    }

    /**
     * Add an arc to the path, converting from an SVG arc to canvas arcs or cubic curves
     *
     * @param rx     radius in x direction
     * @param ry     radius in y direction
     * @param angle  x axis rotation in degrees
     * @param large  largeArc flag
     * @param sweep  sweep flag
     * @param endX   x position of the arc end
     * @param endY   y position of the arc end
     */
    static private void addArc(float rx, float ry, float angle, boolean large, boolean sweep, float endX, float endY) {
        // These locals shadow the sub-path start fields and hold the arc's own starting point, the
        // current point.
        float startX = currentX;
        float startY = currentY;

        // A zero radius borrows the other radius, or the x or y distance to the end when both are
        // zero. ry is worked out first so it still sees the original rx. E.g. rx = ry = 0 from
        // (0,0) to (10,5) gives ry = 5 and rx = 10, and negative radii become positive.
        ry = Math.abs(ry == 0 ? (rx == 0 ? endY - startY : rx) : ry);
        rx = Math.abs(rx == 0 ? (endX - startX) : rx);

        // An arc with a zero radius, or one that ends where it starts, is drawn as a straight
        // segment.
        if (rx == 0 || ry == 0 || (endX == startX && endY == startY)) {
            // Convert to line command
            lineTo(endX, endY);
            return;
        }

        // From here on, angle holds radians; the later angle == 0 test is unaffected because zero
        // stays zero.
        angle = (float) Math.toRadians(angle);
        float rx2 = rx * rx;
        float ry2 = ry * ry;

        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        // Half the start-to-end vector, rotated by -angle into the ellipse's own axes as (x1p,
        // y1p).
        float dx2 = (endX - startX) / 2;
        float dy2 = (endY - startY) / 2;
        float x1p = cos * dx2 + sin * dy2;
        float y1p = cos * dy2 - sin * dx2;

        // a = rx²ry² − rx²·y1p² − ry²·x1p²; a negative value means the radii are too small for the
        // ellipse to reach the end point.
        float a = rx2 * ry * ry - rx2 * y1p * y1p - ry2 * x1p * x1p;

        float cx;
        float cy;
        // Both radii are scaled by s so the ellipse just fits, with its center at the chord
        // midpoint relative to the start. E.g. rx = ry = 1 from (0,0) to (4,0): x1p = 2 and a =
        // -3, so s = 2, the radii become 2 and the center is (2,0).
        if (a < 0) {
            float s = (float) Math.sqrt(1 - a / (rx2 * ry * ry));
            rx *= s;
            ry *= s;
            cx = (endX - startX) / 2;
            cy = (endY - startY) / 2;
        } else {
            // Otherwise the center is found in the rotated frame, rotated back and offset by the
            // half vector, still relative to the start. Flipping the sign when large equals sweep
            // picks the other of the two possible centers.
            float b = (float) Math.sqrt(a / (rx2 * y1p * y1p + ry2 * x1p * x1p));
            float cxp = -b * y1p * rx / ry;
            float cyp = b * x1p * ry / rx;
            if (large == sweep) {
                cxp = -cxp;
                cyp = -cyp;
            }
            cx = cos * cxp - sin * cyp + (endX - startX) / 2;
            cy = sin * cxp + cos * cyp + (endY - startY) / 2;
        }

        // a00..a11 rotate by -angle and divide by the radii, mapping the ellipse onto a unit
        // circle so atan2 gives parametric angles; (x0, y0) and (x1, y1) are the start and end
        // relative to the center.
        float a00 = cos / rx;
        float a01 = sin / rx;
        float a10 = -sin / ry;
        float a11 = cos / ry;
        float x0 = -cx;
        float y0 = -cy;
        float x1 = (endX - startX) - cx;
        float y1 = (endY - startY) - cy;

        // Compute the start and end angle
        float theta0 = (float) Math.atan2(a10 * x0 + a11 * y0, x0 * a00 + y0 * a01);
        float theta1 = (float) Math.atan2(a10 * x1 + a11 * y1, a00 * x1 + a01 * y1);

        // The center becomes absolute only after the angles, which needed start-relative values.
        cx += startX;
        cy += startY;

        // Mark that we started a path and move the current point to the end of the arc
        markSubpathStart();
        // The control point also moves to the arc end, so a smooth command after an arc takes its
        // first control at the current point; the arcTo branch records this updated current point.
        ctrlX = currentX = (endX - startX) + startX;
        ctrlY = currentY = (endY - startY) + startY;

        // A circle with no rotation can use Path.arcTo. The sweep in degrees is the angle
        // difference modulo 360, replaced by its complement when its size disagrees with the large
        // flag, and made negative when sweep is false. E.g. from 0° to 90° this gives 90 for a
        // small arc and 270 for a large one.
        if (rx == ry && angle == 0) {
            // attempt to render this arc using Path.arcTo
            float theta0Degrees = (float) Math.toDegrees(theta0);
            float theta1Degrees = (float) Math.toDegrees(theta1);
            float temp = Math.abs((theta0Degrees - theta1Degrees) % 360);
            if (large ? temp < 180 : temp > 180) {
                temp = 360 - temp;
            }
            float angleDegrees = sweep ? temp : -temp;
            // The oval is built from rx alone, which equals ry in this branch, and is scaled like
            // every other Path coordinate.
            RectF oval = new RectF((cx - rx) * scale, (cy - rx) * scale, (cx + rx) * scale, (cy + rx) * scale);
            path.arcTo(oval, theta0Degrees, angleDegrees);
            // Add the command to the list
            commands.add(new PathCommand(PathElementType.kCGPathElementAddCurveToPoint, new Point2[]{new Point2(currentX, currentY)}));
        } else {
            // render this arc using a series of cubic bezier curves
            addArcCurves(cx, cy, rx, ry, theta0, theta1, sweep, angle);
        }
    }

    // Render an arc using a series of cubic bezier curves.
    static private void addArcCurves(float cx, float cy, float rx, float ry, float theta0, float theta1, boolean sweep, float angle) {
        // (x0, y0) and (x1, y1) are the ellipse's rotated x and y axes, scaled by rx and ry; a
        // unit-circle point (c, s) maps to the center plus c·(x0, y0) plus s·(x1, y1).
        float arcX = (float) Math.cos(angle);
        float arcY = (float) Math.sin(angle);

        float x0 = arcX * rx;
        float y0 = arcY * rx;
        float x1 = -arcY * ry;
        float y1 = arcX * ry;

        // A full turn is added or removed so the direction matches the flag: positive when sweep
        // is true, negative when it is false.
        float dTheta = theta1 - theta0;
        if (dTheta < 0 && sweep) {
            dTheta += Math.PI * 2;
        } else if (dTheta > 0 && !sweep) {
            dTheta -= Math.PI * 2;
        }
        double dTheta2 = Math.PI / 2;
        // There is one cubic per quarter turn or part of one, so a sweep of 3π/4 gives n_seg = 2.
        // Rounding first keeps an exact quarter turn with float error from becoming two segments.
        // A zero dTheta draws no segment.
        int n_seg = (int) Math.ceil(Math.abs(roundTo4(dTheta / dTheta2)));

        float dTheta_seg = dTheta / n_seg;
        // Handle length for a cubic that approximates a circular arc of dTheta_seg; for a quarter
        // turn it is 4/3·tan(π/8) ≈ 0.5523.
        float t = (float) (Math.tan(dTheta_seg / 4) * (4.0 / 3));

        float cos_t, sin_t;
        cos_t = (float) Math.cos(theta0);
        sin_t = (float) Math.sin(theta0);

        for (int i = 0; i < n_seg; i++) {
            // first control point, tangent at the segment start
            float ax = cos_t - t * sin_t;
            float ay = sin_t + cos_t * t;

            // theta0 is advanced in place, so the next pass starts where this one ended and the
            // last end lands on theta1.
            theta0 += dTheta_seg;
            cos_t = (float) Math.cos(theta0);
            sin_t = (float) Math.sin(theta0);

            // second control point, tangent at the segment end
            float bx = t * sin_t + cos_t;
            float by = sin_t - t * cos_t;

            // Maps both controls and the segment end from the unit circle onto the rotated ellipse
            // around (cx, cy).
            float ax_final = cx + x0 * ax + x1 * ay, ay_final = cy + ax * y0 + ay * y1;
            float bx_final = cx + x0 * bx + x1 * by, by_final = cy + bx * y0 + by * y1;
            float cx_final = cx + x0 * cos_t + x1 * sin_t, cy_final = cy + y0 * cos_t + y1 * sin_t;
            path.cubicTo(ax_final * scale, ay_final * scale, bx_final * scale, by_final * scale, cx_final * scale, cy_final * scale);

            commands.add(new PathCommand(PathElementType.kCGPathElementAddCurveToPoint,
                    new Point2[]{new Point2(ax_final, ay_final), new Point2(bx_final, by_final), new Point2(cx_final, cy_final)}));
        }
    }

    /**
     * Only the first call in a build has any effect. It fixes the sub-path start at the point the
     * first segment begins from, which is (0,0) if no move came first.
     */
    private static void markSubpathStart() {
        if (!started) {
            started = true;
            startX = currentX;
            startY = currentY;
        }
    }

    /**
     * Delegates directly to buildPath.
     */
    public static Path createPath(Parser.Node path, LegoContext legoContext) {
        return PathBuilder.buildPath(path, legoContext);
    }

    /**
     * Each child of body is one segment: its own children hold a type code at index 0 and the
     * arguments after it, and unknown codes are skipped. Returns the static Path, which the next
     * call replaces.
     */
    public static Path buildPath(Parser.Node body, LegoContext legoContext) {
        // Every drawing field is reset so nothing carries over from an earlier build; scale is the
        // one static left unchanged.
        PathBuilder.path = new Path();
        PathBuilder.commands = new ArrayList();
        PathBuilder.currentX = 0;
        PathBuilder.currentY = 0;
        PathBuilder.ctrlX = 0;
        PathBuilder.ctrlY = 0;
        PathBuilder.startX = 0;
        PathBuilder.startY = 0;
        PathBuilder.started = false;

        List<Parser.Node> bodyParam = body.children;
        for (int i = 0; i < NullSafeOps.safeListSize(bodyParam); i++) {
            // Lengths pass through RpDpParser.toPixelFloat with the context, while arc rotation
            // (index 3) is used as a plain number and the two arc flags are read with toBool.
            List<Parser.Node> segment = NullSafeOps.safeListGet(bodyParam, i).children;
            // Codes come in absolute/relative pairs: 0/1 move, 4/5 line, 6/7 horizontal, 8/9
            // vertical, 10/11 cubic, 12/13 smooth cubic, 16/17 quadratic and 18/19 smooth
            // quadratic. Arcs reverse the order, with 14 relative and 15 absolute, and 2 and 3
            // both close.
            int type = NullSafeOps.safeListGet(segment, 0).toInt();
            switch (type) {
                case 0:
                    moveTo(RpDpParser.toPixelFloat((NullSafeOps.safeListGet(segment, 1).toNumber()), legoContext), RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext));
                    break;
                case 1:
                    relMoveTo(RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext), RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext));
                    break;
                case 2:
                    // Close moves the current point and the control point back to the sub-path
                    // start; commands keeps its values.
                    path.close();
                    ctrlX = currentX = startX;
                    ctrlY = currentY = startY;
                    break;
                // Same handling as code 2.
                case 3:
                    path.close();
                    ctrlX = currentX = startX;
                    ctrlY = currentY = startY;
                    break;
                case 4:
                    lineTo(RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext), RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext));
                    break;
                case 5:
                    relLineTo(RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext), RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext));
                    break;
                case 6:
                    // Horizontal line: y stays at the current point's y, which has already been
                    // converted.
                    lineTo(RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext), currentY);
                    break;
                case 7:
                    relLineTo(RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext), 0);
                    break;
                case 8:
                    // Vertical line: x stays at the current point's x.
                    lineTo(currentX, RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext));
                    break;
                case 9:
                    relLineTo(0, RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext));
                    break;
                case 10:
                    curveTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 5).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 6).toNumber(), legoContext)
                    );
                    break;
                case 11:
                    relCurveTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 5).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 6).toNumber(), legoContext)
                    );
                    break;
                case 12:
                    smoothCurveTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext)
                    );
                    break;
                case 13:
                    relSmoothCurveTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext)
                    );
                    break;
                case 14:
                    relArcTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            (float) NullSafeOps.safeListGet(segment, 3).toNumber(),
                            NullSafeOps.safeListGet(segment, 4).toBool(),
                            NullSafeOps.safeListGet(segment, 5).toBool(),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 6).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 7).toNumber(), legoContext)
                    );
                    break;
                case 15:
                    addArc(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            (float) NullSafeOps.safeListGet(segment, 3).toNumber(),
                            NullSafeOps.safeListGet(segment, 4).toBool(),
                            NullSafeOps.safeListGet(segment, 5).toBool(),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 6).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 7).toNumber(), legoContext)
                    );
                    break;
                case 16:
                    quadTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext)
                    );
                    break;
                case 17:
                    relQuadTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 3).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 4).toNumber(), legoContext)
                    );
                    break;
                case 18:
                    smoothQuadTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext)
                    );
                    break;
                case 19:
                    relSmoothQuadTo(
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 1).toNumber(), legoContext),
                            RpDpParser.toPixelFloat(NullSafeOps.safeListGet(segment, 2).toNumber(), legoContext)
                    );
                    break;
                default:
                    break;
            }
        }
        return path;
    }

    /**
     * The offset is taken from the current point, after which this behaves exactly like moveTo.
     */
    static private void relMoveTo(float x, float y) {
        moveTo(currentX + x, currentY + y);
    }

    /**
     * Starts a new sub-path: the current point, the start and the control point all become (x, y),
     * and the Path receives (x, y) times scale.
     */
    static private void moveTo(float x, float y) {
        currentX = startX = ctrlX = x;
        currentY = startY = ctrlY = y;
        path.moveTo(x * scale, y * scale);

        // Add the command to the list
        commands.add(new PathCommand(PathElementType.kCGPathElementMoveToPoint, new Point2[]{new Point2(x, y)}));
    }

    static private void relLineTo(float x, float y) {
        lineTo(currentX + x, currentY + y);
    }

    /**
     * The control point moves to the end as well, so a smooth curve right after a line gets its
     * first control on the current point.
     */
    static private void lineTo(float x, float y) {
        markSubpathStart();
        ctrlX = currentX = x;
        ctrlY = currentY = y;
        path.lineTo(x * scale, y * scale);

        // Add the command to the list
        commands.add(new PathCommand(PathElementType.kCGPathElementAddLineToPoint, new Point2[]{new Point2(x, y)}));
    }

    /**
     * All three points are offset from the same current point, not chained from one another.
     */
    static private void relCurveTo(float c1X, float c1Y, float c2X, float c2Y, float endX, float endY) {
        curveTo(currentX + c1X, currentY + c1Y,
                currentX + c2X, currentY + c2Y,
                currentX + endX, currentY + endY);
    }

    /**
     * Saves the second control point so that a following smooth cubic can mirror it.
     */
    static private void curveTo(float c1X, float c1Y, float c2X, float c2Y, float endX, float endY) {
        ctrlX = c2X;
        ctrlY = c2Y;
        cubicTo(c1X, c1Y, c2X, c2Y, endX, endY);
    }

    /**
     * Every cubic ends up here. It updates only the current point and leaves the control point to
     * the callers that need it, then records the three points unscaled.
     */
    static private void cubicTo(float c1X, float c1Y, float c2X, float c2Y, float endX, float endY) {
        markSubpathStart();
        currentX = endX;
        currentY = endY;
        path.cubicTo(c1X * scale, c1Y * scale, c2X * scale, c2Y * scale, endX * scale, endY * scale);

        // Add the command to the list
        commands.add(new PathCommand(PathElementType.kCGPathElementAddCurveToPoint,
                new Point2[]{new Point2(c1X, c1Y), new Point2(c2X, c2Y), new Point2(endX, endY)}));
    }

    static private void relSmoothCurveTo(float c2X, float c2Y, float endX, float endY) {
        smoothCurveTo(currentX + c2X, currentY + c2Y, currentX + endX, currentY + endY);
    }

    /**
     * The first control mirrors the last control point through the current point; e.g. from
     * (10,10) with a last control of (6,8), c1 is (14,12).
     */
    static private void smoothCurveTo(float c2X, float c2Y, float endX, float endY) {
        float c1X;
        float c1Y;
        c1X = currentX * 2 - ctrlX;
        c1Y = currentY * 2 - ctrlY;
        ctrlX = c2X;
        ctrlY = c2Y;
        cubicTo(c1X, c1Y, c2X, c2Y, endX, endY);
    }

    static private void relQuadTo(float c1X, float c1Y, float endX, float endY) {
        quadTo(currentX + c1X, currentY + c1Y, currentX + endX, currentY + endY);
    }

    /**
     * Raises the quadratic to a cubic with controls (current + 2·q)/3 and (end + 2·q)/3, after
     * saving q as the control point for smooth quadratics. E.g. from (0,0) with q = (3,3) and end
     * (6,0), the controls are (2,2) and (4,2).
     */
    static private void quadTo(float c1X, float c1Y, float endX, float endY) {
        ctrlX = c1X;
        ctrlY = c1Y;
        c1X *= 2;
        c1Y *= 2;
        float c2X = (currentX + c1X) / 3;
        float c2Y = (currentY + c1Y) / 3;
        float c3X = (endX + c1X) / 3;
        float c3Y = (endY + c1Y) / 3;
        cubicTo(c2X, c2Y, c3X, c3Y, endX, endY);
    }

    static private void relSmoothQuadTo(float endX, float endY) {
        smoothQuadTo(currentX + endX, currentY + endY);
    }

    /**
     * Mirrors the last control point through the current point to get the quadratic control, and
     * quadTo then saves that mirrored point for the next smooth command. After a cubic, the
     * mirrored point comes from the cubic's second control.
     */
    static private void smoothQuadTo(float endX, float endY) {
        float c1X;
        float c1Y;
        c1X = currentX * 2 - ctrlX;
        c1Y = currentY * 2 - ctrlY;
        quadTo(c1X, c1Y, endX, endY);
    }

    /**
     * Only the end point is offset from the current point; the radii, rotation and flags are used
     * as given.
     */
    static private void relArcTo(float rx, float ry, float angle, boolean large, boolean sweep, float endX, float endY) {
        addArc(rx, ry, angle, large, sweep, currentX + endX, currentY + endY);
    }

}
