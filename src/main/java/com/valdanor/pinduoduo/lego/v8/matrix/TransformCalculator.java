/*
 * Builds a 16-element transform matrix from Lego transform attribute maps, and, going the other
 * way, decomposes a chain of per-point matrices back into attribute values. buildTransform merges
 * every entry found under attribute 84 into one id-to-number map. It then composes, in this order
 * and with MatrixUtil: translation, origin offset, the optional rotations, scale and the inverse
 * offset. toNodeMap folds a list of TransformPoint matrices into one, re-basing each step by the
 * offset between neighbouring points. It returns translation, rotation and scale as Parser.Node
 * pairs keyed by the same ids that buildTransform reads.
 */
package com.valdanor.pinduoduo.lego.v8.matrix;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 负责 Lego 的 Transform Matrix 核心计算逻辑
 */
public class TransformCalculator {

    /**
     * 执行 Transform 计算
     *
     * @param transformList
     *      Lego 的 Transform 属性列表
     * @param originX
     *      中心点 X 坐标
     * @param originY
     *      中心点 Y 坐标
     * @return 计算后的 4x4 Matrix
     */
    public static double[] buildTransform(List<HashMap<JsValue, JsValue>> transformList, double originX,
                                          double originY) {
        // 初始化结果矩阵
        double[] outValue = new double[16];
        // outValue starts as the identity and each stage below multiplies into it in place.
        // currentCalculatedMatrix is scratch space, reset to the identity before each stage.
        MatrixUtil.setIdentity(outValue);
        double[] currentCalculatedMatrix = new double[16];

        // 收集属性 84 下的各项变换值（属性 id -> 数值）
        HashMap<Integer, Double> matrixMap = new HashMap<>();
        // Each list element is a map, and only its entry whose key converts to 84 is read. That
        // entry's value holds attribute ids mapped to numbers. When several maps set the same id,
        // the later one wins because put replaces the earlier value.
        Iterator transformIterator = NullSafeOps.safeListIterator(transformList);

        while (transformIterator.hasNext()) {
            Map<JsValue, JsValue> transMap = (Map) transformIterator.next();
            for (Map.Entry<JsValue, JsValue> transItem : transMap.entrySet()) {
                if (transItem.getKey().toInt() == 84) {
                    for (Map.Entry<JsValue, JsValue> item : transItem.getValue().stringKeyedMap().entrySet()) {
                        int k = item.getKey().toInt();
                        double v = item.getValue().toDouble();
                        NullSafeOps.safeMapPut(matrixMap, k, v);
                    }
                }
            }
        }

        // Missing ids fall back to defaults: 0 for translation (183 to 185) and for the rotations
        // (188 to 190), and 1 for scale (186, 187).
        double anchorX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 183, 0.0));
        double anchorY = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 184, 0.0));
        double anchorZ = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 185, 0.0));
        MatrixUtil.setIdentity(currentCalculatedMatrix);
        MatrixUtil.setTranslateXYZ(currentCalculatedMatrix, anchorX, anchorY, anchorZ);
        MatrixUtil.multiply(outValue, outValue, currentCalculatedMatrix);

        // Ids 256 and 257 override the origin, and only their difference from originX/originY is
        // applied. Example: originX 50 with id 256 set to 80 shifts by 30. When 256 is absent the
        // shift is 0 and this stage is the identity.
        double translateOriginX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 256, originX));
        double translateOriginY = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 257, originY));
        double[] outGlobalMatrix = new double[16];
        MatrixUtil.setIdentity(outGlobalMatrix);
        MatrixUtil.setTranslateXY(outGlobalMatrix, translateOriginX - originX, translateOriginY - originY);
        MatrixUtil.multiply(outValue, outValue, outGlobalMatrix);

        // The inverse of the offset is computed now and applied last, so the rotations and scale
        // placed between the two act about the shifted origin.
        double[] invertValue = MatrixUtil.inverse(outGlobalMatrix);
        double rotateX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 188, 0.0));
        double rotateY;
        // A zero angle skips the stage. Non-zero angles go through MatrixUtil.toRadians before
        // use, and rotateY holds the converted angle.
        if (rotateX != 0.0) {
            MatrixUtil.setIdentity(currentCalculatedMatrix);
            rotateY = MatrixUtil.toRadians(rotateX);
            MatrixUtil.setRotateX(currentCalculatedMatrix, rotateY);
            MatrixUtil.multiply(outValue, outValue, currentCalculatedMatrix);
        }

        rotateX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 189, 0.0));
        if (rotateX != 0.0) {
            MatrixUtil.setIdentity(currentCalculatedMatrix);
            rotateY = MatrixUtil.toRadians(rotateX);
            MatrixUtil.setRotateY(currentCalculatedMatrix, rotateY);
            MatrixUtil.multiply(outValue, outValue, currentCalculatedMatrix);
        }

        rotateX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 190, 0.0));
        if (rotateX != 0.0) {
            MatrixUtil.setIdentity(currentCalculatedMatrix);
            rotateY = MatrixUtil.toRadians(rotateX);
            MatrixUtil.setRotateZ(currentCalculatedMatrix, rotateY);
            MatrixUtil.multiply(outValue, outValue, currentCalculatedMatrix);
        }

        // rotateX and rotateY are reused here for the scale factors from 186 and 187. Both default
        // to 1.0, so an absent scale leaves the matrix unchanged.
        rotateX = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 186, 1.0));
        rotateY = UnboxGuard.unboxDouble(valueOrDefault(matrixMap, 187, 1.0));
        MatrixUtil.setIdentity(currentCalculatedMatrix);
        MatrixUtil.setScaleX(currentCalculatedMatrix, rotateX);
        MatrixUtil.setScaleY(currentCalculatedMatrix, rotateY);
        MatrixUtil.multiply(outValue, outValue, currentCalculatedMatrix);

        MatrixUtil.multiply(outValue, outValue, invertValue);
        return outValue;
    }

    /**
     * With an empty list, m stays the identity and is decomposed as such. With one point, that
     * point's matrix is used directly. Each later point applies, in order: a shift by
     * previous-minus-current position, the accumulated matrix, the inverse shift, then its own
     * matrix.
     */
    public static HashMap<Parser.Node, Parser.Node> toNodeMap(List<TransformPoint> nodeList) {
        double[] m = new double[16];
        MatrixUtil.setIdentity(m);

        for (int i = 0; i < NullSafeOps.safeListSize(nodeList); i++) {
            if (i == 0) {
                m = NullSafeOps.safeListGet(nodeList, 0).matrix;
            } else {
                TransformPoint pointB = NullSafeOps.safeListGet(nodeList, i - 1);
                TransformPoint pointA = NullSafeOps.safeListGet(nodeList, i);
                // 计算从 a 到 b 的偏移
                double abX = pointB.x - pointA.x;
                double abY = pointB.y - pointA.y;
                // 计算一个从 a 到 b 的偏移 Matrix
                double[] mAbC = new double[16];
                MatrixUtil.setIdentity(mAbC);
                MatrixUtil.setTranslateXY(mAbC, abX, abY);
                // 计算一个从 b 到 a 的逆向偏移 Matrix
                double[] ifM = MatrixUtil.inverse(mAbC);
                // 计算新的本地矩阵 = 转 Origin + 乘 M + 回到原始世界。
                double[] newLocal = new double[16];
                MatrixUtil.setIdentity(newLocal);
                // Example: the previous point at (10, 0) and the current one at (0, 0) give a
                // shift of (10, 0), and the accumulated matrix sits between that shift and its
                // inverse.
                MatrixUtil.multiply(newLocal, newLocal, mAbC);
                MatrixUtil.multiply(newLocal, newLocal, m);
                MatrixUtil.multiply(newLocal, newLocal, ifM);
                MatrixUtil.multiply(newLocal, newLocal, pointA.matrix);
                m = newLocal;
            }
        }

        MatrixUtil.DecomposeResult decomposition = new MatrixUtil.DecomposeResult();
        // The result holder is cleared before decompose writes into it.
        decomposition.clear();
        MatrixUtil.decompose(m, decomposition);

        HashMap<Parser.Node, Parser.Node> map = new HashMap<>();
        // Values are narrowed to float for Parser.Node. Ids 183/184 take translation indices 0 and
        // 1, 188/189/190 take rotation indices 0, 1 and 2, and 186/187 take scale indices 0 and 1.
        NullSafeOps.safeHashMapPut(map, new Parser.Node(183L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.translation, 0)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(184L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.translation, 1)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(190L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.rotation, 2)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(188L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.rotation, 0)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(189L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.rotation, 1)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(186L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.scale, 0)));
        NullSafeOps.safeHashMapPut(map, new Parser.Node(187L),
            new Parser.Node((float) NullSafeOps.safeDoubleArrayGet(decomposition.scale, 1)));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> V valueOrDefault(Map<K, V> map, K key, V defaultValue) {
        Object value = NullSafeOps.safeMapGet(map, key);
        return value == null ? defaultValue : (V) value;
    }

    /**
     * One step of the chain used by toNodeMap: a position (x, y) and its 16-element matrix.
     */
    public static class TransformPoint {
        public double x;
        public double y;
        public double[] matrix;
    }
}
