/*
 * Callback that receives texture data packed into an Android Bundle.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.os.Bundle;

public interface ITextureListener {
    void onTextureData(Bundle bundle);
}
