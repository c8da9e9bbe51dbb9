/*
 * Groups integer constant sets as nested annotation types: background render kinds, gradient kinds
 * and default value kinds.
 */
package com.valdanor.pinduoduo.amui.flexibleview.consts;

public class FlexibleConsts {

    public @interface BackgroundRenderType {
        int COLOR = 1;
        int COLOR_ARRAY = 2;
        int IMG = 3;
    }

    public @interface GradientType {
        int LINEARL = 0;
        int RADIAL = 1;
        int SWEEP = 2;
    }

    public @interface DefaultValueType {
        int _C = 0;
        int _S = -1;
    }
}
