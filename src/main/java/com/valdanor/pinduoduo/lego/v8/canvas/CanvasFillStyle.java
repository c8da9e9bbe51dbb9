package com.valdanor.pinduoduo.lego.v8.canvas;

import android.graphics.Shader;

/**
 * A gradient fill or stroke style of the canvas (the script's CanvasGradient): the shader that
 * LegoCanvasView's setFillStyle/setStrokeStyle put on the paint.
 */
public class CanvasFillStyle {
    private final Shader shader;

    public CanvasFillStyle(Shader shader) {
        this.shader = shader;
    }

    public Shader getShader() {
        return shader;
    }
}
