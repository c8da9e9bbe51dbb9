/*
 * Static helpers for 4x4 matrices stored as flat 16-element double arrays and read as m[4*row +
 * col], plus small 3-component vector helpers. decompose is the main consumer. It divides the
 * matrix by its last element and uses determinant, inverse, transpose and transformVec4 to solve
 * for perspective. It then runs a Gram-Schmidt pass with length3, dot3, combine3 and normalize3 to
 * get scale and shear, uses cross3 to detect a mirrored basis, and uses roundTo3 for Euler angles
 * in degrees. The set* methods write only fixed cells of an existing array, so starting from
 * setIdentity gives a single clean transform, and multiply combines such matrices.
 */
package com.valdanor.pinduoduo.lego.v8.matrix;

public class MatrixUtil {
    /**
     * Writes mat4[4*i + j] = sum over k of b[4*i + k] * a[4*k + j], so in row-major reading the
     * result is b times a; with a as the identity, mat4 becomes a copy of b. mat4 may be the same
     * array as a or b, because all of a is copied into locals first and each row of b is read
     * before the same row of mat4 is written.
     */
    public static void multiply(double[] mat4, double[] a, double[] b) {
        double a00 = a[0], a01 = a[1], a02 = a[2], a03 = a[3];
        double a10 = a[4], a11 = a[5], a12 = a[6], a13 = a[7];
        double a20 = a[8], a21 = a[9], a22 = a[10], a23 = a[11];
        double a30 = a[12], a31 = a[13], a32 = a[14], a33 = a[15];

        // Cache only the current line of the second matrix
        double b0 = b[0], b1 = b[1], b2 = b[2], b3 = b[3];
        mat4[0] = b0 * a00 + b1 * a10 + b2 * a20 + b3 * a30;
        mat4[1] = b0 * a01 + b1 * a11 + b2 * a21 + b3 * a31;
        mat4[2] = b0 * a02 + b1 * a12 + b2 * a22 + b3 * a32;
        mat4[3] = b0 * a03 + b1 * a13 + b2 * a23 + b3 * a33;

        b0 = b[4];
        b1 = b[5];
        b2 = b[6];
        b3 = b[7];
        mat4[4] = b0 * a00 + b1 * a10 + b2 * a20 + b3 * a30;
        mat4[5] = b0 * a01 + b1 * a11 + b2 * a21 + b3 * a31;
        mat4[6] = b0 * a02 + b1 * a12 + b2 * a22 + b3 * a32;
        mat4[7] = b0 * a03 + b1 * a13 + b2 * a23 + b3 * a33;

        b0 = b[8];
        b1 = b[9];
        b2 = b[10];
        b3 = b[11];
        mat4[8] = b0 * a00 + b1 * a10 + b2 * a20 + b3 * a30;
        mat4[9] = b0 * a01 + b1 * a11 + b2 * a21 + b3 * a31;
        mat4[10] = b0 * a02 + b1 * a12 + b2 * a22 + b3 * a32;
        mat4[11] = b0 * a03 + b1 * a13 + b2 * a23 + b3 * a33;

        b0 = b[12];
        b1 = b[13];
        b2 = b[14];
        b3 = b[15];
        mat4[12] = b0 * a00 + b1 * a10 + b2 * a20 + b3 * a30;
        mat4[13] = b0 * a01 + b1 * a11 + b2 * a21 + b3 * a31;
        mat4[14] = b0 * a02 + b1 * a12 + b2 * a22 + b3 * a32;
        mat4[15] = b0 * a03 + b1 * a13 + b2 * a23 + b3 * a33;
    }

