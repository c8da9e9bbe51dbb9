/*
 * Decodes PDIC bytes into an ARGB_8888 Bitmap through a PdicFrameSource. The info call gives
 * width, height and an alpha flag, then a bitmap of that size is created and rendered into, and
 * the alpha flag is applied last. Each failure along the way is logged and yields null.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.graphics.Bitmap;

import com.valdanor.core.log.Logger;

public class RealPdicDecoder {
    // 先获取宽高，再创建Bitmap并渲染
    public static Bitmap decodeBitmap(PdicFrameSource pdicDecoder, byte[] pdicContent) {
        if (pdicDecoder == null) {
            Logger.e("Image.RealPdicDecoder", "Glide.getPdicDecoder() == null");
            return null;
        }

        int[] pdicInfo;
        try {
            // native方法可能抛出未声明的PdicException
            if (false) {
                throw (PdicException) null;
            }
            pdicInfo = pdicDecoder.getPdicInfo(pdicContent);
        } catch (PdicException e) {
            Logger.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo occur e:%s", e.getMessage());
            return null;
        } catch (UnsatisfiedLinkError e) {
            Logger.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo occur e:" + e);
            return null;
        }
        // Anything but exactly three values is rejected before pdicInfo is indexed.
        if (pdicInfo == null || pdicInfo.length != 3) {
            Logger.e("Image.RealPdicDecoder", "PdicDecoder getPdicInfo failed");
            return null;
        }

        // createBitmap throws IllegalArgumentException when width or height is zero or negative,
        // and that is not caught here.
        Bitmap bitmap = Bitmap.createBitmap(pdicInfo[0], pdicInfo[1], Bitmap.Config.ARGB_8888);

        try {
            // native方法可能抛出未声明的PdicException
            if (false) {
                throw (PdicException) null;
            }
            pdicDecoder.renderFrame(pdicContent, 6, bitmap, 1);
        } catch (PdicException e) {
            Logger.e("Image.RealPdicDecoder", "PdicDecoder renderFrame occur e:%s", e.getMessage());
            return null;
        } catch (UnsatisfiedLinkError e) {
            Logger.e("Image.RealPdicDecoder", "PdicDecoder renderFrame occur e:" + e);
            return null;
        }

        // Only a flag of 1 marks the bitmap as having alpha; any other value clears it.
        bitmap.setHasAlpha(pdicInfo[2] == 1);

        return bitmap;
    }
}
