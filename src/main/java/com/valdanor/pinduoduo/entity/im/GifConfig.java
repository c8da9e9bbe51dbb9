/*
 * Supplies the emoticon-pack base address, lazily filling in a built-in default when none is set.
 */
package com.valdanor.pinduoduo.entity.im;

import android.text.TextUtils;

public class GifConfig
{

    private String domain;

    public String getDomain()
    {
        if (TextUtils.isEmpty(domain)){
            domain = "https://im-emoticon.example/emotion_pack/";
        }
        return domain;
    }
}
