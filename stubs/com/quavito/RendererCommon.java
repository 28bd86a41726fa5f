// Stand-in for the WebRTC engine's RendererCommon (the one called helper).
package com.quavito;

import android.graphics.Matrix;

public class RendererCommon {
    /** 4x4 column-major GL matrix to the 3x3 android.graphics.Matrix it stands for. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