    /**
     * Fills the arrays of result in place and returns nothing. On either early return (last
     * element near zero, or a singular upper 3x3 block) result keeps whatever it held before, so a
     * reused result should be cleared first.
     */
    public static void decompose(double[] matrix, DecomposeResult result) {
        // Any other length throws Error, an unchecked Throwable that the method does not declare.
        if (matrix.length != 16) {
            throw new Error();
        }
        double[] perspectiveMatrix = result.perspective;
        double[] scale = result.scale;
        double[] shear = result.shear;
        double[] translate = result.translation;
        double[] rotate = result.rotation;

        // Every element is divided by matrix[15] below, so a near-zero value stops here before any
        // division.
        if (isNearZero(matrix[15])) {
            return;
        }
        double[][] newMatrix = new double[4][4];
        double[] perspectiveMatrix2D = new double[16];
        // perspectiveMatrix2D copies the normalized matrix with column 3 zeroed and the corner set
        // to 1 afterwards, so its determinant equals that of the upper 3x3 block; newMatrix keeps
        // column 3 for the perspective solve.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double value = matrix[4 * i + j] / matrix[15];
                newMatrix[i][j] = value;
                perspectiveMatrix2D[4 * i + j] = j == 3 ? 0 : value;
            }
        }
        perspectiveMatrix2D[15] = 1;

        if (isNearZero(determinant(perspectiveMatrix2D))) {
            return;
        }
        // perspectiveMatrix is used to solve for perspective, but it also provides an easy way to test for singularity of the upper 3x3 component

        if (isNearZero(newMatrix[0][3]) && isNearZero(newMatrix[1][3]) && isNearZero(newMatrix[2][3])) {
            // All three perspective terms near zero means no perspective, which gives the vector
            // (0, 0, 0, 1).
            perspectiveMatrix[2] = perspectiveMatrix[1] = perspectiveMatrix[0] = 0f;
            perspectiveMatrix[3] = 1;
        } else {
            // Otherwise column 3, including its w entry, is multiplied as a row vector by the
            // transposed inverse of perspectiveMatrix2D. The determinant check above uses the same
            // threshold on the same matrix, so inverse never takes its singular branch here.
            double[] rightHandSide = new double[4];
            rightHandSide[0] = newMatrix[0][3];
            rightHandSide[1] = newMatrix[1][3];
            rightHandSide[2] = newMatrix[2][3];
            rightHandSide[3] = newMatrix[3][3];
            double[] transposedInverse = transpose(inverse(perspectiveMatrix2D));
            transformVec4(rightHandSide, transposedInverse, perspectiveMatrix);
        }
        // Next take care of translation (easy).
        for (int i = 0; i < 3; i++) {
            // Row 3 of the normalized matrix holds translation; for example, elements 12, 13 and
            // 14 of 10, 20 and 30 with matrix[15] = 2 give 5, 10 and 15.
            translate[i] = newMatrix[3][i];
        }
        // Now get scale and shear. 'row' is a 3 element array of 3 component vectors
        double[][] row = new double[3][3];
        // row holds copies of the upper 3x3 rows of the normalized matrix; the steps below replace
        // its entries with new arrays, and newMatrix is not read again.
        for (int i = 0; i < 3; i++) {
            row[i][0] = newMatrix[i][0];
            row[i][1] = newMatrix[i][1];
            row[i][2] = newMatrix[i][2];
        }

        // Compute X scale factor and normalize first row.
        scale[0] = length3(row[0]);

        // Passing the length just computed lets normalize3 skip a second square root; a
        // zero-length row falls back to normalize3's own recompute.
        row[0] = normalize3(row[0], scale[0]);

        // Compute XY shear factor and make 2nd row orthogonal to 1st.
        shear[0] = dot3(row[0], row[1]);

        // combine3 with factors 1 and -shear[0] subtracts the projection of row 1 onto the unit
        // row 0; for example, row0 (1, 0, 0) and row1 (2, 3, 0) give shear 2 and row1 (0, 3, 0).
        row[1] = combine3(row[1], row[0], 1, -shear[0]);
        // Now, compute Y scale and normalize 2nd row.
        shear[0] = dot3(row[0], row[1]);

        row[1] = combine3(row[1], row[0], 1, -shear[0]);
        scale[1] = length3(row[1]);

        row[1] = normalize3(row[1], scale[1]);
        // Shear is stored relative to the Y scale; in the example above, scale[1] is 3.
        shear[0] /= scale[1];

        // Compute XZ and YZ shears, orthogonalize 3rd row, and compute Z scale.
        shear[1] = dot3(row[0], row[2]);
        // Row 2 is made orthogonal to row 0 and then to row 1 before its length becomes the Z
        // scale; both shears are then divided by that scale, as shear[0] was.
        row[2] = combine3(row[2], row[0], 1, -shear[1]);
        shear[2] = dot3(row[1], row[2]);
        row[2] = combine3(row[2], row[1], 1, -shear[2]);
        scale[2] = length3(row[2]);
        row[2] = normalize3(row[2], scale[2]);
        shear[1] /= scale[2];
        shear[2] /= scale[2];

        // At this point, the matrix (in rows) is orthonormal.
        // Check for a coordinate system flip. If the determinant
        // is -1, then negate the matrix and the scaling factors.
        double[] pdum3 = cross3(row[1], row[2]);
        // The triple product row0 · (row1 × row2) is negative for a mirrored basis. For example, a
        // diagonal of 1, 1, -1 comes out with scale (-1, -1, -1) and rows negated, which keeps the
        // rotation rows right-handed.
        if (dot3(row[0], pdum3) < 0f) {
            for (int i = 0; i < 3; i++) {
                scale[i] *= -1f;
                row[i][0] *= -1f;
                row[i][1] *= -1f;
                row[i][2] *= -1f;
            }
        }

        // Now, get the rotations out, converting radians to degrees.
        rotate[0] = roundTo3(-Math.atan2(row[2][1], row[2][2]) * 57.29577951308232);
        rotate[1] = roundTo3(-Math.atan2(-row[2][0], Math.sqrt(row[2][1] * row[2][1] + row[2][2] * row[2][2])) * 57.29577951308232);
        // For example, setRotateZ(π/2) on the identity gives row0 (0, 1, 0) and row1 (-1, 0, 0),
        // so this is -atan2(-1, 0) in degrees, which is 90.
        rotate[2] = roundTo3(-Math.atan2(row[1][0], row[0][0]) * 57.29577951308232);
    }

    /**
     * NaN counts as not near zero, so NaN values pass every guard that uses this. The bound is
     * strict, so 0.00001 itself is not near zero.
     */
    private static boolean isNearZero(double value) {
        if (Double.isNaN(value)) {
            return false;
        }
        return Math.abs(value) < 0.00001;
    }

    // Compute the determinant of a 4x4 matrix.
    public static double determinant(double[] m) {
        double m00 = m[0], m01 = m[1], m02 = m[2], m03 = m[3];
        double m10 = m[4], m11 = m[5], m12 = m[6], m13 = m[7];
        double m20 = m[8], m21 = m[9], m22 = m[10], m23 = m[11];
        double m30 = m[12], m31 = m[13], m32 = m[14], m33 = m[15];

        // The twelve products of entries from rows 0 and 1 are reused across the 24 permutation
        // terms. A transpose has the same determinant, so row- or column-major reading does not
        // change the result. For the identity, only m00m11 * m22 * m33 = 1 survives.
        double m03m12 = m03 * m12;
        double m02m13 = m02 * m13;
        double m03m11 = m03 * m11;
        double m01m13 = m01 * m13;
        double m02m11 = m02 * m11;
        double m01m12 = m01 * m12;
        double m03m10 = m03 * m10;
        double m13m00 = m13 * m00;
        double m02m10 = m02 * m10;
        double m12m00 = m12 * m00;
        double m01m10 = m01 * m10;
        double m00m11 = m00 * m11;

        return m03m12 * m21 * m30 - m02m13 * m21 * m30 - m03m11 * m22 * m30 + m01m13 * m22 * m30 + m02m11 * m23 * m30 - m01m12 * m23 * m30
                - m03m12 * m20 * m31 + m02m13 * m20 * m31 + m03m10 * m22 * m31 - m13m00 * m22 * m31 - m02m10 * m23 * m31
                + m12m00 * m23 * m31 + m03m11 * m20 * m32 - m01m13 * m20 * m32 - m03m10 * m21 * m32 + m13m00 * m21 * m32 + m01m10 * m23 * m32
                - m23 * m00m11 * m32 - m02m11 * m20 * m33 + m01m12 * m20 * m33 + m02m10 * m21 * m33 - m12m00 * m21 * m33 - m01m10 * m22 * m33
                + m00m11 * m22 * m33;
    }

    // Returns inverse of 4x4 matrix.
    public static double[] inverse(double[] m) {
        // On a near-zero determinant the input array itself is returned, not a new array.
        double determinant = determinant(m);
        if (isNearZero(determinant)) {
            return m;
        }
        // a0..a5 are the 2x2 minors of rows 0 and 1, and b0..b5 those of rows 2 and 3. Each
        // cofactor is built from them and divided by the determinant; for the identity, b5 = 1, so
        // inverse[0] = m[5] * b5 / 1 = 1.
        double a0 = m[0] * m[5] - m[1] * m[4];
        double a1 = m[0] * m[6] - m[2] * m[4];
        double a2 = m[0] * m[7] - m[3] * m[4];
        double a3 = m[1] * m[6] - m[2] * m[5];
        double a4 = m[1] * m[7] - m[3] * m[5];
        double a5 = m[2] * m[7] - m[3] * m[6];
        double b0 = m[8] * m[13] - m[9] * m[12];
        double b1 = m[8] * m[14] - m[10] * m[12];
        double b2 = m[8] * m[15] - m[11] * m[12];
        double b3 = m[9] * m[14] - m[10] * m[13];
        double b4 = m[9] * m[15] - m[11] * m[13];
        double b5 = m[10] * m[15] - m[11] * m[14];

        double[] inverse = new double[16];
        inverse[0] = (m[5] * b5 - m[6] * b4 + m[7] * b3) / determinant;
        inverse[1] = (-m[1] * b5 + m[2] * b4 - m[3] * b3) / determinant;
        inverse[2] = (m[13] * a5 - m[14] * a4 + m[15] * a3) / determinant;
        inverse[3] = (-m[9] * a5 + m[10] * a4 - m[11] * a3) / determinant;
        inverse[4] = (-m[4] * b5 + m[6] * b2 - m[7] * b1) / determinant;
        inverse[5] = (m[0] * b5 - m[2] * b2 + m[3] * b1) / determinant;
        inverse[6] = (-m[12] * a5 + m[14] * a2 - m[15] * a1) / determinant;
        inverse[7] = (m[8] * a5 - m[10] * a2 + m[11] * a1) / determinant;
        inverse[8] = (m[4] * b4 - m[5] * b2 + m[7] * b0) / determinant;
        inverse[9] = (-m[0] * b4 + m[1] * b2 - m[3] * b0) / determinant;
        inverse[10] = (m[12] * a4 - m[13] * a2 + m[15] * a0) / determinant;
        inverse[11] = (-m[8] * a4 + m[9] * a2 - m[11] * a0) / determinant;
        inverse[12] = (-m[4] * b3 + m[5] * b1 - m[6] * b0) / determinant;
        inverse[13] = (m[0] * b3 - m[1] * b1 + m[2] * b0) / determinant;
        inverse[14] = (-m[12] * a3 + m[13] * a1 - m[14] * a0) / determinant;
        inverse[15] = (m[8] * a3 - m[9] * a1 + m[10] * a0) / determinant;

        return inverse;
    }

    // Returns transpose of 4x4 matrix.
    public static double[] transpose(double[] m) {
        // Builds a new array and leaves the input unchanged.
        return new double[]{
                m[0], m[4], m[8], m[12],
                m[1], m[5], m[9], m[13],
                m[2], m[6], m[10], m[14],
                m[3], m[7], m[11], m[15]};
    }

    // Perform a 4x4 matrix multiplication by a 4 component vector.
    public static void transformVec4(double[] vector, double[] m, double[] result) {
        // The vector is treated as a row vector times m: result[j] = sum of vector[i] * m[4*i +
        // j]. The components are read into locals first, so result may be the same array as
        // vector.
        double x = vector[0];
        double y = vector[1];
        double z = vector[2];
        double w = vector[3];
        result[0] = x * m[0] + y * m[4] + z * m[8] + w * m[12];
        result[1] = x * m[1] + y * m[5] + z * m[9] + w * m[13];
        result[2] = x * m[2] + y * m[6] + z * m[10] + w * m[14];
        result[3] = x * m[3] + y * m[7] + z * m[11] + w * m[15];
    }

    // Get Vector Length
    public static double length3(double[] vector) {
        return Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
    }

    // Returns the normalized vector; the length is recomputed when the given one is near zero
    public static double[] normalize3(double[] vector, double length) {
        // A supplied length that is not near zero is used as given, even if it does not match the
        // vector; for example, vector (3, 4, 0) with length 5 gives (0.6, 0.8, 0).
        double absLength = length;
        if (isNearZero(length)) {
            absLength = length3(vector);
        }
        double scale = 1 / absLength;
        return new double[]{scale * vector[0], scale * vector[1], scale * vector[2]};
    }

    // Dot product
    public static double dot3(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // Combine vector
    public static double[] combine3(double[] a, double[] b, double aScale, double bScale) {
        // Returns a new vector aScale*a + bScale*b; decompose passes 1 and a negated dot product
        // to remove a projection.
        return new double[]{
                aScale * a[0] + bScale * b[0],
                aScale * a[1] + bScale * b[1],
                aScale * a[2] + bScale * b[2],
        };
    }

    // Cross product
    public static double[] cross3(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        };
    }

    public static double roundTo3(double value) {
        // Math.round returns the nearest long, so 12.34567 becomes 12346 and then about 12.346.
        // The result is still a binary double, so it may not print as exactly three decimals.
        return 0.001 * Math.round(1000 * value);
    }

    public static double toRadians(double degree) {
        // For example, 90 gives π/2.
        return Math.PI * degree / 180d;
    }

    public static void setIdentity(double[] array) {
        // All 16 cells are written, so this overrides any earlier set* call on the array.
        array[0] = 1;
        array[1] = 0;
        array[2] = 0;
        array[3] = 0;
        array[4] = 0;
        array[5] = 1;
        array[6] = 0;
        array[7] = 0;
        array[8] = 0;
        array[9] = 0;
        array[10] = 1;
        array[11] = 0;
        array[12] = 0;
        array[13] = 0;
        array[14] = 0;
        array[15] = 1;
    }

    public static void setScaleX(double[] array, double scaleX) {
        // Only the diagonal cell is written, so calling this after setRotateZ or setRotateY
        // replaces the cosine at index 0.
        array[0] = scaleX;
    }

    public static void setScaleY(double[] array, double scaleY) {
        array[5] = scaleY;
    }

    public static void setTranslateXY(double[] array, double translateX, double translateY) {
        // Indices 12 to 14 form the row that decompose reads back as translation.
        array[12] = translateX;
        array[13] = translateY;
    }

    public static void setTranslateXYZ(double[] array, double translateX, double translateY, double translateZ) {
        array[12] = translateX;
        array[13] = translateY;
        array[14] = translateZ;
    }

    public static void setRotateX(double[] array, double valueInRadians) {
        // Only four cells are written. Every pair of the three rotate setters shares a cell (10, 0
        // or 5), so two calls on one array overwrite each other instead of composing; separate
        // matrices joined with multiply do compose.
        array[5] = Math.cos(valueInRadians);
        array[6] = Math.sin(valueInRadians);
        array[9] = -Math.sin(valueInRadians);
        array[10] = Math.cos(valueInRadians);
    }

    public static void setRotateY(double[] array, double valueInRadians) {
        array[0] = Math.cos(valueInRadians);
        array[2] = -Math.sin(valueInRadians);
        array[8] = Math.sin(valueInRadians);
        array[10] = Math.cos(valueInRadians);
    }

    public static void setRotateZ(double[] array, double valueInRadians) {
        array[0] = Math.cos(valueInRadians);
        array[1] = Math.sin(valueInRadians);
        array[4] = -Math.sin(valueInRadians);
        array[5] = Math.cos(valueInRadians);
    }

    /**
     * Preallocated output arrays that decompose writes in place: perspective has 4 entries, and
     * the others have 3, with shear ordered XY, XZ, YZ.
     */
    public static class DecomposeResult {
        public double[] perspective = new double[4];
        public double[] scale = new double[3];
        public double[] shear = new double[3];
        public double[] translation = new double[3];
        public double[] rotation = new double[3];

        private static void clearArray(double[] array) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }

        /**
         * Zeroes each array in place and keeps the same array objects, so references taken from
         * the fields stay valid; scale and perspective become 0, not identity values.
         */
        public void clear() {
            clearArray(perspective);
            clearArray(scale);
            clearArray(shear);
            clearArray(translation);
            clearArray(rotation);
        }
    }
}
